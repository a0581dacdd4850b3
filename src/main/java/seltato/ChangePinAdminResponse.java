/*
 * Reply to a ChangePinAdminRequest. It holds no data of its own, only the success or error state
 * inherited from SecPKIResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ChangePinAdminResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100006L;

    public ChangePinAdminResponse() {
        super();
    }

    /**
     * ChangePinAdminRequest.getErrorResponse uses this constructor to report a failure with its
     * code and message.
     */
    public ChangePinAdminResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
