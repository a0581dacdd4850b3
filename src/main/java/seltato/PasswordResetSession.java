package seltato;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * Class to hold a server side password reset session.
 */
public class PasswordResetSession extends ServerSession
{
    /**
     * The number of time the user tried to enter the reset code. 
     */
    private int attempts;
    
    /** 
     * Constructor for a new password reset session.
     * @param loginIdentifier Login identifier.
     * @param serverSessionid Server session id.
     * @param ipAddress IP address of client.
     * @param userAgent <code>User-Agent</code> HTTP header.
     * @param userIdId Corresponding SecSignID id of the user.
     */
    public PasswordResetSession(String loginIdentifier, String serverSessionid, 
            InetAddress ipAddress, String userAgent, Long userIdId)
    {
        super(loginIdentifier, serverSessionid, ipAddress, userAgent, userIdId);
        
        // Replaces the timeout set by the superclass with the configured password-reset timeout.
        this.timeoutSeconds = RequestContext.getInstance().getConfig().getPasswordResetTimeout();
    }
    
    @Override
    public int getSessionType()
    {
        // Fixed session type code that identifies this class.
        return 15;
    }

    @Override
    protected void onLogin(Connection connection)
    {
        // nothing to do here
    }

    /** The current password reset code or NULL. */
    private String resetCode;

    public String getResetCode()
    {
        return resetCode;
    }

    public int getAttempts()
    {
        return attempts;
    }

    public void setAttempts(int attempts)
    {
        this.attempts = attempts;
    }

    /**
     * Generate a new reset code and reset the number of attempts.
     * @param pki Not used.
     * @param connection Not used.
     */
    public void generateResetCode(SecPkiService pki, Connection connection)
    {
        // 9 random bytes encode to exactly 12 Base64 characters. 9 is a multiple of 3, so the code
        // has no padding.
        this.resetCode = Base64Codec.encode(JwtConfig.randomBytes(9));
        
        // Each new code starts with a fresh attempt count.
        this.attempts = 0;
    }

    @Override
    protected String getSessionNameForCookie()
    {
        // Own cookie name, so this session does not share a cookie with other session kinds.
        return "secsign-server-pw-reset";
    }
}
