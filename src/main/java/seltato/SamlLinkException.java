package seltato;

/** A new SecSign ID cannot be linked with the directory user of a SAML session. */
public class SamlLinkException extends Exception {

	private static final long serialVersionUID = 1L;

	public SamlLinkException(String message) {
		super(message);
	}
}
