package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * The request changes the admin ID and/or the admin PIN.
 */
public class ChangePinAdminRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20190614001l;

    private String pin;

    private String account;

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String getAccount() {
        return account;
    }

    /**
     * Set the new PIN.
     * 
     * @param pin
     *            the new PIN
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANAdminSecAppServer.changePinAdmin";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ChangePinAdminResponse(errorCode, errorMessage);
    }

}
