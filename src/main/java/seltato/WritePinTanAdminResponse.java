/*
 * Reply to WritePinTanAdminRequest with no payload. Callers read only the inherited success state
 * or error code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class WritePinTanAdminResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	
	public  WritePinTanAdminResponse() {
		super();
	}

	public  WritePinTanAdminResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
}
