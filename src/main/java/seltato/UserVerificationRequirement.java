package seltato;

/**
 * Requirements for user interaction for rendering assertions.
 * 
 */
public enum UserVerificationRequirement {
    /**
     * User interaction is required.
     */
    REQUIRED("required"),
    /**
     * User interaction is generally done, but it can be omitted.
     */
    PREFERRED("preferred"),
    /**
     * Use of the token should be as inconspicuous as possible.
     */
    DISCOURAGED("discouraged");

    private final String value;

    UserVerificationRequirement(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static UserVerificationRequirement fromValue(final String anotherValue) {
        for (final UserVerificationRequirement val : UserVerificationRequirement.values()) {
            if (val.value.equalsIgnoreCase(anotherValue)) {
                return val;
            }
        }
        return null;
    }
}
