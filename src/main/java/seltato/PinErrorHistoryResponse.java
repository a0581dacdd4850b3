/*
 * Reply to PinErrorHistoryRequest that exposes the PinError records for the requested account.
 */
package seltato;

import java.util.List;

import welroren.pintan.bo.PinError;
import welroren.secpki.api.SecPKIResponse;

public class PinErrorHistoryResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	protected List<PinError> pinErrors;
	
	public  PinErrorHistoryResponse() {
		super();
	}

	public  PinErrorHistoryResponse(int errorCode, String errorMessage) {
		super(errorCode, errorMessage);
	}
	
	/**
	 * pinErrors has no setter and is protected. It stays null unless a subclass or the same
	 * package assigns it.
	 */
	public List<PinError> getPinErrors(){
		return pinErrors;
	}

}
