package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Asks to set the user groups (roles) of a user: afterwards the user is a member of exactly the
 * named groups of the org.
 */
public class UpdateUserRolesRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100120L;

  private long userId;
  private String[] roles;

  public long getUserId() { return userId; }
  public void setUserId(long userId) { this.userId = userId; }

  /** The names of the user groups the user is to be a member of. */
  public String[] getRoles() { return roles; }
  public void setRoles(String[] roles) { this.roles = roles; }
  public void setUserGroups(String[] userGroups) { setRoles(userGroups); }
  public void setUserGroupNames(String[] userGroupNames) { setRoles(userGroupNames); }
  public void setGroupNames(String[] groupNames) { setRoles(groupNames); }

  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.updateUserRoles";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
    return new UpdateUserRolesResponse(errorCode, errorMessage);
  }
}
