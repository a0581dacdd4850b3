package seltato;

/**
 * Authorization code tied to one OAuth session, with a count of how often it was presented.
 */
public class AuthCode extends OAuthToken{
    /** The counter on how many times the authorization code was used. */
    private int useCount;
    
    /**
     * Construct a new authorization code.
     * @param session
     * @param value
     */
    public AuthCode(OAuthSession session, String value) {
        super(session, value);
    }

    /** Count up the number of uses for this authorization code. */
    public void incrementUseCount() {
        // The first use brings the count to 1.
        this.useCount++;
    }
    
    /**
     * Check if the authorization code was reused (more than one request).
     * @return true if more then one request asked for this auth code. 
     */
    public boolean isReused() {
        // true from the second use on, for example when the count is 2.
        return this.useCount > 1;
    }
}
