/*
 * General PIN/TAN reply without fields of its own, holding only the inherited success or error
 * state.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class PinTanResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;
	
	public  PinTanResponse() {
		super();
	}

	public  PinTanResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
}
