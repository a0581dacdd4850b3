package seltato;

import java.text.ParseException;

/**
 * An identity verification process of the sign-me service, or, when no process was needed, the
 * status of a signer who is already identified.
 */
public class SignMeIdentProcess {

    private String id;
    private String identityId;
    private String verificationUrl;
    private String verificationToken;
    private String validUntil;
    private String state;
    private SignerIdentity signerIdentity;
    private SignerStatus signerStatus;

    public SignMeIdentProcess() {
    }

    /** Reads the element "identityVerificationProcess" of an answer. */
    public SignMeIdentProcess(ParsedSignature node) throws ParseException {
        this.id = text(node, "id");
        this.identityId = text(node, "identityId");
        this.verificationUrl = text(node, "verificationUrl");
        this.verificationToken = text(node, "verificationToken");
        this.validUntil = text(node, "validUntil");
        this.state = text(node, "state");
        ParsedSignature identity = node.getChild("signerIdentity");
        this.signerIdentity = identity == null ? null : new SignerIdentity(identity);
    }

    static String text(ParsedSignature node, String name) throws ParseException {
        ParsedSignature child = node.getChild(name);
        return child == null ? null : child.getValue();
    }

    public String getId() {
        return id;
    }

    public String getProcessId() {
        return id;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    public String getProcessUrl() {
        return verificationUrl;
    }

    public String getVerificationToken() {
        return verificationToken;
    }

    public String getValidUntil() {
        return validUntil;
    }

    /** The level the process reached, null while the service names none. */
    public IdentityVerificationLevel getVerificationLevel() {
        return IdentityVerificationLevel.parse(state);
    }

    public SignerIdentity getSignerIdentity() {
        return signerIdentity;
    }

    public SignerStatus getSignerStatus() {
        return signerStatus;
    }

    public void setSignerStatus(SignerStatus signerStatus) {
        this.signerStatus = signerStatus;
    }

    /** True when no process was started because the signer status shows an identified signer. */
    public boolean isAlreadyIdentified() {
        return id == null && signerStatus != null;
    }
}
