/*
 * Checks that LDAP messages keep their content when encoded and decoded again. Each test builds a
 * request or takes received bytes, passes it through roundTrip (write to memory, then
 * LdapMessage.readMessage), and compares the fields or the filter text of what comes back. The
 * encoding is checked only through the reader: there are no byte-level assertions, apart from the
 * hand-built extended response that is read in first.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * LDAP messages and filters written by the client and read back by the message reader.
 */
class LdapCodecTest {

    /**
     * Writes the message into an in-memory buffer and parses those exact bytes. The reader picks
     * the concrete message class, so callers check the type with assertInstanceOf before reading
     * fields.
     */
    private static LdapMessage roundTrip(LdapMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.write(out);
        return LdapMessage.readMessage(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void readsBackASimpleBind() throws Exception {
        BindRequest request = new BindRequest(1);
        request.setVersion(3);
        request.setName("cn=admin,dc=example,dc=com");
        request.setPassword("secret");
        // In LDAP, authentication choice 0 is simple authentication, so the password is the
        // credential that gets encoded.
        request.setAuthenticationType(0);
        BindRequest read = assertInstanceOf(BindRequest.class, roundTrip(request));
        assertEquals(3, read.getVersion());
        assertEquals("cn=admin,dc=example,dc=com", read.getName());
        assertEquals("secret", read.getPassword());
    }

    @Test
    void refusesABindWithoutPassword() {
        BindRequest request = new BindRequest(1);
        request.setVersion(3);
        request.setAuthenticationType(0);
        // The refusal happens in write itself, before any byte is produced: a simple bind with no
        // password set never gets encoded.
        assertThrows(LdapException.class, () -> request.write(new ByteArrayOutputStream()));
    }

    @Test
    void readsBackASearchWithNestedFilters() throws Exception {
        AndFilter anyName = new AndFilter();
        anyName.add(new SubstringFilter("givenName", "an"));
        anyName.add(new NotFilter(new PresenceFilter("mail")));
        // Two filters handed to combine come back as one AND filter, as the leading "(&" of the
        // expected text shows.
        LdapFilter filter = LdapFilter.combine(List.of(new EqualityFilter("objectClass", "user"), anyName));
        SearchRequest request = new SearchRequest(7);
        request.setBaseDn("dc=example,dc=com");
        // Under the LDAP enumerations, scope 2 is a whole-subtree search and derefAliases 3 means
        // aliases are always dereferenced.
        request.setScope(2);
        request.setDerefAliases(3);
        // A size limit of 0 asks for no client-side limit.
        request.setSizeLimit(0);
        request.setTimeLimit(30);
        request.setTypesOnly(false);
        request.setFilter(filter);
        request.setAttributes(List.of("cn"));
        SearchRequest read = assertInstanceOf(SearchRequest.class, roundTrip(request));
        assertEquals("dc=example,dc=com", read.getBaseDn());
        assertEquals(2, read.getScope());
        assertEquals(List.of("cn"), read.getAttributes());
        // Comparing the printed filter checks the whole tree in one assertion: the substring value
        // is wrapped as *an*, the presence test prints as mail=*, and NOT prints as (!...).
        assertEquals("(&(objectClass=user)(|(givenName=*an*)(!(mail=*))))", read.getFilter().toString());
    }

    @Test
    void sendsTheExtensibleFormOfAnAttributeAsExtensibleMatch() throws Exception {
        SearchRequest request = new SearchRequest(2);
        request.setBaseDn("");
        request.setScope(0);
        request.setDerefAliases(0);
        request.setSizeLimit(0);
        request.setTimeLimit(0);
        // An attribute in the form "attr:rule:" is written as an extensible match, not as an
        // equality match; it reads back as ExtensibleMatchFilter and still prints its matching
        // rule.
        request.setFilter(new EqualityFilter("userAccountControl:1.2.840.113556.1.4.803:", "2"));
        SearchRequest read = assertInstanceOf(SearchRequest.class, roundTrip(request));
        assertInstanceOf(ExtensibleMatchFilter.class, read.getFilter());
        assertEquals("(userAccountControl:1.2.840.113556.1.4.803:=2)", read.getFilter().toString());
    }

    @Test
    void readsBackTheNameOfAnExtendedResponse() throws Exception {
        // [APPLICATION 24] { success, "", "", responseName [10] "1.2.3" }
        byte[] received = {0x30, 0x13, 0x02, 0x01, 0x01, 0x78, 0x0e, 0x0a, 0x01, 0x00, 0x04, 0x00, 0x04, 0x00,
            (byte) 0x8a, 0x05, '1', '.', '2', '.', '3'};
        // The bytes are parsed once here, then written and parsed again by roundTrip, so
        // responseName has to survive both decoding and encoding. Outer length 0x13 = 19 covers
        // messageID (3 bytes) plus the 0x78 header (2 bytes) and its 14 content bytes: 3 for the
        // result code, 2 + 2 for the empty strings, and 7 for the name.
        LdapMessage response = LdapMessage.readMessage(new ByteArrayInputStream(received));
        ExtendedResponse read = assertInstanceOf(ExtendedResponse.class, roundTrip(response));
        assertEquals("1.2.3", read.getResponseName());
    }
}
