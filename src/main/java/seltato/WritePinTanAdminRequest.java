/*
 * Request that carries a PinTanAdmin settings object for the server routine named in
 * getRequestName. Failures come back as WritePinTanAdminResponse.
 */
package seltato;

import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Administrative request, writes the PIN/TAN admin settings.
 */
public class WritePinTanAdminRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100006L;
	private PinTanAdmin pinTanAdmin;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pintan.PINTANAdminSecAppServer.reqWritePinTanAdmin";
	}
	

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		// The error response holds only a code and message, with no settings in it.
		return new WritePinTanAdminResponse(errorCode, errorMessage);
	}

	public PinTanAdmin getPinTanAdmin() {
		return pinTanAdmin;
	}

	public void setPinTanAdmin(PinTanAdmin pinTanAdmin) {
		// Stores the reference as given without checking it. getPinTanAdmin returns null until
		// this is called.
		this.pinTanAdmin = pinTanAdmin;
	}

}
