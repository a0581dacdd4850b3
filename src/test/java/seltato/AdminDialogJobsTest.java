package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;

/** The admin dialogs' jobs through AdminDialogController against the running server's SecPKI API. */
class AdminDialogJobsTest
{
	private static AdminDialogController controller(TestServer server, String orgShortName) throws Exception
	{
		AdminDialogController controller = new AdminDialogController();
		controller.setApplication(new AdminApplication(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), orgShortName));
		return controller;
	}

	@Test
	void orgDialogsReadTheOrgsStatusNamesAndInfo() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		assertTrue(controller.lookup("MandantSurvey") instanceof MandantSurveyDialog);
		Org org = new Org();
		org.setShortName("test");
		assertEquals(0, controller.requestOrgStatus(org).getStatusCode());
		org.setShortName("desktop2-none");
		assertNull(controller.requestOrgStatus(org));

		assertEquals(0, controller.loadOrgNames(org).getStatusCode());
		assertTrue(Arrays.asList(controller.getSelectedNames()).contains("test"));
		assertNotNull(controller.readOrgInfo());
		assertNull(controller(server, "desktop2-none").readOrgInfo());
	}

	@Test
	void userGroupDialogCreatesTheGroupInTheOrg() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		assertTrue(controller.lookup("UserGroupEdit") instanceof UserGroupEditDialog);
		UserGroup group = new UserGroup();
		group.setName(" desktop2-group ");
		assertTrue(controller.createUserGroup(group));
		assertEquals("desktop2-group", controller.getUserGroup().getName());
		assertEquals(List.of(String.valueOf(server.orgId)), column(server,
				"SELECT orgId FROM UserGroup WHERE UserGroupId = ?", controller.getUserGroup().getId()));
	}

	@Test
	void personDataDialogsStoreTheTypesAndTheirChoices() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		assertTrue(controller.lookup("PersonData") instanceof PersonDataDialog);
		List<PersonDataType> types = new ArrayList<>(Arrays.asList(controller.getPersonDataTypes()));
		PersonDataType added = new PersonDataType();
		added.setDescription("desktop2-type");
		types.add(added);
		controller.adaptPersonDataTypes(types.toArray(new PersonDataType[0]));
		assertFalse(controller.selectPersonDataType("desktop2-none"));
		assertTrue(controller.selectPersonDataType("Desktop2-Type"));
		assertEquals(0, controller.getPersonDataChoices().length);
		Long typeId = Arrays.stream(controller.getPersonDataTypes()).filter(type -> "desktop2-type".equals(type.getDescription())).findFirst().get().getId();
		assertFalse(Arrays.asList(controller.getUsedPersonDataTypeIds()).contains(typeId.intValue()));
		try (Connection con = server.db.connect(); PreparedStatement stmt = con.prepareStatement(
				"INSERT INTO ExtPersonData (content, personDataTypeId, userIdId) VALUES ('x', ?, ?)"))
		{
			stmt.setLong(1, typeId);
			stmt.setLong(2, server.addPinUser("desktop2-data", "desktop2-pin", con));
			stmt.executeUpdate();
		}
		assertTrue(Arrays.asList(controller.getUsedPersonDataTypeIds()).contains(typeId.intValue()));

		assertTrue(controller.lookup("PersonDataChoice") instanceof PersonDataChoiceDialog);
		PersonDataChoice[] choices = { new PersonDataChoice(), new PersonDataChoice() };
		choices[0].setDescription("desktop2-a");
		choices[1].setDescription("desktop2-b");
		controller.savePersonDataChoices(choices);
		assertTrue(controller.selectPersonDataType("desktop2-type"));
		assertEquals(List.of("desktop2-a", "desktop2-b"),
				Arrays.stream(controller.getPersonDataChoices()).map(PersonDataChoice::getDescription).sorted().toList());

		controller.adaptPersonDataTypes(types.subList(0, types.size() - 1).toArray(new PersonDataType[0]));
		assertFalse(controller.selectPersonDataType("desktop2-type"));
		assertEquals(List.of(), column(server, "SELECT description FROM PersonDataType WHERE description = ?", "desktop2-type"));
	}

	@Test
	void statisticsDialogAsksForTheOrgsSignedHashCount() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		assertTrue(controller.lookup("MandantStatistics") instanceof MandantStatisticsDialog);
		assertEquals(0, controller.getOrgSigHashCount2(new OrgSigHashCountRequest()).getStatusCode());
		assertEquals(404, controller(server, "desktop2-none").getOrgSigHashCount2(new OrgSigHashCountRequest()).getStatusCode());
	}

	@Test
	void importDialogCreatesTheUserFromItsRegistrationData() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		assertTrue(controller.lookup("ImportUser") instanceof ImportUserDialog);
		byte[] regData = "username=desktop2-user\nemail=desktop2@example.com\nlastname=Zweig\n".getBytes(StandardCharsets.UTF_8);
		assertEquals(0, controller.insertUser2(null, null, regData, null, null).getStatusCode());
		assertEquals(List.of("desktop2@example.com"), column(server, "SELECT p.emailAddress FROM SecSignID s JOIN IdProfile p"
				+ " ON p.userIdId = s.UserIdId JOIN UserId u ON u.UserIdId = s.UserIdId WHERE s.UserName = ? AND u.orgId = " + server.orgId,
				"desktop2-user"));
		int userId = Integer.parseInt(column(server, "SELECT UserIdId FROM SecSignID WHERE UserName = ?", "desktop2-user").get(0));
		assertEquals(server.orgId, controller.getUserId(userId).getOrgId());
		assertNull(controller(server, "desktop2-none").getUserId(userId));
		assertNotEquals(0, controller.insertUser2(null, null, regData, null, null).getStatusCode());
		assertEquals(400, controller.insertUser2(null, null, "email=x@example.com".getBytes(StandardCharsets.UTF_8), null, null).getStatusCode());
	}

	private static List<String> column(TestServer server, String sql, Object value) throws Exception
	{
		List<String> values = new ArrayList<>();
		try (Connection con = server.db.connect(); PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setObject(1, value);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
					values.add(rs.getString(1));
			}
		}
		return values;
	}
}
