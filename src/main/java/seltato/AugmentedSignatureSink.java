package seltato;

/**
 * Receives the signature of one document of a signature process, augmented with the validation
 * data, and keeps it with the document it belongs to.
 */
public class AugmentedSignatureSink {

	private String documentName;
	private byte[] documentBytes;
	private String signedName;
	private byte[] signedBytes;

	public AugmentedSignatureSink() {
	}

	public AugmentedSignatureSink(String documentName, byte[] documentBytes, String signedName) {
		this.documentName = documentName;
		this.documentBytes = documentBytes;
		this.signedName = signedName;
	}

	/** Takes the augmented signature. */
	public void accept(byte[] signature) {
		this.signedBytes = signature;
	}

	public String getDocumentName() { return documentName; }
	public byte[] getDocumentBytes() { return documentBytes; }
	public byte[] getSignedBytes() { return signedBytes; }
	public String getSignedName() { return signedName; }
}
