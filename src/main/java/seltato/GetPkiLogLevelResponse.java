package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * A response message with the LOGLEVEL properties read
 */
public class GetPkiLogLevelResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100015L;
	public GetPkiLogLevelResponse() { }
	public GetPkiLogLevelResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
}
