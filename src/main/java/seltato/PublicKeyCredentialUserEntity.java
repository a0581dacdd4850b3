package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * WebAuthn user entity.
 * 
 */
public class PublicKeyCredentialUserEntity {
    private final String userHandle;
    private final String userName;
    private final String userDisplayName;

    /**
     * Creates a user entity.
     * 
     * @param userHandle
     *            The user ID.
     * @param userName
     *            An identifier that is easy to recognize for the user.
     * @param userDisplayName
     *            The user's name.
     */
    public PublicKeyCredentialUserEntity(final String userHandle, final String userName, final String userDisplayName) {
        this.userHandle = userHandle;
        this.userName = userName;
        this.userDisplayName = userDisplayName;
    }

    /**
     * Gets the content of this object in a map.
     * 
     * @return The map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> asMap = new HashMap<>();
        asMap.put("id", userHandle);
        asMap.put("name", userName);
        asMap.put("displayName", userDisplayName);
        return asMap;
    }

    @Override
    public String toString() {
        return "[userName=" + this.userName + ", userDisplayName=" + this.userDisplayName + ", userHandle=" + this.userHandle + "]";
    }
}
