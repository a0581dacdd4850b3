/*
 * Checks permission items, licence gating and configuration defaults against contexts built from
 * in-memory properties, with no database. Each test builds its own RequestContext, so settings
 * never pass from one to another.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class PermissionTest {

	/**
	 * Arguments come as key/value pairs, so their count must be even; no arguments give a context
	 * with no settings.
	 */
	private static RequestContext context(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return new RequestContext(new ConfigProperties(p));
	}

	@Test
	void itemGrantsItsMethodsOnlyWhileItsSettingIsOn() {
		String method = "welroren.secsignid.rest.v1.ServerConnection";
		InstallClientPermission item = new InstallClientPermission();
		// With installclient.enabled true the item grants its method and pins one entry; with no
		// settings it grants nothing and pins none.
		RequestContext on = context("installclient.enabled", "true");
		assertTrue(item.grants(method, on));
		assertEquals(1, item.pins(on).size());
		assertFalse(item.grants("welroren.secsignid.rest.v1.User.getUserList", on));
		RequestContext off = context();
		assertFalse(item.grants(method, off));
		assertTrue(item.pins(off).isEmpty());
	}

	@Test
	void licensedItemsAreRefusedWithoutALicence() {
		String method = "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature";
		// The template name maps to its signature type, and an unknown name gives null.
		SignaturePortalSignatureBase type = SignaturePortalSignatureBase.findByTemplateName(method);
		assertTrue(type instanceof SignaturePortalLocalSimpleSignature);
		assertNull(SignaturePortalSignatureBase.findByTemplateName("welroren.secsignid.rest.v1.Unknown"));
		// A context with no settings refuses the licensed type's method, the add-on pins nothing
		// and the login approval throws.
		assertFalse(type.grants(method, context()));
		assertFalse(new ShibbolethAddon().pins(context()).size() > 0);
		assertThrows(ServiceException.class, () -> LicenceManager.getInstance().approveLogin());
		assertFalse(context().getLicence().isAllowed("CrlDownload", false, false));
	}

	@Test
	void configurationFallsBackToTheDefaultsAndTheFirstPool() throws Exception {
		// Loading with null uses the defaults: port 8443, the portaldb URL equal to the secpkidb
		// one, and a mobile API URL on the loopback host and that port.
		ConfigProperties config = ConfigProperties.load(null);
		assertEquals(8443, config.getPort());
		assertEquals(config.getDbUrl("secpkidb"), config.getDbUrl("portaldb"));
		assertEquals("http://127.0.0.1:8443/SecSignAppApi", config.getMobileApiUrl(null).toString());
	}
}
