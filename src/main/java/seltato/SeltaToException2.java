package seltato;

/**
 * A failure while building or reading a SAML message (signing, encoding, parsing).
 */
public class SeltaToException2 extends Exception {

	private static final long serialVersionUID = 1L;

	public SeltaToException2(String message) {
		super(message);
	}

	public SeltaToException2(String message, Throwable cause) {
		super(message, cause);
	}
}
