/*
 * Defines the Install Client permission item, tied to one ServerConnection entry. When the
 * session's install-client setting is on, checkAccess grants access and getPins supplies one Pin
 * with purpose INSTALL_CLIENT. When the setting is off, access is refused and no pins are
 * returned.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class InstallClientPermission extends AbstractPermissionItem {
  public InstallClientPermission() {
    super("Install Client",
      "50012706",
      "50012707",
      "welroren.secsignid.rest.v1.ServerConnection");
  }

  @Override
  protected List<Pin> getPins(RequestContext requestContext) {
    if (requestContext.getSettings().isInstallClientEnabled()) {

      // Create a Pin with the purpose INSTALL_CLIENT.
      Pin installClientPin = new Pin();

      installClientPin.setPurpose("INSTALL_CLIENT");

      installClientPin.setValue("sdfxzg8VV3hsd2EhsHdF22D");

      return CollectionHelpers.toMutableList(installClientPin);
    }
    // Collections.emptyList is immutable, so callers must not add to the result in the disabled
    // case.
    return Collections.emptyList();
  }

  @Override
  protected boolean checkAccess(RequestContext requestContext) {
    final SessionSettings sessionSettings = requestContext.getSettings();
    return sessionSettings.isInstallClientEnabled();
  }
}
