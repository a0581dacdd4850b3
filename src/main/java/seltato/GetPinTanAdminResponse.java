/*
 * Reply to GetPinTanAdminRequest that carries the PinTanAdmin settings. The error constructor sets
 * only the inherited code and message.
 */
package seltato;

import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.api.SecPKIResponse;

public class GetPinTanAdminResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100005L;

	private PinTanAdmin	pinTanAdmin;
	
	public  GetPinTanAdminResponse() {
		super();
	}

	public  GetPinTanAdminResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}

	/**
	 * Returns null until setPinTanAdmin has been called, which includes every error response.
	 */
	public PinTanAdmin getPinTanAdmin() {
		return pinTanAdmin;
	}

	public void setPinTanAdmin(PinTanAdmin pinTanAdmin) {
		this.pinTanAdmin = pinTanAdmin;
	}
	
}
