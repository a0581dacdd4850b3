/*
 * Runs LdapClient against an UnboundID in-memory LDAP server loaded from directory.ldif, with
 * cn=admin as an extra bind identity. One server runs for the whole class. Before each test a new
 * client connects to its port and binds as admin, and after each test that client is closed. The
 * static startLdapServer and directory helpers take interceptors or an org and build unsaved
 * directory records, so they do not depend on the shared server.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldif.LDIFReader;

import welroren.mobile.bo.ExtLdapDir;

/**
 * The LDAP client against a real LDAP server (UnboundID's in-memory server) holding an
 * Active-Directory-like tree (directory.ldif).
 */
class LdapClientTest {

    /**
     * Base DN of the tree, used as the naming context and as the search base in every test.
     */
    static final String BASE = "dc=example,dc=com";
    static final String ANN = "cn=Ann Smith,ou=people," + BASE;
    static final String BOB = "cn=Bob Jones,ou=people," + BASE;
    static final String SALES = "cn=sales,ou=groups," + BASE;
    static final String EU_SALES = "cn=eu-sales,ou=groups," + BASE;

    /**
     * Shared by all tests of the class; started in startServer and shut down in stopServer.
     */
    static InMemoryDirectoryServer server;
    /**
     * Replaced before each test, so a test never sees another test's bind or connection.
     */
    LdapClient client;

    /**
     * Starts an LDAP server on a free port of 127.0.0.1 holding directory.ldif, with the admin
     * cn=admin,dc=example,dc=com (password "secret"), and the interceptors that see its operations.
     */
    static InMemoryDirectoryServer startLdapServer(InMemoryOperationInterceptor... interceptors) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("cn=admin," + BASE, "secret");
        // A null schema turns off schema checking, so the LDIF's Active Directory attributes such
        // as sAMAccountName load without a schema defining them.
        config.setSchema(null);
        // The root DSE answers defaultNamingContext with the base DN, which
        // readsTheDefaultNamingContext expects.
        config.setCustomRootDSEAttributes(List.of(new Attribute("defaultNamingContext", BASE)));
        // Port 0 on the loopback address gives a free port, read back through getListenPort().
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        for (InMemoryOperationInterceptor interceptor : interceptors)
            config.addInMemoryOperationInterceptor(interceptor);
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The true argument clears the server's entries before the import.
        ldap.importFromLDIF(true, new LDIFReader(LdapClientTest.class.getResourceAsStream("directory.ldif")));
        // The server starts listening only after the import, so no client can see a half-loaded
        // tree.
        ldap.startListening();
        return ldap;
    }

    /**
     * An active directory of the org named so, on that LDAP server as its admin, with its users below
     * the base DN; not yet stored.
     */
    static ExtLdapDir directory(InMemoryDirectoryServer ldap, long orgId, String name) {
        ExtLdapDir dir = new ExtLdapDir();
        dir.setOrgId(orgId);
        dir.setActive(true);
        dir.setName(name);
        dir.setServerUrl("ldap://127.0.0.1:" + ldap.getListenPort());
        dir.setAdminAccount("cn=admin," + BASE);
        dir.setAdminPassword("secret");
        dir.setUserBaseDn(BASE);
        return dir;
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = startLdapServer();
    }

    @AfterAll
    static void stopServer() {
        // shutDown(true) also closes open client connections.
        server.shutDown(true);
    }

    @BeforeEach
    void connect() throws Exception {
        client = new LdapClient(new ConfigLookup("ldap://127.0.0.1:" + server.getListenPort()), true, null);
        client.bind("cn=admin," + BASE, "secret");
    }

    @AfterEach
    void close() {
        client.close();
    }

    @Test
    void readsTheDefaultNamingContext() throws Exception {
        assertEquals(BASE, client.getDefaultNamingContext());
    }

    @Test
    void searchesUsersByAnyNamePart() throws Exception {
        // "Smi" is only part of a name, so the search matches name parts; exactly one person, ann,
        // has it.
        List<Map<String, List<byte[]>>> users = client.searchUsersByName(BASE, "Smi", true);
        assertEquals(1, users.size());
        assertEquals("ann", new String(users.get(0).get("sAMAccountName").get(0), StandardCharsets.UTF_8));
    }

    @Test
    void countsPersons() throws Exception {
        // The tree holds two person entries; the two flags change which entries are counted.
        assertEquals(2, client.countUsers(BASE, true, false));
    }

    @Test
    void resolvesNestedGroupMembersToAccountNames() throws Exception {
        // With a nesting depth of 1, members reached through a group nested in sales are resolved
        // too, and the result holds account names, not DNs.
        Set<String> members = new HashSet<>(client.getUsergroupMembers(BASE, "sales", true, true, 1, true, null));
        assertEquals(Set.of("ann", "bob"), members);
    }

    @Test
    void listsTheGroupsOfAUserByName() throws Exception {
        // Depth 0 gives only the groups that list ann directly.
        assertEquals(List.of("sales"), client.getUsergroupsOfUser(BASE, BASE, "ann", true, 0, null));
    }

    @Test
    void listsTheGroupsThatHoldTheGroupsOfAUser() throws Exception {
        // Depth 1 adds the groups that hold bob's own group, so both group names come back.
        assertEquals(Set.of("eu-sales", "sales"), new HashSet<>(client.getUsergroupsOfUser(BASE, BASE, "bob", true, 1, null)));
    }

    @Test
    void decodesTheObjectSid() throws Exception {
        // The binary objectSid attribute comes back in its textual S-1-5-21-... form.
        assertEquals("S-1-5-21-1-2-3-1104", client.getObjectSidForDn(ANN));
    }

    @Test
    void rejectsAWrongPassword() throws Exception {
        // A separate client, so the shared client's admin bind stays untouched.
        LdapClient other = new LdapClient(new ConfigLookup("ldap://127.0.0.1:" + server.getListenPort()), true, null);
        try {
            // A wrong password surfaces as a ServiceException from bind.
            assertThrows(ServiceException.class, () -> other.bind("cn=admin," + BASE, "wrong"));
        } finally {
            other.close();
        }
    }

    @Test
    void refusesAnUnknownProtocol() {
        // A URL with a scheme other than ldap fails in the constructor with an IOException, before
        // any bind.
        assertThrows(java.io.IOException.class, () -> new LdapClient(new ConfigLookup("http://127.0.0.1:1"), true, null));
    }
}
