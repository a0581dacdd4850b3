/*
 * Exercises the data-access classes for accounts, groups, login permissions, certificate profiles,
 * data processes, theme files, workflow history and presets, all against one test database
 * registered as a JUnit extension. A RequestContext is installed once before any test, and every
 * DAO is then built with null for both constructor arguments. Each test opens its own connection,
 * writes rows through a DAO or by plain SQL, and checks the lookups. The tests pick different user
 * and org ids, and only the group test creates groups.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.WorkflowPreset;

/**
 * The accounts and groups of users against a database of its own: group membership, the person
 * data linked to an account, the password hash and the org scope of a lookup by key.
 */
class AccountDataTest {

    /**
     * As a registered extension its lifecycle is driven by JUnit, and each test gets a connection
     * from it with db.connect().
     */
    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @BeforeAll
    static void createContext() throws Exception {
        // Set once for the whole class, so the context is in place before any DAO below runs.
        RequestContext.setInstance(new RequestContext(ConfigProperties.load(null)));
    }

    /**
     * Builds the account with TestDatabase.account, inserts it through SecSignIdDao and returns
     * the same object, so a test can later compare fields such as the salt with what it reads
     * back.
     */
    private static SecSignID account(String name, long userIdId, long orgId, Connection con) throws Exception {
        SecSignID id = TestDatabase.account(name, userIdId, orgId);
        new SecSignIdDao(null, null).insert(id, con);
        return id;
    }

    @Test
    void groupsKnowTheirMembersAndUsersTheirGroups() throws Exception {
        try (Connection con = db.connect()) {
            UserGroupDao dao = new UserGroupDao(null, null);
            UserGroup admins = dao.createGroup("admins", 1L, con);
            UserGroup users = dao.createGroup("users", 1L, con);
            UserGroup other = dao.createGroup("other", 2L, con);
            try (Statement stmt = con.createStatement()) {
                // User 7 is in all three groups, two in org 1 and one in org 2; user 8 is only in
                // the users group.
                stmt.execute("INSERT INTO UserRole (userGroupId, userIdId) VALUES (" + admins.getId() + ", 7), (" + users.getId() + ", 7), ("
                    + users.getId() + ", 8), (" + other.getId() + ", 7)");
            }
            assertTrue(dao.isMember(8L, users.getId(), con));
            assertFalse(dao.isMember(8L, admins.getId(), con));
            // The test expects the member ids in the order 7, then 8.
            assertArrayEquals(new Long[] { 7L, 8L }, dao.getMemberIds(users.getId(), con));
            // listByUserId does not filter by org: user 7 gets all three groups sorted by name,
            // the org-2 group included. getUserGroupNames with org 1 keeps only the two groups of
            // that org.
            assertEquals(List.of("admins", "other", "users"), dao.listByUserId(7L, false, false, con).stream().map(UserGroup::getName).toList());
            assertArrayEquals(new String[] { "admins", "users" }, dao.getUserGroupNames(7L, 1L, false, con));
            // A user with no UserRole row gets an empty list, not null.
            assertTrue(dao.listByUserId(9L, false, false, con).isEmpty());
            // With the flag true each group carries its member ids; the first group of org 1 here
            // is admins, whose only member is user 7.
            List<UserGroup> withMembers = dao.listByOrgId(1L, true, con);
            assertArrayEquals(new Long[] { 7L }, withMembers.get(0).getMemberIds());

            // findById is scoped by org: the users group is found in org 1 and gives null when
            // asked for in org 2.
            assertEquals("users", dao.findById(users.getId(), 1L, con).getName());
            assertNull(dao.findById(users.getId(), 2L, con));
        }
    }

    @Test
    void personDataLinkAnAccountToAnExternalName() throws Exception {
        try (Connection con = db.connect()) {
            SecSignIdDao dao = new SecSignIdDao(null, null);
            // The same name exists in two orgs, under the separate user ids 21 and 22.
            account("alice", 21L, 1L, con);
            account("alice", 22L, 2L, con);
            // The int passed as the third argument is the same one findExtPersonData takes below.
            // The second call replaces the value of the first, since the old value no longer finds
            // the account.
            dao.setAttribute("alice", 1L, 21, new String[] { "old@idp" }, con);
            dao.setAttribute("alice", 1L, 21, new String[] { "alice@idp" }, con);
            dao.setAttribute("alice", 2L, 21, new String[] { "alice@idp" }, con);

            // The external name is stored in both orgs, yet the org-1 lookup returns only one
            // account, user id 21.
            SecSignID[] found = dao.findByExternalUsername("alice@idp", 1L, con);
            assertEquals(1, found.length);
            assertEquals(21L, found[0].getUserIdId());
            // The overwritten value matches no account any more.
            assertEquals(0, dao.findByExternalUsername("old@idp", 1L, con).length);
            // With 11 in place of the int used by setAttribute, the same value finds nothing.
            assertEquals(0, dao.findByPersonData("alice@idp", 11, 1L, con).length);
            // For org 2 the stored content is read back under the same account name.
            assertEquals("alice@idp", dao.findExtPersonData("alice", 2L, 21, con).getContent());
        }
    }

    @Test
    void passwordIsStoredAsASaltedHash() throws Exception {
        try (Connection con = db.connect()) {
            SecSignIdDao dao = new SecSignIdDao(null, null);
            SecSignID bob = account("bob", 31L, 1L, con);
            // The boolean sets the reset-password flag, which the read-back below shows as true.
            dao.updatePassword(bob, "secret", true, con);
            SecSignID stored = dao.findByName("bob", 1L, false, con);
            // Only a hash is stored, and the check is case-sensitive, so a changed first letter
            // fails.
            assertNotEquals("secret", stored.getPassword());
            assertTrue(SecSignIdDao.isPasswordCorrect(stored, "secret"));
            assertFalse(SecSignIdDao.isPasswordCorrect(stored, "Secret"));
            assertTrue(stored.getResetPassword());

            // Changing to the same password still yields a new salt, while the password keeps
            // checking; passing false clears the reset flag.
            dao.changePassword(stored, "secret", false, con);
            SecSignID changed = dao.findByName("bob", 1L, false, con);
            assertNotEquals(bob.getSalt(), changed.getSalt());
            assertTrue(SecSignIdDao.isPasswordCorrect(changed, "secret"));
            assertFalse(changed.getResetPassword());
        }
    }

    @Test
    void loginAtAServiceNeedsMembershipInOneOfItsGroups() throws Exception {
        try (Connection con = db.connect()) {
            account("carol", 41L, 3L, con);
            account("dave", 42L, 3L, con);
            try (Statement stmt = con.createStatement()) {
                // User 41 is in group 100 and user 42 in group 101. Only group 100 is linked to
                // OIDC client 5 and to SAML provider 6, while provider 7 has allUsersAllowed set.
                stmt.execute("INSERT INTO UserRole (userGroupId, userIdId) VALUES (100, 41), (101, 42)");
                stmt.execute("INSERT INTO OidcClientUsrGroup (oidcClientId, userGroupId) VALUES (5, 100)");
                stmt.execute("INSERT INTO SamlServiceProv (SamlServiceProvId, OrgID, Name, allUsersAllowed) VALUES (6, 3, 'sp', false), (7, 3, 'open', true)");
                stmt.execute("INSERT INTO SamlSPUserGroup (userGroupId, SamlServiceProvID) VALUES (100, 6)");
            }
            OidcClientUserGroupDao oidc = new OidcClientUserGroupDao(null, null);
            // isAllowed needs the name in the given org as well as membership in one of the
            // client's groups, so the same name in org 4 is refused.
            assertTrue(oidc.isAllowed(5, "carol", 3L, con));
            assertFalse(oidc.isAllowed(5, "dave", 3L, con));
            assertFalse(oidc.isAllowed(5, "carol", 4L, con));

            SamlServiceProvDao saml = new SamlServiceProvDao(null, null);
            // Provider 6 admits only members of its groups; provider 7 also admits the user who is
            // outside them.
            assertTrue(saml.isSamlResponseAllowed(6, "carol", null, con));
            assertFalse(saml.isSamlResponseAllowed(6, "dave", null, con));
            assertTrue(saml.isSamlResponseAllowed(7, "dave", null, con));
        }
    }

    @Test
    void certificateProfileForLoginFollowsTheMailDomain() throws Exception {
        try (Connection con = db.connect()) {
            try (Statement stmt = con.createStatement()) {
                // Org 5 has a catch-all row with no domain (profile 1) and a row for one mail
                // domain (profile 2); org 6 has only a domain row.
                stmt.execute("INSERT INTO AutoGenCertCond (orgId, certProfileId, eMailDomain) VALUES (5, 1, NULL), (5, 2, 'example.com'), (6, 3, 'example.com')");
            }
            AutoGenCertCondDao dao = new AutoGenCertCondDao(null, null);
            // The domain row wins over the catch-all, and its match ignores case, so the
            // capitalized domain still gets profile 2. Another domain falls back to profile 1, and
            // org 6, which has no catch-all, gives null.
            assertEquals(2L, dao.findCertProfileId(5L, "eve@Example.com", con));
            assertEquals(1L, dao.findCertProfileId(5L, "eve@other.org", con));
            assertNull(dao.findCertProfileId(6L, "eve@other.org", con));
        }
    }

    @Test
    void processesFormATreeAndGroupsAreGrantedSome() throws Exception {
        try (Connection con = db.connect()) {
            try (Statement stmt = con.createStatement()) {
                // Three processes chained by parentId, a.b under a and a.b.c under a.b, plus a
                // separate root d. Group 200 is granted d and a.b.
                stmt.execute("INSERT INTO DataProcess (DataProcessId, processName, parentId) VALUES (9001, 'a', NULL), (9002, 'a.b', 9001), (9003, 'a.b.c', 9002), (9004, 'd', NULL)");
                stmt.execute("INSERT INTO ProcessAccess (userGroupId, dataProcessId) VALUES (200, 9004), (200, 9002)");
            }
            DataProcessLoader loader = new DataProcessLoader(null, null);
            // loadProcess finds node 9002 in the tree from getDefaultProcess, and collectProcesses
            // returns that node followed by its child, without its parent.
            DataProcess b = loader.loadProcess(loader.getDefaultProcess(con), 9002L);
            assertEquals(List.of("a.b", "a.b.c"), DataProcessLoader.collectProcesses(b).stream().map(DataProcess::getProcessName).toList());
            // An id that is not in the tree gives null.
            assertNull(loader.loadProcess(loader.getDefaultProcess(con), 9009L));
            // Only the granted nodes come back, without the child a.b.c under the granted a.b.
            assertEquals(List.of("a.b", "d"), loader.loadByUserGroup(200L, con).stream().map(DataProcess::getProcessName).toList());
        }
    }

    @Test
    void themeImagesAndFontsBelongToTheirOrg() throws Exception {
        try (Connection con = db.connect()) {
            LogoDao logos = new LogoDao(null, null);
            // The first image belongs to org 1 and the second to org 2; findByOrgId for org 1
            // returns a map keyed by id that holds only the first image, bytes included.
            Long logo = logos.save("logo.png", null, new byte[] { 1, 2 }, 1L, con);
            logos.insertImage("other.png", null, new byte[] { 3 }, 2L, con);
            assertEquals(List.of(logo), List.copyOf(logos.findByOrgId(1L, con).keySet()));
            assertArrayEquals(new byte[] { 1, 2 }, logos.findByOrgId(1L, con).get(logo).getData());
            // delete checks the org: the wrong org removes 0 rows and the right one removes 1.
            assertEquals(0, logos.delete(logo, 2L, con));
            assertEquals(1, logos.delete(logo, 1L, con));
            assertTrue(logos.findByOrgId(1L, con).isEmpty());
            // The type checks are static and need no database.
            assertTrue(LogoDao.isValidImageType("LoginLogo"));
            assertFalse(LogoDao.isValidType("banner"));
            FontDao fonts = new FontDao(null, null);
            // The font family passed to save is read back as the fontValue attribute.
            Long font = fonts.save("a.woff", null, new byte[] { 4 }, "Open Sans", 1L, con);
            assertEquals("Open Sans", fonts.findByOrgId(1L, con).get(font).getAttribute("fontValue"));
        }
    }

    @Test
    void theActingUserOfAStepIsTheNewestThatTheHistoryNames() throws Exception {
        try (Connection con = db.connect(); Statement stmt = con.createStatement()) {
            // Step 2 of portfolio 1 has three history rows, and the newest of them names no user,
            // so the newest row that does name one is the row for user 6. Step 3 has its own user,
            // 7.
            stmt.execute("INSERT INTO WorkflowHistory (portfolioId, stepId, userIdId, dateCreated) VALUES (1, 2, 5, '2026-01-01'), (1, 2, 6, '2026-01-02'),"
                + " (1, 2, NULL, '2026-01-03'), (1, 3, 7, '2026-01-04')");
            PortfolioStatusRepository repository = new PortfolioStatusRepository(null, null);
            assertEquals(6L, repository.getActingUserIdId(1L, 2L, con));
            // A step with no history row gives null.
            assertNull(repository.getActingUserIdId(1L, 4L, con));
        }
    }

    @Test
    void aStoredPresetHasChangedOnlyWhereTheNewOneSetsAnotherValue() throws Exception {
        try (Connection con = db.connect()) {
            WorkflowPresetDao dao = new WorkflowPresetDao(null, null);
            WorkflowPreset stored = new WorkflowPreset();
            stored.setOrgId(1L);
            stored.setName("Default");
            stored.setDefaultPreset(true);
            stored.setCentral(false);
            // Stored as the default preset with central false.
            dao.insertPreset(stored, con);
            WorkflowPreset pattern = new WorkflowPreset();
            pattern.setDefaultPreset(true);
            // The pattern sets only defaultPreset, and the stored preset is the first hit.
            WorkflowPreset found = dao.findPresets(pattern, con).get(0);
            WorkflowPreset built = new WorkflowPreset();
            built.setName("Default");
            built.setCentral(false);
            // The built preset leaves orgId and defaultPreset unset and matches the stored one on
            // name and central, and hasChanged reports false: fields left unset in the new preset
            // do not count as a change.
            assertFalse(WorkflowPresetDao.hasChanged(built, found));
            // A central value that differs from the stored one makes the preset count as changed.
            built.setCentral(true);
            assertTrue(WorkflowPresetDao.hasChanged(built, found));
        }
    }
}
