/*
 * Reply to a CreateAccountRequest. On success it can carry a Pin object; on failure it carries the
 * inherited error code and message instead.
 */
package seltato;

import welroren.pintan.bo.Pin;
import welroren.secpki.api.SecPKIResponse;

public class CreateAccountResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100008L;

    private Pin pin;

    public CreateAccountResponse() {
        super();
    }

    /**
     * CreateAccountRequest.getErrorResponse uses this constructor, so pin stays null in that case.
     */
    public CreateAccountResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public void setPin(Pin pin) {
        this.pin = pin;
    }

    public Pin getPin() {
        return pin;
    }
}
