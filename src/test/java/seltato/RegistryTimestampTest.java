/*
 * Generates time stamp tokens with SHA-256 and a PKCS#12 key made once for all tests, then walks
 * the token's DER by hand to check the certificate, the hashed data, the serial number and the RSA
 * signature. A wrong password or a missing key store must make generation fail.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Time stamps of registry objects, signed with an uploaded soft key.
 */
class RegistryTimestampTest {

    private static PkiTestKeys tsa;

    @BeforeAll
    static void makeKey() throws Exception {
        // The key carries a critical timeStamping extended key usage. It is shared by both tests.
        tsa = new PkiTestKeys("CN=Test TSA", "EKU:critical=timeStamping");
    }

    @Test
    void signsATokenOverTheObjectsHash() throws Exception {
        byte[] data = "an OCSP response".getBytes(StandardCharsets.UTF_8);
        TimestampResult result = TimestampGenerator.generate(data, new Sha256Digest(), tsa.pkcs12, PkiTestKeys.PASSWORD, null);

        assertArrayEquals(tsa.certificate.getEncoded(), result.getTsaCertificate());
        // The token is a CMS ContentInfo whose [0] field holds SignedData. Index 2 of the
        // SignedData is the encapsulated content, whose [0] octet string holds the TSTInfo DER. In
        // the TSTInfo, index 2 is the message imprint (its second field is the hash) and index 3
        // is the serial number.
        AsnSequence signedData = (AsnSequence) ((Asn1TaggedObject) ((AsnSequence) Asn1Parser.parse(result.getTimestampToken())).get(1)).getObject();
        AsnSequence encap = (AsnSequence) signedData.get(2);
        byte[] tstInfoDer = ((Asn1OctetString) ((Asn1TaggedObject) encap.get(1)).getObject()).getValue();
        AsnSequence tstInfo = (AsnSequence) Asn1Parser.parse(tstInfoDer);
        byte[] imprint = ((Asn1OctetString) ((AsnSequence) tstInfo.get(2)).get(1)).getValue();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), imprint);
        assertEquals(result.getTimestampSerial(), ((Asn1Integer) tstInfo.get(3)).getValue());

        // Index 4 of the SignedData is the set of signer infos. Its signed attributes (field 3,
        // tagged [0]) are re-parsed as a SET (tag 17), because the RSA signature in field 5 is
        // computed over their encoding as a SET. Version 1 means the signer is named by issuer and
        // serial number.
        AsnSequence signerInfo = (AsnSequence) ((AsnSequence) signedData.get(4)).get(0);
        AsnSequence signedAttrs = (AsnSequence) ((Asn1TaggedObject) signerInfo.get(3)).parseAs(17);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(tsa.certificate.getPublicKey());
        verifier.update(signedAttrs.getEncoded());
        assertTrue(verifier.verify(((Asn1OctetString) signerInfo.get(5)).getValue()));
        assertEquals(BigInteger.ONE, ((Asn1Integer) signerInfo.get(0)).getValue());
    }

    @Test
    void refusesAWrongSoftKeyPassword() throws Exception {
        // A wrong password may fail with any exception, but a null key store must be a
        // GeneralSecurityException.
        assertThrows(Exception.class, () -> TimestampGenerator.generate(new byte[] { 1 }, new Sha256Digest(), tsa.pkcs12, "wrong", null));
        assertThrows(GeneralSecurityException.class, () -> TimestampGenerator.generate(new byte[] { 1 }, new Sha256Digest(), null, null, null));
    }
}
