package seltato;

/**
 * The hash of one document to be signed remotely and, once the provider answered, its signature.
 */
public class Attachment {

	private final byte[] hash;
	private byte[] signature;

	public Attachment(byte[] hash) {
		this.hash = hash;
	}

	public byte[] getHash() {
		return hash;
	}

	/** The signature over the hash, null until the provider returned it. */
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
