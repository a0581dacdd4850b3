/*
 * Base class for an issued OAuth value tied to its OAuthSession. It records the creation time when
 * constructed and rejects a null session or value with NullPointerException.
 */
package seltato;

import java.util.Objects;

public class OAuthToken {
    private OAuthSession session;
    private String value;
    /** Creation time in milliseconds. */
    private long createdAt;

    public OAuthToken(OAuthSession oAuthSession, String value) {
        super();
        // The creation time is taken from the wall clock in milliseconds when the constructor
        // runs, so it marks issuance.
        this.createdAt = System.currentTimeMillis();
        this.session = oAuthSession;
        Objects.requireNonNull(oAuthSession, "oAuthSession to construct an OAuthToken is null.");
        this.value = value;
        Objects.requireNonNull(value, "value to construct an OAuthToken is null.");
    }

    public OAuthSession getSession() {
        return session;
    }

    public String getValue() {
        return value;
    }

    public long getCreatedAt() {
        return createdAt;
    }


}
