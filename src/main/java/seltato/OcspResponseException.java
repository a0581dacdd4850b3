package seltato;

/**
 * Signals that no OCSP response can be given for a certificate, e.g. since its chain does not
 * validate.
 */
public class OcspResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public OcspResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
