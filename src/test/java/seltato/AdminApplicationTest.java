/*
 * Drives the admin application's PIN settings page against the shared TestServer over its HTTP
 * API. The page is shown through an ApplicationContext or through AdminDialogController. Showing
 * it reads the settings of the application's current org, and writePinTanAdmin stores them on the
 * server. The tests check the fields after a read, a 404 for an unknown org, the stored row's org,
 * the return to the main menu, and that the page and top line follow the org picked in the
 * overview dialog.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.pintan.bo.PinTanAdmin;

class AdminApplicationTest
{
	@Test
	void pinSettingsPageShowsTheSettingsTheApplicationStoredOnTheServer() throws Exception
	{
		TestServer server = TestServer.get();
		// The second argument is the short name of the org the requests act on; the server's org
		// is the one named test.
		AdminApplication application = new AdminApplication(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), "test");
		ApplicationContext context = new ApplicationContext(application);
		ConfigPage page = new ConfigPage();
		context.addPage("ConfigPage", page);
		context.showPage("ConfigPage");
		// Before any settings are stored for the org, the field is empty.
		assertEquals("", page.minPinLengthField.getText());
		PinTanAdmin admin = new PinTanAdmin();
		admin.setMinAccountLength(4);
		admin.setMaxAccountLength(20);
		admin.setMinPinLength(6);
		admin.setMaxPinLength(8);
		admin.setMaxFailCount(3);
		admin.setLockedOnCreation(Boolean.TRUE);
		// Writing twice for the same org updates one row instead of adding a second, as the count
		// below confirms.
		assertEquals(0, application.writePinTanAdmin(admin).getStatusCode());
		admin.setMinPinLength(5);
		assertEquals(0, application.writePinTanAdmin(admin).getStatusCode());
		// Showing the page again reloads it, so the fields show the second write.
		context.showPage("ConfigPage");
		assertEquals("5", page.minPinLengthField.getText());
		assertEquals("20", page.maxAccountLengthField.getText());
		assertTrue(page.lockedRadio.isSelected());
		assertTrue(page.validateInput());
		// An org short name unknown to the server gives status 404.
		assertEquals(404, new AdminApplication(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), "desktop-none").writePinTanAdmin(admin).getStatusCode());
		try (Connection con = server.db.connect(); ResultSet rs = con.createStatement().executeQuery("SELECT count(*), max(orgId) FROM PinTanAdmin WHERE maxFailCount = 3"))
		{
			rs.next();
			assertEquals(1, rs.getInt(1));
			assertEquals(server.orgId.longValue(), rs.getLong(2));
		}
		// With no server listening on port 1 the read returns a result flagged as an error instead
		// of throwing.
		assertTrue(new AdminApplication(new URL("http://127.0.0.1:1/SecPKIApi"), "test").readPinTanAdmin().isError());
	}

	@Test
	void pinSettingsPageReturnsToTheMainMenuOfTheAdminDialogs() throws Exception
	{
		AdminDialogController controller = new AdminDialogController();
		controller.setApplication(new AdminApplication(new URL("http://127.0.0.1:" + TestServer.get().port + "/SecPKIApi"), "test"));
		Dialog menu = controller.lookup("AdminMainMenu");
		// Showing the page takes the menu dialog off screen, so its parent is null.
		ConfigPage page = controller.getApplication().showPinSettings(menu);
		assertNull(menu.getParent());
		// what save (after its success box) and a confirmed cancel do; their message boxes need a display
		page.getPageContext().showPage("PKIMainInfoPage");
		// Moving the page's context to PKIMainInfoPage puts the menu back.
		assertNotNull(menu.getParent());
	}

	@Test
	void pinSettingsPageAndTopLineFollowTheOrgChosenInTheOverview() throws Exception
	{
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect())
		{
			// One org gets PIN settings below and the other never does.
			for (String shortName : new String[] { "pinpage-stored", "pinpage-none" })
			{
				Org org = new Org();
				org.setShortName(shortName);
				new OrgDao(RequestContext.getInstance(), null).insert(org, con);
			}
		}
		AdminDialogController controller = new AdminDialogController();
		controller.setApplication(new AdminApplication(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), "test"));
		AdminApplication application = controller.getApplication();
		MandantSurveyDialog survey = (MandantSurveyDialog) controller.lookup("MandantSurvey");
		application.showDialog(survey);
		// Selecting an org in the overview list makes it the current org for later requests, so
		// the write below goes to it.
		survey.orgList.setSelectedValue("pinpage-stored", false);
		PinTanAdmin admin = new PinTanAdmin();
		admin.setMaxAccountLength(22);
		assertEquals(0, application.writePinTanAdmin(admin).getStatusCode());
		Dialog menu = controller.lookup("AdminMainMenu");
		assertEquals("22", application.showPinSettings(menu).maxAccountLengthField.getText());
		application.showDialog(survey);
		survey.orgList.setSelectedValue("pinpage-none", false);
		// The top line names the server URL and the short name of the selected org.
		assertEquals("SecPKI http://127.0.0.1:" + server.port + "/SecPKIApi, Mandant pinpage-none", application.topLine.getText());
		// The org without stored settings shows an empty field, so values from the previous org
		// are not carried over.
		assertEquals("", application.showPinSettings(menu).maxAccountLengthField.getText());
	}
}
