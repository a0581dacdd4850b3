/*
 * Permission item for Typo3 addons whose pins depend on the request's feature flags: a single
 * TYPO3_ADDON pin is built only while the addon is available but not yet registered, and the item
 * is enabled when either flag holds.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class Typo3AddonItem extends AbstractPermissionItem {

    public Typo3AddonItem() {
        super("Typo3 Addons", "70004093", "70004093");
    }

    @Override
    protected List<Pin> buildPins(final RequestContext requestContext) {
        final List<Pin> pins;

        // Once the addon is registered, an empty list is returned even though isEnabled still
        // reports the item as enabled.
        if (requestContext.getFeatures().isTypo3AddonAvailable()
                && !requestContext.getFeatures().isTypo3AddonRegistered()) {
            final Pin pin;

            pin = new Pin();
            pin.setName("TYPO3_ADDON");
            pin.setPinValue("&C2eew}&W!D6Dryr7sV'*7-aKB]r");

            pins = CollectionHelpers.asList(new Pin[] {pin});
        } else {
            pins = Collections.emptyList();
        }

        return pins;
    }

    @Override
    protected boolean isEnabled(final RequestContext requestContext) {
        return requestContext.getFeatures().isTypo3AddonAvailable()
                || requestContext.getFeatures().isTypo3AddonRegistered();
    }
}
