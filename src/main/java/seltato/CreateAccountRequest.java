package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * The request creates an initial account for the user.
 */
public class CreateAccountRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100019L;

    private String pin;

    private String account;

    /**
     * Set the account ID the user will use to log in.
     * 
     * @param account
     *            the account ID
     */
    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String getAccount() {
        return account;
    }

    /**
     * Set the initial PIN.
     * 
     * @param pin
     *            the initial PIN
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String getPIN() {
        return pin;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANSecAppServer.createAccount";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new CreateAccountResponse(errorCode, errorMessage);
    }

}
