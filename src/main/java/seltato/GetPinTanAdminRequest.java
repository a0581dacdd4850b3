/*
 * Request without parameters that asks for the current PIN/TAN admin settings. It names its server
 * routine through getRequestName and reports failures with the matching response type.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Administrative request, retrieves the current PIN/TAN admin settings.
 */
public class GetPinTanAdminRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100011L;


	@Override
	public String getRequestName() {
		// The returned name is a fixed string, and no field of this request changes it.
		return "welroren.secappserver.pintan.PINTANAdminSecAppServer.reqGetPinTanAdminAdmin";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		// Errors come back as GetPinTanAdminResponse, whose PinTanAdmin then stays null.
		return new GetPinTanAdminResponse(errorCode, errorMessage);
	}
}
