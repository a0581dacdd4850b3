/*
 * Checks that assigning groups to a user, through the AssignUserGroups dialog and through
 * updateUserRoles, changes the UserRole rows on the server. The groups come from the config script
 * importer and the user is added with a PIN, both in the server's org. groups() reads the user's
 * group names straight from the database, sorted by name.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdminDialogControllerTest
{
	@Test
	void userAssignmentSetsTheUsersGroupsOnTheServer() throws Exception
	{
		TestServer server = TestServer.get();
		long userId;
		try (Connection con = server.db.connect())
		{
			userId = server.addPinUser("desktop-user", "desktop-pin", con);
			List<ConfigScriptLine> lines = new ArrayList<>();
			for (String group : new String[] {"desktop-a", "desktop-b"})
			{
				ConfigScriptLine line = new ConfigScriptLine();
				line.setCommand("group " + group);
				lines.add(line);
			}
			// Each line holds a group command, so the importer creates both groups in the server's
			// org.
			new ConfigScriptImporter(null).importScripts(lines, server.orgId, con);
		}
		AdminDialogController controller = new AdminDialogController();
		controller.setApplication(new AdminApplication(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), "test"));
		AssignUserGroupsDialog dialog = (AssignUserGroupsDialog) controller.lookup("AssignUserGroups");
		dialog.userIdField.setText(String.valueOf(userId));
		// Names are separated by commas; the space after the comma does no harm, since both groups
		// end up assigned.
		dialog.groupsField.setText("desktop-a, desktop-b");
		dialog.assignButton.doClick();
		assertEquals("OK", dialog.statusLabel.getText());
		assertEquals(List.of("desktop-a", "desktop-b"), groups(server, userId));
		// updateUserRoles replaces the whole set, so only desktop-b stays.
		assertEquals(0, controller.updateUserRoles((int) userId, new String[] {"desktop-b"}).getStatusCode());
		assertEquals(List.of("desktop-b"), groups(server, userId));
		// One unknown name fails the whole call with 404 and leaves the previous set as it was.
		assertEquals(404, controller.updateUserRoles((int) userId, new String[] {"desktop-a", "desktop-none"}).getStatusCode());
		assertEquals(List.of("desktop-b"), groups(server, userId));
	}

	private static List<String> groups(TestServer server, long userId) throws Exception
	{
		List<String> names = new ArrayList<>();
		// Joining UserRole to UserGroup yields names in alphabetical order, so the result can be
		// compared with a list directly.
		try (Connection con = server.db.connect(); PreparedStatement stmt = con.prepareStatement(
				"SELECT g.name FROM UserRole r JOIN UserGroup g ON g.UserGroupId = r.userGroupId WHERE r.userIdId = ? ORDER BY g.name"))
		{
			stmt.setLong(1, userId);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
					names.add(rs.getString(1));
			}
		}
		return names;
	}
}
