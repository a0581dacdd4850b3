package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Administrative request to get the failed PIN history for an account.
 */
public class PinErrorHistoryRequest extends SecPKIRequest {

	private static final long serialVersionUID = 100012L;
	private String account;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pintan.PINTANAdminSecAppServer.getPinErrorHistory";
	}


	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new PinErrorHistoryResponse(errorCode, errorMessage);
	}

	/**
	 * Sets the account whose PIN error history is requested.
	 *
	 * @param account  String account name
	 */
	public void setAccount(String account) {
		this.account = account;
	}

}
