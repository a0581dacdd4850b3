/*
 * Checks LdifReader.readEntries on UTF-8 LDIF text. A blank line separates entries. A line
 * starting with a space continues the previous value. A double colon marks a base64 value, decoded
 * into raw bytes. An entry without a dn is refused, and a repeated attribute keeps every value in
 * order.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class LdifReaderTest {

    private static LdifEntry[] read(String ldif) throws Exception {
        return LdifReader.readEntries(new ByteArrayInputStream(ldif.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void readsEntriesWithFoldedAndBase64Values() throws Exception {
        // "  part" begins with the one-space fold marker. Dropping it appends " part" to "first",
        // giving "first part". The dn:: and photo:: values are base64: getDn yields the decoded
        // text and getRawValue the decoded bytes.
        LdifEntry[] entries = read("dn: cn=ann,dc=example,dc=com\ncn: ann\ndescription: first\n  part\n\n"
                + "dn:: Y249Ym9iLGRjPWV4YW1wbGUsZGM9Y29t\nphoto:: AQID\n");
        assertEquals(2, entries.length);
        assertEquals("cn=ann,dc=example,dc=com", entries[0].getDn());
        assertEquals("first part", entries[0].getAttribute("description").getValue());
        assertEquals("cn=bob,dc=example,dc=com", entries[1].getDn());
        assertArrayEquals(new byte[] {1, 2, 3}, entries[1].getAttribute("photo").getRawValue());
    }

    @Test
    void refusesAnEntryWithoutDn() {
        assertThrows(LdapException.class, () -> read("cn: ann\n"));
    }

    @Test
    void keepsEveryValueOfAMultiValuedAttribute() throws Exception {
        LdifEntry entry = read("dn: cn=ann,dc=example,dc=com\nobjectClass: top\nobjectClass: person\n")[0];
        assertEquals(List.of("top", "person"), entry.getAttributes("objectClass").stream().map(LdifAttribute::getValue).toList());
        // getAttribute returns the first of the values, here "top".
        assertEquals("top", entry.getAttribute("objectClass").getValue());
    }
}
