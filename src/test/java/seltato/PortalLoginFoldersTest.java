/*
 * Checks that repeated portal logins create a user's folders only once, with both the secpki and
 * portal pools pointed at one fresh test database and that context installed as the global
 * RequestContext.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import welroren.mobile.portal.bo.Folder;

class PortalLoginFoldersTest {

	/**
	 * A portal login creates the user's root folder and the folders of his portal path once; a new
	 * user is shown the introduction, one without a profile the profile dialog.
	 */
	@Test
	void portalLoginCreatesTheUsersFoldersOnce() throws Exception {
		try (TestDatabase db = new TestDatabase(); Connection con = db.connect()) {
			Properties p = new Properties();
			for (String pool : new String[] { "secpkidb", "portaldb" }) {
				p.setProperty("db." + pool + ".url", db.getUrl());
				p.setProperty("db." + pool + ".user", db.getUser());
			}
			RequestContext context = new RequestContext(new ConfigProperties(p));
			RequestContext.setInstance(context);
			context.setService(new S3Config(context.getConfig()));
			// Both sessions share the same user and portal path, so the second login finds the
			// folders the first created.
			PortalSession first = new PortalSession("s1", "alice", InetAddress.getLoopbackAddress(), "test", "inbox/2024", 1L);
			first.onLogin(null);
			PortalSession second = new PortalSession("s2", "alice", InetAddress.getLoopbackAddress(), "test", "inbox/2024", 1L);
			second.onLogin(null);

			Folder pattern = new Folder();
			pattern.setReference("alice");
			// Three folders: the user's root folder plus one per part of the path inbox/2024.
			assertEquals(3, new FolderStore(context, null).count(pattern, con));
			pattern.setName("alice");
			// The second session's stored timestamp equals the ID of the user's root folder.
			assertEquals(new FolderStore(context, null).findFirst(pattern, con).getId().longValue(), second.getStoredTimestamp());
			assertTrue(first.getBooleanAttribute("showportalintrodialog"));
			assertTrue(second.getBooleanAttribute("showfillprofiledialog"));
		}
	}
}
