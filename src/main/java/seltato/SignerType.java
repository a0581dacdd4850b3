package seltato;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * Holds a signer context type as both a name and an integer. When built from a pattern, most type
 * checks read the pattern's index instead of the stored value.
 */
public class SignerType {

    private String signerName;
    private int signerType;

    private WrkflSgnrPattern pattern;
    private WorkflStepSigner signer;

    /**
     * Parse the signer type string and provide the context type value.
     *
     * @param name the signer type name as a string.
     * @return the context type value as a integer.
     */
    public static int parseType(final String name) {
        // Matching ignores case, so "Group" and "GROUP" both give 2. A null or unrecognised name
        // falls through to the user type.
        if (name != null) {
            switch (name.toLowerCase()) {
                case "user":
                    return 1;
                case "group":
                    return 2;
                case "placeholder":
                    return 4;
                case "delegate":
                    return 5;
                case "substitute":
                    return 6;
                case "external":
                    return 3;
                case "remoteuser":
                    return 1001;
                case "remotegroup":
                    return 1000;
            }
        }
        return 1;
    }

    /**
     * Returns the name of the signer type.
     *
     * @param type the context type value.
     * @return the name of the signer type.
     */
    public static String typeName(int type) {
        // This is the inverse of parseType for the eight known values. Any other value is logged
        // and named "user", so typeName(7) returns "user".
        switch (type) {
            case 1:
                return "user";
            case 2:
                return "group";
            case 3:
                return "external";
            case 4:
                return "placeholder";
            case 5:
                return "delegate";
            case 6:
                return "substitute";
            case 1000:
                return "remotegroup";
            case 1001:
                return "remoteuser";
        }
        Log.debug("Unknown signature portal signer type. Use USER as default.");
        return typeName(1);
    }

    /**
     * Checks if the signer type is placeholder
     *
     * @param step the signer
     * @return true if the signer is placeholder, else false
     */
    public static boolean isPlaceholderStep(final WorkflStepSigner step) {
        // A null step or a null context index counts as false. Otherwise either index 4 or the
        // signer's own placeholder flag makes it true.
        if (step != null && step.getWrkflContextIndex() != null) {
            return step.getWrkflContextIndex() == 4 || step.isPlaceholderSigner();
        }
        return false;
    }

    /**
     * Checks if the signer type is external
     *
     * @param step the signer
     * @return true if the signer is external, else false
     */
    public static boolean isExternalStep(final WorkflStepSigner step) {
        // Same null rule as isPlaceholderStep. Either index 3 or the signer's external flag makes
        // it true.
        if (step != null && step.getWrkflContextIndex() != null) {
            return step.getWrkflContextIndex() == 3 || step.isExternalSigner();
        }
        return false;
    }

    /**
     * Checks if the signer type is user
     *
     * @param step the signer
     * @return true if the signer is user, else false
     */
    public static boolean isUserStep(final WorkflStepSigner step) {
        // Unlike the two checks above, only the context index decides here.
        if (step != null && step.getWrkflContextIndex() != null) {
            return step.getWrkflContextIndex() == 1;
        }
        return false;
    }

    /** A signer of an internal user, by its type. */
    public static boolean isInternalUser(final WflPfStepSigner signer) {
        return signer != null && signer.getSignerType() != null && signer.getSignerType().intValue() == 1;
    }

    public SignerType(final Long type) {
        this(type.intValue());
    }

    /**
     * Constructor
     *
     * @param name the signer type name as a string.
     */
    public SignerType(final String name) {
        this.signerName = name;
        // An unknown or null name stores type 1 but keeps the given name, so getName can differ
        // from typeName(getType()).
        this.signerType = SignerType.parseType(signerName);
    }

    /**
     * Constructor
     *
     * @param type the signer type value.
     */
    public SignerType(final int type) {
        this.signerType = type;
        // An unknown value keeps its number but gets the name "user", so isUser can be false while
        // getName says "user".
        this.signerName = SignerType.typeName(type);
    }

    /**
     * Constructor
     *
     * @param pattern the workflow pattern
     */
    public SignerType(final WrkflSgnrPattern pattern) {
        // The pattern must be non-null. The type checks below keep reading its current index.
        this(pattern.getWrkflContextIndex());
        this.pattern = pattern;
    }

    /**
     * Constructor
     *
     * @param signer the workflow signer
     */
    public SignerType(final WorkflStepSigner signer) {
        // The signer and its context index must be non-null, because the index is passed to the
        // int constructor.
        this(signer.getWrkflContextIndex());
        this.signer = signer;
    }

    /**
     * Returns the signer type name as a string.
     *
     * @return the signer type name as a string.
     */
    public String getName() {
        return signerName;
    }

    /**
     * Returns the signer type value.
     *
     * @return signer type value.
     */
    public int getType() {
        return signerType;
    }

    /**
     * Checks this signer type, is it a user type.
     *
     * @return true if the signer is user, else false.
     */
    public boolean isUser() {
        // This always reads the stored type, even when a pattern is set.
        return signerType == 1;
    }

    /**
     * Checks this signer type, is it a remote user type.
     *
     * @return true if the signer is remote user, else false.
     */
    public boolean isRemoteUser() {
        // When a pattern is set, its current context index decides instead of the value stored at
        // construction.
        if (pattern != null) {
            return pattern.getWrkflContextIndex() == 1001;
        }
        return signerType == 1001;
    }

    /**
     * Checks this signer type, is it an external type.
     *
     * @return true if the signer is an external, else false.
     */
    public boolean isExternal() {
        if (pattern != null) {
            return pattern.getWrkflContextIndex() == 3;
        }
        return signerType == 3;
    }

    /**
     * Checks this signer type, is it a group type.
     *
     * @return true if the signer is a group, else false.
     */
    public boolean isGroup() {
        if (pattern != null) {
            return pattern.getWrkflContextIndex() == 2;
        }
        return signerType == 2;
    }

    /**
     * Checks this signer type, is it a remote group type.
     *
     * @return true if the signer is a remote group, else false.
     */
    public boolean isRemoteGroup() {
        if (pattern != null) {
            return pattern.getWrkflContextIndex() == 1000;
        }
        return signerType == 1000;
    }

    /**
     * Checks this signer type, is it a placeholder type.
     *
     * @return true if the signer is a placeholder, else false.
     */
    public boolean isPlaceholder() {
        if (pattern != null) {
            return pattern.getWrkflContextIndex() == 4;
        }
        return signerType == 4;
    }

    /**
     * Checks this signer is delegated
     *
     * @return true if the signer is delegated, else false.
     */
    public boolean isDelegated() {
        if (signer != null) {
            // Only an instance built from a signer can report delegated. All others return false.
            return BooleanUtils.isTrue(signer.getDelegated());
        }
        return false;
    }

    // The workflow code names some types by other names: a user group, a remote (directory)
    // group, a remote user with a SecSign ID, and a placeholder that the starter fills.
    public boolean isUserGroup() { return isGroup(); }

    public boolean isUserGroupType() { return isGroup(); }

    public boolean isExternalGroup() { return isRemoteGroup(); }

    public boolean isGenericGroupType() { return isRemoteGroup(); }

    public boolean isSecSignId() { return isRemoteUser(); }

    public boolean isInternalUser() { return isUser(); }

    public boolean isPlaceholderType() { return isPlaceholder(); }

    public boolean isStarterField() { return isPlaceholder(); }

    /** An unfilled placeholder names nobody, so it is skipped when signers are matched. */
    public boolean isIgnored() { return isPlaceholder(); }
}
