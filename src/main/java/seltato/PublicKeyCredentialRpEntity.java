package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * WebAuthn public key credential relying party entity.
 * 
 */
public class PublicKeyCredentialRpEntity {
    private final String rpName;
    private final String rpId;

    /**
     * Create a relying party entity.
     * 
     * @param rpId
     *            The ID of the relying party.
     * @param rpName
     *            A human friendly name for the site.
     */
    public PublicKeyCredentialRpEntity(final String rpId, final String rpName) {
        this.rpId = rpId;
        this.rpName = rpName;
    }

    /**
     * Gets the content of this object in a map.
     * 
     * @return The map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> asMap = new HashMap<>();
        asMap.put("name", rpName);
        asMap.put("id", rpId);
        return asMap;
    }

    @Override
    public String toString() {
        return "[rpId=" + this.rpId + ", rpName=" + this.rpName + "]";
    }
}
