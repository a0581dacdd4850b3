package seltato;

import welroren.secpki.api.SecPKIResponse;

/** The outcome of setting the user groups of a user: status code 0, or the error and its message. */
public class UpdateUserRolesResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100121L;

  public UpdateUserRolesResponse() {
  }

  public UpdateUserRolesResponse(int statusCode, String statusMsg) {
    super(statusCode, statusMsg);
  }

  public int getStatusCode() { return getErrorCode(); }
  public String getStatusMsg() { return getErrorMessage(); }
}
