/*
 * Checked exception that carries an integer error code alongside its message; the code can be
 * replaced after construction.
 */
package seltato;

public class OidcException extends Exception {
	
	private int errorCode;

	public OidcException(String message, int code) {
		super(message);
		setErrorCode(code);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
