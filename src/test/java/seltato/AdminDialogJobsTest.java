/*
 * Runs the admin dialogs' jobs through an AdminDialogController bound to the shared TestServer's
 * HTTP API, made by controller() for a given org short name. Dialogs are found by id with lookup,
 * shown through the application, and driven by setting their fields and clicking their buttons.
 * Results are checked on status labels, on the controller's state, and in the database through
 * column(). A short name the server does not know checks the failure paths, which give 404 or
 * null. Where the server commits after answering, the test polls the database.
 */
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
	/**
	 * The org short name selects the org whose data the application's requests act on.
	 */
	private static AdminDialogController controller(TestServer server, String orgShortName) throws Exception
	{
		AdminDialogController controller = new AdminDialogController();
		controller.setApplication(new AdminApplication(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), orgShortName));
		return controller;
	}

	@Test
	void mainMenuLeadsToEachDialogWhoseButtonsLeadToTheIdsTheControllerSets() throws Exception
	{
		AdminDialogController controller = controller(TestServer.get(), "test");
		AdminMainMenuDialog menu = (AdminMainMenuDialog) controller.lookup("AdminMainMenu");
		// The menu has one button for each entry of DIALOG_IDS, in the same order; clicking button
		// i must put the dialog with id i on screen, which shows as a non-null parent.
		assertEquals(AdminMainMenuDialog.DIALOG_IDS.length, menu.menu.getComponentCount());
		for (int i = 0; i < AdminMainMenuDialog.DIALOG_IDS.length; i++)
		{
			((javax.swing.JButton) menu.menu.getComponent(i)).doClick();
			assertNotNull(controller.lookup(AdminMainMenuDialog.DIALOG_IDS[i]).getParent(), AdminMainMenuDialog.DIALOG_IDS[i]);
		}
		// Back from the choice dialog leads to the person data dialog, and its home button leads
		// to the main menu.
		controller.lookup("PersonDataChoice").previousButton.doClick();
		assertNotNull(controller.lookup("PersonData").getParent());
		controller.lookup("PersonData").homeButton.doClick();
		assertNotNull(menu.getParent());
		// Next in the overview replaces it with the org menu, so the overview loses its parent.
		controller.lookup("MandantSurvey").nextButton.doClick();
		assertNotNull(controller.lookup("MandantMenu").getParent());
		assertNull(controller.lookup("MandantSurvey").getParent());
	}

	@Test
	void orgDialogsReadTheOrgsStatusNamesAndInfo() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		MandantSurveyDialog survey = (MandantSurveyDialog) controller.lookup("MandantSurvey");
		controller.getApplication().showDialog(survey);
		// Selecting the server's org loads it into the controller and writes its short name and
		// status to the label.
		survey.orgList.setSelectedValue("test", false);
		assertEquals(server.orgId, controller.getOrg().getId());
		assertEquals("test: OK", survey.statusLabel.getText());
		MandantSecPKIAdminDialog settings = (MandantSecPKIAdminDialog) controller.lookup("MandantSecPKIAdmin");
		controller.getApplication().showDialog(settings);
		// The settings dialog shows the id of the org chosen in the overview.
		assertEquals(String.valueOf(server.orgId), settings.orgIdLabel.getText());
		Org org = new Org();
		org.setShortName("test");
		// A known org gives status 0; for an unknown short name requestOrgStatus returns null
		// rather than a response.
		assertEquals(0, controller.requestOrgStatus(org).getStatusCode());
		org.setShortName("desktop2-none");
		assertNull(controller.requestOrgStatus(org));

		// loadOrgNames succeeds even though the unknown org is passed, and the selectable names
		// include the server's org.
		assertEquals(0, controller.loadOrgNames(org).getStatusCode());
		assertTrue(Arrays.asList(controller.getSelectedNames()).contains("test"));
		assertNotNull(controller.readOrgInfo());
		// readOrgInfo gives null when the controller's own org is unknown.
		assertNull(controller(server, "desktop2-none").readOrgInfo());
	}

	@Test
	void userGroupDialogCreatesTheGroupInTheOrg() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		UserGroupEditDialog dialog = (UserGroupEditDialog) controller.lookup("UserGroupEdit");
		// The name is trimmed before the group is created, and the group lands in the server's
		// org.
		dialog.nameField.setText(" desktop2-group ");
		dialog.saveButton.doClick();
		assertEquals("desktop2-group", controller.getUserGroup().getName());
		assertEquals(List.of(String.valueOf(server.orgId)), column(server,
				"SELECT orgId FROM UserGroup WHERE UserGroupId = ?", controller.getUserGroup().getId()));
		// A name of blanks only creates nothing and puts the failure text on the status label.
		dialog.nameField.setText(" ");
		dialog.saveButton.doClick();
		assertEquals("Nicht angelegt", dialog.statusLabel.getText());
	}

	@Test
	void theOrgChosenInTheOverviewOrTakenOverInTheEditDialogIsTheOneTheRequestsActOn() throws Exception
	{
		TestServer server = TestServer.get();
		// A second org, inserted directly in the database so it can be picked in the overview.
		Org other = new Org();
		other.setShortName("desktop2-org");
		try (Connection con = server.db.connect())
		{
			new OrgDao(RequestContext.getInstance(), null).insert(other, con);
		}
		AdminDialogController controller = controller(server, "test");
		MandantSurveyDialog survey = (MandantSurveyDialog) controller.lookup("MandantSurvey");
		controller.getApplication().showDialog(survey);
		// Picking it in the overview sends both the group creation and the PIN settings write to
		// it, not to the controller's starting org.
		survey.orgList.setSelectedValue("desktop2-org", false);
		UserGroupEditDialog group = (UserGroupEditDialog) controller.lookup("UserGroupEdit");
		group.nameField.setText("desktop2-other-group");
		group.saveButton.doClick();
		assertEquals(List.of(String.valueOf(other.getId())), column(server,
				"SELECT orgId FROM UserGroup WHERE UserGroupId = ?", controller.getUserGroup().getId()));
		assertEquals(0, controller.getApplication().writePinTanAdmin(new welroren.pintan.bo.PinTanAdmin()).getStatusCode());
		assertEquals(List.of(String.valueOf(other.getId())), column(server, "SELECT orgId FROM PinTanAdmin WHERE orgId = ?", other.getId()));
		MandantSecPKIAdminDialog settings = (MandantSecPKIAdminDialog) controller.lookup("MandantSecPKIAdmin");
		controller.getApplication().showDialog(settings);
		assertEquals(String.valueOf(other.getId()), settings.orgIdLabel.getText());
		// Applying a short name in the edit dialog switches the current org back to the server's
		// org, which the settings dialog then shows.
		MandantEditDialog edit = (MandantEditDialog) controller.lookup("MandantEdit");
		controller.getApplication().showDialog(edit);
		edit.shortNameField.setText("test");
		edit.applyButton.doClick();
		controller.getApplication().showDialog(settings);
		assertEquals(String.valueOf(server.orgId), settings.orgIdLabel.getText());
	}

	@Test
	void personDataDialogsStoreTheTypesAndTheirChoices() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		assertTrue(controller.lookup("PersonData") instanceof PersonDataDialog);
		// adaptPersonDataTypes receives the full list wanted, here the existing types plus one new
		// type.
		List<PersonDataType> types = new ArrayList<>(Arrays.asList(controller.getPersonDataTypes()));
		PersonDataType added = new PersonDataType();
		added.setDescription("desktop2-type");
		types.add(added);
		controller.adaptPersonDataTypes(types.toArray(new PersonDataType[0]));
		// Selection goes by description and ignores case.
		assertFalse(controller.selectPersonDataType("desktop2-none"));
		assertTrue(controller.selectPersonDataType("Desktop2-Type"));
		// A new type has no choices yet.
		assertEquals(0, controller.getPersonDataChoices().length);
		Long typeId = Arrays.stream(controller.getPersonDataTypes()).filter(type -> "desktop2-type".equals(type.getDescription())).findFirst().get().getId();
		// The type counts as used only once an ExtPersonData row refers to it, here for a newly
		// added PIN user.
		assertFalse(Arrays.asList(controller.getUsedPersonDataTypeIds()).contains(typeId.intValue()));
		try (Connection con = server.db.connect(); PreparedStatement stmt = con.prepareStatement(
				"INSERT INTO ExtPersonData (content, personDataTypeId, userIdId) VALUES ('x', ?, ?)"))
		{
			stmt.setLong(1, typeId);
			stmt.setLong(2, server.addPinUser("desktop2-data", "desktop2-pin", con));
			stmt.executeUpdate();
		}
		assertTrue(Arrays.asList(controller.getUsedPersonDataTypeIds()).contains(typeId.intValue()));

		PersonDataChoiceDialog choices = (PersonDataChoiceDialog) controller.lookup("PersonDataChoice");
		controller.getApplication().showDialog(choices);
		// Lines are trimmed and empty lines dropped, so exactly two choices are stored.
		choices.choicesArea.setText("desktop2-a\n desktop2-b\n\n");
		choices.saveButton.doClick();
		assertTrue(controller.selectPersonDataType("desktop2-type"));
		assertEquals(List.of("desktop2-a", "desktop2-b"),
				Arrays.stream(controller.getPersonDataChoices()).map(PersonDataChoice::getDescription).sorted().toList());

		// Passing the list without the new type deletes it on the server, although an
		// ExtPersonData row still refers to it, and it can no longer be selected.
		controller.adaptPersonDataTypes(types.subList(0, types.size() - 1).toArray(new PersonDataType[0]));
		assertFalse(controller.selectPersonDataType("desktop2-type"));
		assertEquals(List.of(), column(server, "SELECT description FROM PersonDataType WHERE description = ?", "desktop2-type"));
	}

	@Test
	void statisticsDialogAsksForTheOrgsSignedHashCount() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		MandantStatisticsDialog dialog = (MandantStatisticsDialog) controller.lookup("MandantStatistics");
		controller.getApplication().showDialog(dialog);
		// Showing the dialog fetches the signed hash count of the current org.
		assertEquals("Signierte Hashwerte: OK", dialog.countLabel.getText());
		// An unknown org answers 404.
		assertEquals(404, controller(server, "desktop2-none").getOrgSigHashCount(new OrgSigHashCountRequest()).getStatusCode());
	}

	@Test
	void importDialogCreatesTheUserFromItsRegistrationData() throws Exception
	{
		TestServer server = TestServer.get();
		AdminDialogController controller = controller(server, "test");
		ImportUserDialog dialog = (ImportUserDialog) controller.lookup("ImportUser");
		// Registration data is given as key=value lines.
		dialog.regDataArea.setText("username=desktop2-user\nemail=desktop2@example.com\nlastname=Zweig\n");
		dialog.importButton.doClick();
		assertEquals("OK", dialog.statusLabel.getText());
		byte[] regData = dialog.regDataArea.getText().getBytes(StandardCharsets.UTF_8);
		// Polls at most 20 times, 100 ms apart, about two seconds in all, until the row appears.
		for (int i = 0; i < 20 && column(server, "SELECT UserIdId FROM SecSignID WHERE UserName = ?", "desktop2-user").isEmpty(); i++)
			Thread.sleep(100); // the server commits after it answers
		// The mail address lands in the profile of the new user, and the user belongs to the
		// server's org.
		assertEquals(List.of("desktop2@example.com"), column(server, "SELECT p.emailAddress FROM SecSignID s JOIN IdProfile p"
				+ " ON p.userIdId = s.UserIdId JOIN UserId u ON u.UserIdId = s.UserIdId WHERE s.UserName = ? AND u.orgId = " + server.orgId,
				"desktop2-user"));
		int userId = Integer.parseInt(column(server, "SELECT UserIdId FROM SecSignID WHERE UserName = ?", "desktop2-user").get(0));
		// getUserId returns the user through its own org and null through an unknown org.
		assertEquals(server.orgId, controller.getUserId(userId).getOrgId());
		assertNull(controller(server, "desktop2-none").getUserId(userId));
		// Importing the same registration data a second time does not succeed.
		assertNotEquals(0, controller.insertUser(null, null, regData, null, null).getStatusCode());
		// Data without a username is refused with 400.
		assertEquals(400, controller.insertUser(null, null, "email=x@example.com".getBytes(StandardCharsets.UTF_8), null, null).getStatusCode());
		// A certificate of type 1 built from a fresh test key pair goes along with the new user's
		// registration.
		welroren.user.bo.UserCertificate certificate = new welroren.user.bo.UserCertificate();
		certificate.setCertificate(new PkiTestKeys("CN=desktop2-cert").certificate.getEncoded());
		certificate.setCertificateTypeId(1L);
		assertEquals(0, controller.insertUser(null, null, "username=desktop2-cert".getBytes(StandardCharsets.UTF_8), null,
				new welroren.user.bo.UserCertificate[] { certificate }).getStatusCode());
		// The link between certificate and owner may appear only after the answer, so it is polled
		// the same way as the user row above.
		String owned = "SELECT COUNT(*) FROM UserCrtBelongsTo b JOIN SecSignID s ON s.UserIdId = b.userIdId WHERE s.UserName = ?";
		for (int i = 0; i < 20 && column(server, owned, "desktop2-cert").equals(List.of("0")); i++)
			Thread.sleep(100);
		assertEquals(List.of("1"), column(server, owned, "desktop2-cert"));
	}

	private static List<String> column(TestServer server, String sql, Object value) throws Exception
	{
		// Runs a query with one parameter and returns its first column as strings, so ids and
		// counts compare as text.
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
