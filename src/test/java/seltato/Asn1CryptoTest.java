/*
 * Checks the project's RSA verification, raw RSA signing with DigestInfo padding, DER certificate
 * parsing, triple DES and hash algorithm lookup against the JDK's own providers, which give the
 * expected result in each case. One 2048-bit RSA key pair is made once in keys() and shared by all
 * tests. Its public half is rebuilt as an RsaPublicKey, and its private CRT key both signs through
 * the JDK and seeds an RsaPrivateKey. The hash validity test changes a static end date on
 * Sha384Digest and sets it back to null in a finally block.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Asn1CryptoTest {

    /**
     * Fixed message that the JDK signs and that the local hashes are taken over; no test changes
     * its bytes.
     */
    private static final byte[] DATA = "document to sign".getBytes(StandardCharsets.UTF_8);
    /**
     * Kept as a CRT key so tests can read p, q and the CRT coefficient; set once by keys().
     */
    private static RSAPrivateCrtKey jdkPrivate;
    /**
     * Same key as the JDK pair, held in the project's own type, so both sides check against one
     * modulus and exponent.
     */
    private static RsaPublicKey publicKey;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048 bits gives a 256-byte modulus, the block length that rawSignatureOfPaddedDigestInfo
        // passes to DigestInfoEncoder.pad.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        jdkPrivate = (RSAPrivateCrtKey) pair.getPrivate();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        publicKey = new RsaPublicKey(pub.getModulus(), pub.getPublicExponent());
    }

    /** PKCS #1 v1.5 and PSS signatures of the JDK verify over their hash; another hash does not. */
    @Test
    void verifiesRsaSignatures() throws Exception {
        // verify gets only the hash, never DATA, so the digest is computed here with the JDK.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
        Signature pkcs1 = Signature.getInstance("SHA256withRSA");
        pkcs1.initSign(jdkPrivate);
        pkcs1.update(DATA);
        byte[] signature = pkcs1.sign();
        // The third argument is 0 for this PKCS #1 v1.5 signature and 32 for the PSS one below,
        // matching the salt length given to the JDK. The fourth names SHA-256 either by the id of
        // Sha256Digest or, on the next line, by its 32-byte length, and both forms must verify.
        assertTrue(RsaParameterParser.verify(signature, hash, 0, new Sha256Digest().getAlgorithmId(), publicKey));
        assertTrue(RsaParameterParser.verify(signature, hash, 0, 32, publicKey));
        // Flipping the lowest bit of the first hash byte must make verification fail; the second
        // XOR restores the hash so the PSS checks use the true value.
        hash[0] ^= 1;
        assertFalse(RsaParameterParser.verify(signature, hash, 0, 32, publicKey));
        hash[0] ^= 1;

        Signature pss = Signature.getInstance("RSASSA-PSS");
        // PSS with SHA-256, MGF1 over SHA-256, a 32-byte salt and trailer field 1.
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initSign(jdkPrivate);
        pss.update(DATA);
        byte[] pssSignature = pss.sign();
        assertTrue(RsaParameterParser.verify(pssSignature, hash, 32, 32, publicKey));
        // A salt length of 20, or 0 as the v1.5 check above used, must both reject the PSS
        // signature.
        assertFalse(RsaParameterParser.verify(pssSignature, hash, 20, 32, publicKey));
        assertFalse(RsaParameterParser.verify(pssSignature, hash, 0, 32, publicKey));
    }

    /** A DigestInfo padded and signed with the raw private key is a valid JDK signature and decodes to the hash. */
    @Test
    void rawSignatureOfPaddedDigestInfo() throws Exception {
        // Built from n, d, p and q only; the next two assertions show it derives the public
        // exponent and the CRT coefficient itself and matches the JDK.
        RsaPrivateKey key = new RsaPrivateKey(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent(),
                jdkPrivate.getPrimeP(), jdkPrivate.getPrimeQ());
        assertEquals(jdkPrivate.getPublicExponent(), key.getPublicExponent());
        assertEquals(jdkPrivate.getCrtCoefficient(), key.getCrtCoefficient());

        // DigestInfo of DATA padded to the 256-byte modulus length with block type 1; since the
        // JDK verifier below accepts the result, encode(DATA) must hash the data with SHA-256,
        // while the two-argument encode further down takes a ready hash.
        byte[] block = DigestInfoEncoder.pad(DigestInfoEncoder.encode(DATA), 256, (byte) 1);
        // The JDK accepts this signature only if the padded block is laid out exactly, so rawSign
        // must apply the private exponent to the block as given.
        byte[] signature = key.rawSign(block);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey.toPublicKey());
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));

        // Raising the signature to the public exponent mod n recovers the padded block;
        // toByteArray drops its leading zero byte, so the array handed to decode starts at the
        // 0x01 type byte.
        byte[] decrypted = new BigInteger(1, signature).modPow(publicKey.getExponent(), publicKey.getModulus()).toByteArray();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
        // With true and a digest, decode returns only the hash; with false and no digest it
        // returns the whole DigestInfo, equal to encode of the hash.
        assertArrayEquals(hash, DigestInfoEncoder.decode(decrypted, true, new Sha256Digest()));
        assertArrayEquals(DigestInfoEncoder.encode(hash, new Sha256Digest()), DigestInfoEncoder.decode(decrypted, false, null));
        // The array starts at the type byte, so index 5 lies in the 0xFF padding run; writing 0x12
        // there breaks the padding and decode must throw ParseException.
        decrypted[5] = 0x12;
        assertThrows(java.text.ParseException.class, () -> DigestInfoEncoder.decode(decrypted, true, null));
    }

    /** A certificate made here in DER parses into its names, validity, extensions and key, and its signature verifies. */
    @Test
    void certificateFromDer() throws Exception {
        // The same name serves as issuer and subject, so the certificate is self-signed and can be
        // checked against its own key.
        DistinguishedName name = new DistinguishedName();
        name.setCountry("DE");
        name.setCommonName("Test CA");
        // notBefore and notAfter as GeneralizedTime; getNotAfter must return the second one.
        AsnSequence validity = new AsnSequence(true);
        validity.add(new ASNGeneralizedTime(new Date(1700000000000L), false));
        validity.add(new ASNGeneralizedTime(new Date(1900000000000L), false));
        // RSA key as a SEQUENCE of modulus and exponent, placed in a BIT STRING with zero unused
        // bits inside the SubjectPublicKeyInfo.
        AsnSequence rsaKey = new AsnSequence(true);
        rsaKey.add(new Asn1Integer(publicKey.getModulus()));
        rsaKey.add(new Asn1Integer(publicKey.getExponent()));
        AsnSequence keyInfo = new AsnSequence(true);
        keyInfo.add(new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.RSA_ENCRYPTION), Asn1Null.INSTANCE));
        keyInfo.add(new BitStringValue((byte) 0, rsaKey.getEncoded()));
        // Basic constraints with cA TRUE and path length 1, which getCaPathLength must return; the
        // extension is marked critical and carries this value DER-encoded in an OCTET STRING.
        AsnSequence constraints = new AsnSequence(true);
        constraints.add(AsnBoolean.TRUE);
        constraints.add(new Asn1Integer(1));
        AsnSequence extension = new AsnSequence(true);
        extension.add(Asn1ObjectId.of(Asn1ObjectId.BASIC_CONSTRAINTS));
        extension.add(AsnBoolean.TRUE);
        extension.add(new Asn1OctetString(constraints.getEncoded()));
        AsnSequence extensions = new AsnSequence(true);
        extensions.add(extension);
        // One AlgorithmIdentifier appears both inside the signed part and after it, as X.509
        // requires the two to match.
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.SIGNATURE_ALGORITHM), Asn1Null.INSTANCE);
        AsnSequence tbs = new AsnSequence(true);
        // Tag [0] around integer 2 is the version field; the extensions go under tag [3] at the
        // end.
        tbs.add(new Asn1TaggedObject(new Asn1Integer(2), 0, false));
        tbs.add(new Asn1Integer(4711));
        tbs.add(sha256WithRsa);
        tbs.add(name);
        tbs.add(validity);
        tbs.add(name);
        tbs.add(keyInfo);
        tbs.add(new Asn1TaggedObject(extensions, 3, false));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(jdkPrivate);
        // The JDK signs the DER of this sequence, which is the byte range the parser must hash for
        // isSignedBy.
        signer.update(tbs.getEncoded());
        AsnSequence certificate = new AsnSequence(true);
        certificate.add(tbs);
        certificate.add(sha256WithRsa);
        certificate.add(new BitStringValue((byte) 0, signer.sign()));

        CertificateParser parsed = new CertificateParser(certificate.getEncoded());
        assertEquals("Test CA", parsed.getSubject().getCommonName());
        assertEquals(BigInteger.valueOf(4711), parsed.getSerialNumber());
        assertEquals(new Date(1900000000000L), parsed.getNotAfter());
        assertEquals(1, parsed.getCaPathLength());
        assertEquals(publicKey.getModulus(), new BigInteger(1, parsed.getModulus()));
        // isSignedBy(parsed) checks the certificate against its own key; the next line requires
        // re-encoding to give back the input bytes.
        assertTrue(parsed.isSignedBy(parsed));
        assertArrayEquals(certificate.getEncoded(), parsed.getCertificate().getEncoded());
        // Cut to 100 bytes, the outer length claims more data than is present, and the parser must
        // throw ParseException.
        byte[] truncated = java.util.Arrays.copyOf(certificate.getEncoded(), 100);
        assertThrows(java.text.ParseException.class, () -> new CertificateParser(truncated));
    }

    /** The three-key DES chain encrypts as DESede does and decrypts back. */
    @Test
    void tripleDes() throws Exception {
        byte[] key = new byte[24];
        // Bytes 17*i+3 give three different 8-byte DES keys, e.g. byte 0 is 3, byte 8 is 139 and
        // byte 16 is 275 wrapped to 19; three equal keys would reduce EDE to single DES.
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (17 * i + 3);
        }
        // Exactly one 8-byte block, as ECB without padding requires.
        byte[] block = "8 octets".getBytes(StandardCharsets.US_ASCII);
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DESede"));
        TripleDesCipher cipher = new TripleDesCipher();
        cipher.initEncrypt(key);
        byte[] encrypted = cipher.encrypt(block);
        assertArrayEquals(jdk.doFinal(block), encrypted);
        // The same object is reused by initialising it for decryption with the same key.
        cipher.initDecrypt(key);
        assertArrayEquals(block, cipher.decrypt(encrypted));
        // The test expects this 16-byte, two-key length to be refused with CipherKeyException.
        assertThrows(CipherKeyException.class, () -> cipher.initEncrypt(new byte[16]));
    }

    /** Signature identifiers give their hash; a hash past the end date of the algorithm catalog fails the check. */
    @Test
    void hashAlgorithmsAndTheirValidity() throws Exception {
        // create maps a signature algorithm identifier to its hash; this one must give SHA-384,
        // and one it does not know throws UnsupportedAlgorithmException.
        HashAlgorithm hash = CertificateVerifierFactory.create(Asn1ObjectId.of("1.2.840.10045.4.3.3"));
        assertEquals("SHA-384", hash.getAlgorithmName());
        assertEquals("SHA-512", CertificateVerifierFactory.getHashAlgorithm("sha512").getAlgorithmName());
        assertThrows(UnsupportedAlgorithmException.class, () -> CertificateVerifierFactory.create(Asn1ObjectId.of("1.2.3")));

        Date end = new Date(1600000000000L);
        // setValidUntil is static and affects every SHA-384 user, so the finally block sets it
        // back to null for the other tests.
        Sha384Digest.setValidUntil(end);
        try {
            List<VerificationMessage> reasons = new ArrayList<>();
            // The first argument is the time checked: one millisecond before the end passes and
            // adds nothing to reasons, one after throws, and the single entry in reasons comes
            // from that failing call.
            hash.checkValidity(new Date(end.getTime() - 1), new Date(), -1, -1, false, reasons);
            assertThrows(CertificateValidationException.class,
                    () -> hash.checkValidity(new Date(end.getTime() + 1), new Date(), -1, -1, false, reasons));
            assertEquals(1, reasons.size());
            // With the fifth argument true the check throws even for a time before the end date,
            // and reasons may be null here.
            assertThrows(CertificateValidationException.class,
                    () -> hash.checkValidity(new Date(end.getTime() - 1), new Date(), -1, -1, true, null));
        } finally {
            Sha384Digest.setValidUntil(null);
        }
    }
}
