package seltato;

/**
 * The relying party's preference for attestation conveyance during credential creation.
 */
public enum AttestationConveyance {
    /**
     * No attestation is wanted.
     */
    NONE("none"),
    /**
     * An attestation is wanted, the client may replace it by an anonymous one.
     */
    INDIRECT("indirect"),
    /**
     * The attestation as the authenticator made it.
     */
    DIRECT("direct"),
    /**
     * An attestation that may identify the authenticator uniquely.
     */
    ENTERPRISE("enterprise");

    private final String value;

    AttestationConveyance(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static AttestationConveyance fromValue(final String anotherValue) {
        for (final AttestationConveyance val : AttestationConveyance.values()) {
            if (val.value.equalsIgnoreCase(anotherValue)) {
                return val;
            }
        }
        return null;
    }
}
