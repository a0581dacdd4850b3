/*
 * Exercises the ASN.1 codec in both directions: objects encode themselves with getEncoded, and
 * Asn1Parser turns bytes back into sequences, tagged objects, strings, identifiers and times.
 * Round trips are checked byte for byte, and some encodings are checked against hand-worked bytes:
 * multi-octet tag numbers, object identifier arcs and negative integers. Other cases cover time
 * parsing with offsets and two-digit years, the two hashes of a reduced hash tree, and the refusal
 * of truncated or malformed input. BER indefinite-length input must parse and re-encode in
 * definite-length DER.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class Asn1CodecTest {

    /** A mobile protocol message encodes to DER and parses back into the same message. */
    @Test
    void mobileMessageRoundTrip() throws Exception {
        // The second and third arguments come back as result code 3 and user status 7, which shows
        // their order.
        UserStatusMessage sent = new UserStatusMessage("alice@example.org", 3, 7, "server 1.0", "pki 2");
        // The non-ASCII text checks that UTF-8 survives both parsing and the byte-exact
        // re-encoding at the end.
        sent.setServerMessage("Grüße");
        sent.setEmailAddress("alice@example.org");
        byte[] der = sent.toAsn().getEncoded();

        AsnSequence message = (AsnSequence) Asn1Parser.parse(der);
        AsnSequence header = (AsnSequence) message.get(0);
        // The header's first element, an ENUMERATED, holds the message type, 26 for this message.
        assertEquals(26, ((ASNEnumerated) header.get(0)).getValue().intValue());
        UserStatusMessage received = new UserStatusMessage(null, 0, 0, null, null);
        received.parseAll((AsnSequence) message.get(1));

        assertEquals("alice@example.org", received.userId);
        assertEquals(7, received.userStatus);
        assertEquals(3, received.getResultCode());
        // Equal bytes after parseAll and toAsn show that no field set on the sender is lost or
        // reordered.
        assertArrayEquals(der, received.toAsn().getEncoded());
    }

    /** A distinguished name encodes to DER and parses back to an equal name with the same attributes. */
    @Test
    void distinguishedNameRoundTrip() throws Exception {
        DistinguishedName name = new DistinguishedName();
        name.setCountry("DE");
        name.setOrganization("Beispiel GmbH");
        name.setCommonName("Jörg Müller");
        byte[] der = name.getEncoded();

        DistinguishedName parsed = new DistinguishedName((AsnSequence) Asn1Parser.parse(der));
        assertEquals("Jörg Müller", parsed.getCommonName());
        assertEquals("DE", parsed.getCountry());
        assertEquals("Beispiel GmbH", parsed.getOrganization());
        // equals and compareTo must agree on the parsed name.
        assertEquals(name, parsed);
        assertEquals(0, name.compareTo(parsed));
        assertArrayEquals(der, parsed.getEncoded());
    }

    /** A reduced hash tree (RFC 4998) parses into levels and leaves and gives the hashes of its orders. */
    @Test
    void hashTree() throws Exception {
        // Both leaves have the SHA-256 length; their first bytes differ, so the two concatenation
        // orders give different hashes.
        byte[] a = new byte[32];
        byte[] b = new byte[32];
        a[0] = 9;
        b[0] = 1;
        AsnSequence tree = new AsnSequence(true);
        tree.add(new Asn1OctetString(a));
        tree.add(new Asn1OctetString(b));
        Asn1ObjectId sha256 = Asn1ObjectId.of(Asn1ObjectId.DEFAULT_DIGEST_OID);
        HashTreeNode root = HashTreeNode.parse(tree, null, sha256);

        HashTree hashes = root.computeHash();
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        md.update(a);
        md.update(b);
        // The original hash is the digest of the leaves in tree order, a then b. digest() resets
        // md, so the next updates start a fresh hash.
        assertArrayEquals(md.digest(), hashes.getOriginalHash());
        md.update(b);
        md.update(a);
        // The sorted hash orders the leaves by byte value: b (first byte 1) comes before a (first
        // byte 9), so b is hashed first.
        assertArrayEquals(md.digest(), hashes.getSortedHash());
        // Three nodes: the root and its two leaves.
        assertEquals(3, java.util.Collections.list(root.enumerateNodes()).size());
        assertThrows(ParseException.class, () -> HashTreeNode.parse(new Asn1Integer(1), null, sha256));
    }

    /** Tag numbers above 30 use the multi-octet form; implicit and explicit tags read back their content. */
    @Test
    void taggedValues() throws Exception {
        AsnSequence seq = new AsnSequence(true);
        // Tag 10021 is implicit (true). Byte 0x9f marks context class, primitive and the
        // multi-octet tag form; 10021 = 78*128 + 37 gives 0xce (78 with its continuation bit) and
        // 0x25; then length 2 and 0xff 0x7f, the two's complement of -129.
        seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(-129)), 10021, true));
        seq.add(new Asn1TaggedObject(new AsnUtf8String("x"), 2, false));
        AsnSequence inner = new AsnSequence(false);
        inner.add(AsnBoolean.TRUE);
        seq.add(new Asn1TaggedObject(inner, 5, true));
        byte[] der = seq.getEncoded();
        // The range starts at offset 2 to skip the outer sequence's tag and length.
        assertArrayEquals(new byte[] { (byte) 0x9f, (byte) 0xce, 0x25, 2, (byte) 0xff, 0x7f }, Arrays.copyOfRange(der, 2, 8));

        AsnSequence parsed = (AsnSequence) Asn1Parser.parse(der);
        Asn1TaggedObject implicit = (Asn1TaggedObject) parsed.get(0);
        assertEquals(10021, implicit.getTagNumber());
        // An implicit tag hides the universal tag, so getObject is given 2 (INTEGER) to read the
        // content.
        assertEquals(-129, ((Asn1Integer) implicit.getObject(2)).getValue().intValue());
        assertEquals("x", ((Asn1TaggedObject) parsed.get(1)).getObject().toString());
        parsed.toIndentString("", false); // printing reads the implicit content in its explicit form first
        // The implicit [5] replaced the tag of the sequence built with false, and 17 (SET) reads
        // it back as that set.
        AsnSequence set = (AsnSequence) ((Asn1TaggedObject) parsed.get(2)).getObject(17);
        assertTrue(((AsnBoolean) set.get(0)).getValue());
        // Re-encoding after printing and reading must still give the original bytes.
        assertArrayEquals(der, parsed.getEncoded());
    }

    /** Object identifiers convert between the dotted and the DER form, with arcs of several octets. */
    @Test
    void objectIdentifiers() throws Exception {
        Asn1ObjectId rsa = Asn1ObjectId.of("1.2.840.113549.1.1.1");
        // 1.2 becomes 40*1+2 = 0x2a; 840 = 6*128+72 gives 0x86 0x48; 113549 = 6*16384 + 119*128 +
        // 13 gives 0x86 0xf7 0x0d; then 1, 1, 1 make nine content octets.
        assertArrayEquals(new byte[] { 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 1 },
                rsa.getEncoded());
        assertTrue(rsa.matches(Asn1ObjectId.RSA_ENCRYPTION));
        assertEquals("RSA_ENCRYPTION", rsa.getName());
        // With first arc 2 the combined value is 2*40+999 = 1079, which needs two octets, so the
        // decoder must split it back into 2 and 999.
        Asn1ObjectId large = (Asn1ObjectId) Asn1Parser.parse(Asn1ObjectId.of("2.999.3").getEncoded());
        assertEquals("2.999.3", large.getIdString());
        // A single arc cannot form the first combined subidentifier and is refused.
        assertThrows(IllegalArgumentException.class, () -> Asn1ObjectId.of("1"));
    }

    /** GeneralizedTime and UTCTime give the instant they name; an invalid time is a parse error. */
    @Test
    void times() throws Exception {
        Date date = new Date(1700000000123L);
        ASNGeneralizedTime withMillis = (ASNGeneralizedTime) Asn1Parser.parse(new ASNGeneralizedTime(date, true).getEncoded());
        assertEquals(date, withMillis.getDate());
        // Without milliseconds the encoded time drops the 123 ms and keeps whole seconds.
        assertEquals(1700000000000L, new ASNGeneralizedTime(date, false).getDate().getTime());

        // Tag 23 is UTCTime; its two-digit year 49 must be read in the 2000s, as the expected
        // milliseconds show.
        byte[] utc = { 23, 13, '4', '9', '1', '2', '3', '1', '2', '3', '5', '9', '5', '9', 'Z' };
        assertEquals(2524607999000L, ((ASNGeneralizedTime) Asn1Parser.parse(utc)).getDate().getTime());
        // Tag 24 is GeneralizedTime with a +01:00 offset; 01:00 local time must come out as 00:00
        // UTC.
        byte[] offset = { 24, 19, '2', '0', '2', '0', '0', '1', '0', '1', '0', '1', '0', '0', '0', '0', '+', '0', '1', '0', '0' };
        assertEquals(1577836800000L, ((ASNGeneralizedTime) Asn1Parser.parse(offset)).getDate().getTime());
        byte[] month13 = { 24, 15, '2', '0', '2', '0', '1', '3', '0', '1', '0', '0', '0', '0', '0', '0', 'Z' };
        assertThrows(ParseException.class, () -> Asn1Parser.parse(month13));
    }

    /** Truncated or malformed input fails with a ParseException, never with a partial value. */
    @Test
    void malformedInput() throws Exception {
        // Every shorter prefix, including the empty one, must fail rather than yield part of the
        // message.
        byte[] der = new UserStatusMessage("bob", 0, 1, "s", "p").toAsn().getEncoded();
        for (int length = 0; length < der.length; length++) {
            byte[] truncated = Arrays.copyOf(der, length);
            assertThrows(ParseException.class, () -> Asn1Parser.parse(truncated), "length " + length);
        }
        // One trailing byte after a complete value is also refused.
        assertThrows(ParseException.class, () -> Asn1Parser.parse(Arrays.copyOf(der, der.length + 1)));
        // 0x85 announces five length octets, a length far beyond the bytes present.
        assertThrows(ParseException.class, () -> Asn1Parser.parse(new byte[] { 0x30, (byte) 0x85, 1, 1, 1, 1, 1 }));
        // NULL (tag 5) with one content octet is refused, since NULL has no content.
        assertThrows(ParseException.class, () -> Asn1Parser.parse(new byte[] { 5, 1, 0 }));
        assertThrows(ParseException.class, () -> Asn1Parser.parse(new byte[] { 4, (byte) 0x80, 0, 0 }));
    }

    /** BER indefinite lengths, as streamed CMS data uses them, are read up to the end-of-contents octets. */
    @Test
    void indefiniteLength() throws Exception {
        // A sequence and an inner [0], both of indefinite length, each end with a pair of zero
        // octets. Re-encoding gives definite lengths 8 and 3.
        byte[] ber = { 0x30, (byte) 0x80, 2, 1, 5, (byte) 0xa0, (byte) 0x80, 4, 1, 9, 0, 0, 0, 0 };
        AsnSequence seq = (AsnSequence) Asn1Parser.parse(new ByteArrayInputStream(ber));
        assertEquals(5, ((Asn1Integer) seq.get(0)).getValue().intValue());
        Asn1OctetString octets = (Asn1OctetString) ((Asn1TaggedObject) seq.get(1)).getObject();
        assertArrayEquals(new byte[] { 9 }, octets.getOctets());
        assertArrayEquals(new byte[] { 0x30, 8, 2, 1, 5, (byte) 0xa0, 3, 4, 1, 9 }, seq.getEncoded());
        // 0x24 is a constructed OCTET STRING of indefinite length; its segments {1,2} and {3} are
        // joined into one value.
        byte[] segmented = { 0x24, (byte) 0x80, 4, 2, 1, 2, 4, 1, 3, 0, 0 };
        assertArrayEquals(new byte[] { 1, 2, 3 }, ((Asn1OctetString) Asn1Parser.parse(segmented)).getOctets());
    }
}
