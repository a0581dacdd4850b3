package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;

/**
 * Class to hold a server side sign up session.
 */
public class SignUpSession extends BaseSession
{
    /**
     * Constructor for a new sign up session.
     * @param loginIdentifier Login identifier. Can be null.
     * @param serverSessionid Server session id.
     * @param ipAddress IP address of client.
     * @param userAgent <code>User-Agent</code> HTTP header.
     * @param userIdId Corresponding SecSignID id of the user.
     */
    public SignUpSession(String loginIdentifier, String serverSessionid, 
            InetAddress ipAddress, String userAgent, Long userIdId)
    {
        // loginIdentifier may be null here.
        super(loginIdentifier, serverSessionid, ipAddress, userAgent, userIdId);
    }

   

    @Override
    public boolean isReusable()
    {
        // A sign-up session is never reused.
        return false;
    }
    
    
    @Override
    public boolean isOpen()
    {
        // Open for as long as the session is not closed.
        return !isClosed();
    }

    /**
     * User name or email address which the user entered to start
     * a sign up session.
     */
    private String loginName;

    private String email;
    private String mobileNumber;
    
    private EidAttributeReader pendingAction;
    
    private Long inviteId;

    private UserContingent userContingent;

    /**
     * A session based command dispatching on the client side
     * is not supported for a SignUp Session.
     * @param type
     * @param command
     * @param param
     * @param webHandler
     * @param requestContext
     * @param c
     * @return Never returns.
     * @throws RestException Always.
     */
    @Deprecated
    @Override
    public Map<String, Object> dispatchCommand(BaseSession.SessionPhase type, LoginMethod command, 
            String param, SecSignWebHandler webHandler, RequestContext requestContext, Connection c)
    throws RestException 
    {
        // Always throws. Use completeSignUp instead.
        throw new RestException("This method is not supported for a SignUp session!");
    }

    /**
     * Start a session for the given SecSignID and complete the sign up.
     * @param sdkId
     * @param webHandler
     * @param requestContext
     * @param connection
     * @return Result of the started session or null if sdkId is null.
     * @throws RestException
     */
    public Map<String, Object> completeSignUp(SecSignID sdkId,
            SecSignWebHandler webHandler, RequestContext requestContext, Connection connection) throws RestException
    {
        if (sdkId == null)
        {
            // A null identity yields null, and this session stays as it is.
            return null;
        }
        
        // Creates a type-16 session for the identity's user name, with the last argument true.
        EnrollmentSession serverSession = (EnrollmentSession) webHandler
                .createServerSession(null, sdkId.getUserName(), 
                        16, true);

        serverSession.assignIdentity(sdkId, webHandler, requestContext, connection);

        serverSession.processStep(webHandler, requestContext, connection);
       
        if (serverSession.isInProgress()
                && serverSession.getPhase() == BaseSession.SessionPhase.ONBOARDING
                && serverSession.getLoginMethod() == LoginMethod.PASSWORD)
        {
            // When password onboarding is still in progress after the first step, one more step
            // runs before this session is completed.
            serverSession.processStep(webHandler, requestContext, connection);
        }
        
        // Marks this sign-up session complete before the final step. The new session's result is
        // returned either way.
        complete();
        
        Map<String, Object> msgMap = serverSession.processStep(webHandler, requestContext, connection);

        return msgMap;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public String getEmail()
    {
        return email;
    }

    public Long getInviteId()
    {
        return inviteId;
    }

    public void setInviteId(Long inviteId)
    {
        this.inviteId = inviteId;
    }

    public EidAttributeReader getPendingAction()
    {
        return pendingAction;
    }

    public void setPendingAction(EidAttributeReader pendingAction)
    {
        this.pendingAction = pendingAction;
    }

    /**
     * @return User contingent or null of no contingent should be used.
     */
    public UserContingent getUserContingent()
    {
        return userContingent;
    }

    /**
     * Set up initial sign up parameters.
     *
     * @param loginName
     * @param email Request email address or user id number.
     */
    public void setupSignUp(String loginName, String email, String mobile, Long inviteId, UserContingent userContingent)
    {
        this.loginName = loginName;
        this.email = email;
        this.mobileNumber = mobile;
        this.userContingent = userContingent;
        
        // Flags the session as sustainable once sign-up parameters are set.
        setSustainable(true);
    }

    /**
     * Name for server session cookie.
     * @return Constant value 'secsign-server-signup'.
     */
    @Override
    protected String getSessionNameForCookie()
    {
        // Own cookie name, kept apart from the other session cookies.
        return "secsign-server-signup";
    }
    
}
