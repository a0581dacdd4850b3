/*
 * Checks the directory connector that ExtLdapDirDao builds from a stored directory row, run
 * against an in-memory LDAP server started through LdapClientTest. start runs once. It launches
 * the server, installs a process-wide RequestContext, stores a directory for org 1 with mail,
 * given-name and surname attributes and a nested-group depth of 1, and keeps the single active
 * connector for that org. Every test shares that static connector, and stop shuts the server down
 * after all of them. The tests cover connector lookup per org, finding account names, password
 * checks, profile queries, group membership and objectSid lookups.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;

import welroren.mobile.bo.ExtLdapDir;
import welroren.user.bo.IdProfile;

/**
 * The LDAP/AD connector as the server builds it, from the org's stored directory, against an LDAP
 * server holding directory.ldif.
 */
class LdapConnectorTest {

    /**
     * Set once in start and read by every test, so no test may reconfigure the connector or the
     * server state the others depend on.
     */
    static InMemoryDirectoryServer server;
    @RegisterExtension
    static final TestDatabase db = new TestDatabase();
    static Long dirId;
    static LdapConnector connector;

    @BeforeAll
    static void start() throws Exception {
        server = LdapClientTest.startLdapServer();
        RequestContext.setInstance(new RequestContext(ConfigProperties.load(null)));
        try (Connection con = db.connect()) {
            ExtLdapDir dir = LdapClientTest.directory(server, 1L, "corp");
            dir.setMailAttributeName("mail");
            dir.setGivenNameAttributeName("givenName");
            dir.setSurnameAttributeName("sn");
            // checksNestedGroupMembership runs against this depth of 1.
            dir.setNestedGroupsDepth(1);
            new ExtLdapDirDao(null, null).insert(dir, con);
            dirId = dir.getId();
            List<LdapConnector> connectors = new ExtLdapDirDao(null, null).findActiveByOrgId(1L, con);
            // Exactly one active connector is expected, so the test database must hold no other
            // active directory for org 1.
            assertEquals(1, connectors.size());
            connector = connectors.get(0);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.shutDown(true);
    }

    @Test
    void buildsConnectorsFromTheOrgsDirectories() throws Exception {
        assertEquals("corp", connector.getLdapServerName());
        assertEquals(dirId, connector.getExtLdapDirId());
        assertEquals(LdapClientTest.BASE, connector.getRootNamingContext());
        try (Connection con = db.connect()) {
            // A directory id asked for under another org (2) is refused with an exception. Under
            // its own org, the lookup returns a connector equal to the one built in start.
            assertThrows(ServiceException.class, () -> new ExtLdapDirDao(null, null).findConnector(dirId, 2L, con));
            assertEquals(connector, new ExtLdapDirDao(null, null).findConnector(dirId, 1L, con));
        }
    }

    @Test
    void findsTheAccountNameByMailOrName() throws Exception {
        // The same lookup accepts a mail address or a display name. An unmatched value throws; it
        // does not return null.
        assertEquals("ann", connector.findUsername("ann@example.com"));
        assertEquals("bob", connector.findUsername("Bob Jones"));
        assertThrows(ServiceException.class, () -> connector.findUsername("nobody@example.com"));
    }

    @Test
    void passwordsAreCheckedAndTheLoginStaysBehindTheLicence() {
        // Both passwords throw. Only the right one fails on the licence, which shows the bind
        // succeeded before the licence check stopped the login. The wrong password fails earlier
        // with a different message, and an empty password is refused as well.
        ServiceException wrong = assertThrows(ServiceException.class, () -> connector.validatePassword("ann", "wrong"));
        assertFalse(wrong.getMessage().contains("license"));
        ServiceException unlicensed = assertThrows(ServiceException.class, () -> connector.validatePassword("ann", "annpw"));
        assertTrue(unlicensed.getMessage().contains("license"));
        assertThrows(ServiceException.class, () -> connector.validatePassword("ann", ""));
    }

    /** A directory whose entries carry no distinguishedName (not an AD): the password login by mail binds as the user found. */
    @Test
    void passwordLoginByMailWithoutADistinguishedNameAttribute() throws Exception {
        // The interceptor strips distinguishedName from every search entry the server returns. The
        // connector therefore cannot read a DN attribute and has to bind with the entry it found
        // by mail.
        InMemoryDirectoryServer plain = LdapClientTest.startLdapServer(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
                Entry entry = result.getSearchEntry().duplicate();
                entry.removeAttribute("distinguishedName");
                result.setSearchEntry(entry);
            }
        });
        try {
            ExtLdapDir dir = LdapClientTest.directory(plain, 1L, "plain");
            dir.setMailAttributeName("mail");
            // toConnector builds a connector straight from the directory object, without storing
            // it in the database.
            LdapConnector plainConnector = ExtLdapDirDao.toConnector(dir);
            // As above, reaching the licence error means the bind with "annpw" under the mail
            // address succeeded.
            ServiceException unlicensed = assertThrows(ServiceException.class, () -> plainConnector.validatePassword("ann@example.com", "annpw"));
            assertTrue(unlicensed.getMessage().contains("license"), unlicensed.getMessage());
        } finally {
            plain.shutDown(true);
        }
    }

    @Test
    void queriesTheUserProfile() throws Exception {
        // The profile fields come from the givenName, sn and mail attributes configured in start,
        // and the profile carries the directory's id. Unlike findUsername, a user who is not found
        // gives null rather than an exception.
        IdProfile profile = connector.queryUserProfile("sAMAccountName", "ann", null).getIdProfile();
        assertEquals("Ann", profile.getFirstName());
        assertEquals("Smith", profile.getLastName());
        assertEquals("ann@example.com", profile.getEmailAddress());
        assertEquals(dirId, profile.getExtLdapDirId());
        assertNull(connector.queryUserProfile("sAMAccountName", "nobody", null));
    }

    @Test
    void checksNestedGroupMembership() throws Exception {
        // Bob is found in sales and Ann is not in eu-sales. The last case passes a null DN, and it
        // shows that an unknown group name in the list does not prevent a match on another name.
        assertTrue(connector.isUserInGroup("bob", LdapClientTest.BOB, new String[] {"sales"}));
        assertFalse(connector.isUserInGroup("ann", LdapClientTest.ANN, new String[] {"eu-sales"}));
        assertTrue(connector.isUserInGroup("ann", null, new String[] {"missing", "sales"}));
    }

    /** Over plain ldap:// the connector leaves the binary objectSid Base64-encoded. */
    @Test
    void readsTheObjectSidOfADn() throws Exception {
        // The expected value is the Base64 text of the SID bytes. A reverse lookup with a SID that
        // no entry carries throws.
        assertEquals("AQUAAAAAAAUVAAAAAQAAAAIAAAADAAAAUAQAAA==", connector.findObjectSidByDn(LdapClientTest.ANN));
        assertThrows(ServiceException.class, () -> connector.findDnByObjectSid("S-1-5-21-9-9-9-9"));
    }
}
