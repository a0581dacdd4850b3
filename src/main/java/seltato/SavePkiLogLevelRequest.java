/*
 * Request that carries log, audit and trace levels for storing, names the remote operation it
 * targets, and builds the matching response type for errors.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * A request message to store the LOGLEVEL properties
 */
public class SavePkiLogLevelRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100009L;
	
	/**
	 * The levels to store.
	 */
	private int logLevel;
	/**
	 * Each level has its own setter; a level that is never set stays at zero.
	 */
	private int auditLevel;
	private int traceLevel;
	
	public void setLogLevel(int lv) { logLevel = lv; }
	public void setAuditLevel(int lv) { auditLevel = lv; }
	public void setTraceLevel(int lv) { traceLevel = lv; }
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.savePKILogLevel";
	}
	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new SavePkiLogLevelResponse(errorCode,errorMessage);
	}
	
}
