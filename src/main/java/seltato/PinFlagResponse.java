/*
 * Result of a PIN check. It holds a Boolean flag, a count and the user ID that the PIN login
 * authenticated.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class PinFlagResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100014L;

    /**
     * Boxed types let flag and count stay null when they are not set.
     */
    private Boolean flag;
    private Long count;

    public PinFlagResponse() {
        super();
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getCount() {
        return count;
    }

    /** The user that the PIN login authenticated, null if it failed. */
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * True only when the inherited success state holds and a user ID has been set. A successful
     * response without setUserId still returns false.
     */
    public boolean isAuthenticated() {
        return isSuccess() && userId != null;
    }

}
