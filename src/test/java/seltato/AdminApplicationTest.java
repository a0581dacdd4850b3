package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import welroren.pintan.bo.PinTanAdmin;

class AdminApplicationTest
{
	@Test
	void pinSettingsPageShowsTheSettingsTheApplicationStoredOnTheServer() throws Exception
	{
		TestServer server = TestServer.get();
		AdminApplication application = new AdminApplication(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), "test");
		ApplicationContext context = new ApplicationContext(application);
		ConfigPage page = new ConfigPage();
		context.addPage("ConfigPage", page);
		context.showPage("ConfigPage");
		assertEquals("", page.minPinLengthField.getText());
		PinTanAdmin admin = new PinTanAdmin();
		admin.setMinAccountLength(4);
		admin.setMaxAccountLength(20);
		admin.setMinPinLength(6);
		admin.setMaxPinLength(8);
		admin.setMaxFailCount(3);
		admin.setLockedOnCreation(Boolean.TRUE);
		assertEquals(0, application.writePinTanAdmin(admin).getStatusCode());
		admin.setMinPinLength(5);
		assertEquals(0, application.writePinTanAdmin(admin).getStatusCode());
		context.showPage("ConfigPage");
		assertEquals("5", page.minPinLengthField.getText());
		assertEquals("20", page.maxAccountLengthField.getText());
		assertTrue(page.lockedRadio.isSelected());
		assertTrue(page.validateInput());
		assertEquals(404, new AdminApplication(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), "desktop-none").writePinTanAdmin(admin).getStatusCode());
		try (Connection con = server.db.connect(); ResultSet rs = con.createStatement().executeQuery("SELECT count(*), max(orgId) FROM PinTanAdmin WHERE maxFailCount = 3"))
		{
			rs.next();
			assertEquals(1, rs.getInt(1));
			assertEquals(server.orgId.longValue(), rs.getLong(2));
		}
		assertTrue(new AdminApplication(new URL("http://127.0.0.1:1/SecPKIApi"), "test").readPinTanAdmin().isError());
	}
}
