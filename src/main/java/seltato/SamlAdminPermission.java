/*
 * Declares a SamlAdmin permission item whose checkAccess returns false for every request context.
 */
package seltato;

public class SamlAdminPermission extends AbstractPermissionItem {
  public SamlAdminPermission() {
    super(
      "SamlAdmin",
      "50012577",
      "50012578");
  }

  @Override
  protected boolean checkAccess(RequestContext context) {
    return false;
  }
}
