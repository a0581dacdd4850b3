/*
 * Checks the directory services of org 1 against an in-memory LDAP server and a test database. The
 * start method launches the LDAP server, points the request context at the database and stores an
 * LDAP directory for org 1; the stop method shuts the server down. The first test stores an LDAP
 * group as a generic user group and resolves its members. The second test uses the org's own
 * groups, role rows and an imported grant, and checks that later revokes, new groups and renames
 * show in freshly activated services.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;

/**
 * The directory services of an org: its own user groups and the groups of its LDAP directory
 * (directory.ldif on an LDAP server), stored as generic user groups in the database.
 */
class DirectoryServicesTest {

    /**
     * Shared by both tests; it is set in start and shut down in stop.
     */
    static InMemoryDirectoryServer server;
    /**
     * Registered as a static field, so the database is ready for the static start method.
     */
    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @BeforeAll
    static void start() throws Exception {
        server = LdapClientTest.startLdapServer();
        // Set before any DAO call, so code that reads RequestContext.getInstance() sees the test
        // database.
        RequestContext.setInstance(db.context());
        try (Connection con = db.connect()) {
            ExtLdapDir dir = LdapClientTest.directory(server, 1L, "corp");
            // Nested groups are followed one level deep.
            dir.setNestedGroupsDepth(1);
            new ExtLdapDirDao(null, null).insert(dir, con);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Passing true also closes connections that are still open.
        server.shutDown(true);
    }

    @Test
    void storesAnLdapGroupAndResolvesItsNestedMembers() throws Exception {
        try (Connection con = db.connect()) {
            // Exactly one group named "sales" must exist in org 1's directory; it is then stored
            // as a generic user group.
            List<DirectoryUser> found = DirectoryServices.load(1L, con).listGroupsByName("sales", con, true);
            assertEquals(1, found.size());
            Long genericId = found.get(0).createGenericUserGroup(con);

            // Loaded again after the store, so the new generic group is part of what is listed.
            DirectoryServices services = DirectoryServices.load(1L, con);
            services.rebuildHierarchy(con, true);
            // The listed group's external id must equal the id that the store returned.
            assertTrue(services.listAllGroups(con, true).stream().anyMatch(g -> genericId.equals(g.getExternalId().get())));
            DirectoryUser sales = services.getGenericUserGroupById(genericId, con, true);
            assertEquals("sales", sales.getUsername());
            assertTrue(sales.isMember("bob", null, con));
            assertFalse(sales.isMember("nobody", null, con));
            // Org 2 has no directory, so it lists no groups.
            assertTrue(DirectoryServices.load(2L, con).listAllGroups(con, true).isEmpty());
        }
    }

    @Test
    void theOrgsOwnGroupsStandWithTheirMembersAndGrants() throws Exception {
        try (Connection con = db.connect()) {
            UserGroup admins = new UserGroupDao(null, null).createGroup("admins", 1L, con);
            // Accounts 7 and 8 both exist, but only 7 gets a role row below.
            for (long userIdId : new long[] {7, 8}) {
                SecSignID id = TestDatabase.account("user" + userIdId, userIdId, 1L);
                new SecSignIdDao(null, null).insert(id, con);
            }
            try (Statement stmt = con.createStatement()) {
                // This row alone makes user 7 a member of admins.
                stmt.execute("INSERT INTO UserRole (userGroupId, userIdId) VALUES (" + admins.getId() + ", 7)");
            }
            ConfigScriptLine grant = new ConfigScriptLine();
            grant.setCommand("grant welroren.secsignid.rest.v1.UserGroup admins");
            // Imports the grant of the UserGroup REST class to the admins group for org 1.
            new ConfigScriptImporter(null).importScripts(List.of(grant), 1L, con);

            // as the login thread and the sessions take them: a clone of the org's shared services
            DirectoryServices services = DirectoryServices.forContext(null, 1L).activateAll();
            assertTrue(services.listAllGroups(con, true).stream().anyMatch(g -> "admins".equals(g.getUsername())));
            // Membership follows the UserRole row: 7 is in admins, 8 is not.
            assertTrue(services.isMemberOfUserGroup(7L, admins, null, null, con, true));
            assertFalse(services.isMemberOfUserGroup(8L, admins, null, null, con, true));
            // User 7 is allowed through the admins grant; user 8 has no group holding it.
            assertTrue(services.isAllowedForDataProcess("user7", "welroren.secsignid.rest.v1.UserGroup.getGroupList", null, null, con, true));
            assertFalse(services.isAllowedForDataProcess("user8", "welroren.secsignid.rest.v1.UserGroup.getGroupList", null, null, con, true));

            // grants revoked, groups created and renamed later count at once, as the running server's sessions take them
            grant.setCommand("revoke welroren.secsignid.rest.v1.UserGroup admins");
            new ConfigScriptImporter(null).importScripts(List.of(grant), 1L, con);
            // Each check takes new services from forContext, so the revoke just imported is seen.
            assertFalse(DirectoryServices.forContext(null, 1L).activateAll().isAllowedForDataProcess("user7", "welroren.secsignid.rest.v1.UserGroup.getGroupList", null, null, con, true));
            UserGroup late = new UserGroupDao(null, null).createGroup("Late Group", 1L, con);
            assertFalse(DirectoryServices.forContext(null, 1L).activateAll().isMemberOfUserGroup(7L, late, null, null, con, false));
            UserGroup renamed = new UserGroup();
            renamed.setName("Renamed Group");
            // The match holds only the id, so only that row is updated, and only with the name set
            // on renamed.
            UserGroup match = new UserGroup();
            match.setId(late.getId());
            new UserGroupDao(null, null).updateFields(renamed, match, con);
            // The group is found under its new name.
            assertEquals(1, DirectoryServices.forContext(null, 1L).activateAll().listGroupsByName("Renamed Group", con, true).size());
        }
    }
}
