package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * A default response message to store the LOGLEVEL properties
 */
public class SavePkiLogLevelResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100009L;
	public SavePkiLogLevelResponse() { }
	public SavePkiLogLevelResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
}
