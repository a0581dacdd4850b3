package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request message to read the LOGLEVEL properties
 */
public class GetPkiLogLevelRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100015L;
	
	/**
	 * Which log level to read.
	 */
	private int logLevel;
	
	public void setLogLevel(int loglevel) { logLevel = loglevel; }
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.getPKILogLevel";
	}
	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new GetPkiLogLevelResponse(errorCode,errorMessage);
	}
	
}
