/*
 * Reads the Azure groups of org 1's OIDC identity provider through DirectoryServices, with the
 * Graph and login URLs pointed at a local GraphApiServer. Setup registers two users, puts each in
 * one group, and stores an active Azure provider for org 1. The test finds the staff group, lists
 * its members, checks membership, and shows that org 2 finds nothing. Group search and member
 * listing run before any Graph client is handed in; isMember is only called after setContextOnly
 * has supplied one.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * The Azure AD groups of an org's OIDC identity provider, read through its directory services from
 * the Graph stand-in (stubs/GraphApiServer).
 */
class AzureAdDirectoryTest {

    static GraphApiServer graph;
    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @BeforeAll
    static void start() throws Exception {
        // The server is opened with port 0, and both URLs below use the port it reports, so no
        // fixed port is needed.
        graph = new GraphApiServer(0);
        graph.addUser("alice@example.org", Map.of("mail", "alice@example.org", "givenName", "Alice", "surname", "Smith"));
        graph.addUser("bob@example.org", Map.of("mail", "bob@example.org", "givenName", "Bob", "surname", "Jones"));
        graph.addGroup("staff", "alice@example.org");
        graph.addGroup("sales", "bob@example.org");
        Properties p = new Properties();
        p.setProperty("azure.graph.url", "http://127.0.0.1:" + graph.getPort());
        p.setProperty("azure.login.url", "http://127.0.0.1:" + graph.getPort());
        // The URLs reach the code under test through the global RequestContext instance, so it is
        // set before the provider is stored or any lookup runs.
        RequestContext.setInstance(new RequestContext(new ConfigProperties(p)));
        try (Connection con = db.connect()) {
            OidcIdentityProv prov = new OidcIdentityProv();
            prov.setOrgId(1L);
            prov.setAzure(true);
            prov.setActive(true);
            prov.setName("entra");
            prov.setTenant("tenant");
            prov.setClientId("client");
            prov.setClientSecret("secret");
            // Tenant, client id and secret match the AzureGroupChecker built in the test, and org
            // id 1 is the org the test loads.
            new OidcIdentityProvDao(null, null).insert(prov, con);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        graph.stop();
    }

    @Test
    void searchesGroupsAndListsTheirMembersAndMembership() throws Exception {
        try (Connection con = db.connect()) {
            DirectoryServices services = DirectoryServices.load(1L, con);
            List<DirectoryUser> found = services.listGroupsByName("staff", con, true);
            assertEquals(1, found.size());
            AzureAdDirectoryServiceGroup staff = (AzureAdDirectoryServiceGroup) found.get(0);
            assertEquals("staff", staff.getUsername());
            List<? extends UserAttributes> members = staff.fetchUsers(con);
            assertEquals(1, members.size());
            assertEquals("alice@example.org", members.get(0).getEmail().get());

            AzureGroupChecker client = new AzureGroupChecker("tenant", null, "client", "secret", null, false);
            // isMember takes its Graph client from this holder; the portal cache it offers is
            // null.
            services.setContextOnly(new SessionHolder() {
                public AzureGroupChecker getServerContext() { return client; }
                public ResultCache getPortalContext() { return null; }
            });
            assertTrue(staff.isMember("alice@example.org", null, con));
            assertFalse(staff.isMember("bob@example.org", null, con));
            // Org 2 has no identity provider row, so its group search returns an empty list
            // instead of failing.
            assertTrue(DirectoryServices.load(2L, con).listGroupsByName("staff", con, true).isEmpty());
        }
    }
}
