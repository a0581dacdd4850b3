/*
 * Permission item for the Shibboleth add-on; isAvailable is true when the add-on is licensed or
 * Shibboleth is included.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class ShibbolethAddon extends AbstractPermissionItem {
  public ShibbolethAddon() {
    super("Shibboleth Addons", "52000085", "52000085");
  }

  @Override
  protected List<Pin> getPins(RequestContext requestContext_) {
    // The add-on pin is supplied only when the add-on is licensed separately and Shibboleth is not
    // already included; any other case gives an empty list.
    if (requestContext_.getLicense().isShibbolethAddonLicensed() && !requestContext_.getLicense().isShibbolethIncluded()) {
      Pin addOnPin = new Pin();
      addOnPin.setName("SHIBBOLETH_ADDON");
      addOnPin.setValue("w;<gDV/3W!Ybk(43-z(+Lgj$G(L,4[s");
      
      return CollectionHelpers.toMutableList(addOnPin);
    }
    return Collections.emptyList();
  }

  @Override
  protected boolean isAvailable(RequestContext requestContext_) {
    return requestContext_.getLicense().isShibbolethAddonLicensed() || requestContext_.getLicense().isShibbolethIncluded();
  }

}
