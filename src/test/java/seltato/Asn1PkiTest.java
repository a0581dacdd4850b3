/*
 * Builds OCSP responses, time stamp tokens, CRLs, certificates and encrypted PKCS#8 keys with the
 * project's ASN.1 classes, signs them with a test RSA key, and checks that the project's parsers
 * and verifiers accept them and that the JDK reads what the project writes. keys() creates one
 * PkiTestKeys holder before all tests; its certificate is parsed once into cert, which acts as
 * issuer, responder and signer throughout, and sign() uses its private key. The helpers seq, set,
 * issuerResponse and timestampToken assemble DER from these shared objects. Tamper checks search
 * the encoding for a known byte pattern and change one byte wherever it occurs.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OCSP responses and CRLs as the responder and the CRL resource sign them, PKCS#8 keys as ACME and the app handler
 * store and read them, and the portal's encrypted uploads.
 */
class Asn1PkiTest {

    /**
     * JDK key pair and certificate shared by every test, created once in keys().
     */
    private static PkiTestKeys keys;
    /**
     * The same certificate read by the project's CertificateParser; tests use it both as subject
     * and as its own issuer.
     */
    private static CertificateParser cert;

    @BeforeAll
    static void keys() throws Exception {
        // The certificate gets the key usages digitalSignature and cRLSign, which
        // certificateExtensionsReadAsKeytoolWritesThem reads back.
        keys = new PkiTestKeys("CN=OCSP Responder", "KeyUsage=digitalSignature,cRLSign");
        cert = new CertificateParser(keys.certificate.getEncoded());
    }

    /**
     * Signs data with the shared private key; pss is null for PKCS #1 v1.5 algorithms such as
     * SHA256withRSA and set on the Signature before initSign otherwise.
     */
    private static byte[] sign(String algorithm, byte[] data, PSSParameterSpec pss) throws Exception {
        Signature signer = Signature.getInstance(algorithm);
        if (pss != null) {
            signer.setParameter(pss);
        }
        signer.initSign(keys.privateKey);
        signer.update(data);
        return signer.sign();
    }

    @Test
    void ocspResponderSignsAndVerifiesItsResponse() throws Exception {
        // The CertId hashes are zero-filled 20-byte arrays with serial 4711; this test checks only
        // the signature and the status, so they are never matched against cert.
        OcspSingleStatus status = new OcspSingleStatus();
        status.setCertId(new OcspCertId(new AlgorithmIdentifier(Asn1ObjectId.of("1.3.14.3.2.26"), Asn1Null.INSTANCE),
                new byte[20], new byte[20], BigInteger.valueOf(4711)));
        status.setCertStatus(OcspSingleStatus.GOOD);
        status.setThisUpdate(new ASNGeneralizedTime(new Date(), false));
        Date producedAt = new Date(1_700_000_000_000L);
        OcspBasicResponse built = new OcspBasicResponse(cert, true, producedAt, null, new OcspSingleStatus[] {status},
                new Asn1OctetString(new byte[] {1, 2, 3}), new Sha256Digest());
        // Signing takes two steps: getTbsBytes yields the bytes to sign and setSignature stores
        // the result, which has to happen before getEncoded so the DER carries it. This response
        // uses PSS with a 32-byte salt, issuerResponse uses PKCS #1 v1.5.
        built.setSignature(sign("RSASSA-PSS", built.getTbsBytes(),
                new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1)));
        byte[] der = built.getEncoded();

        OcspBasicResponse read = new OcspBasicResponse(der);
        // verifySignature accepts a null certificate and must still succeed for this response.
        assertTrue(read.verifySignature((CertificateParser) null));
        OcspResponse response = new OcspResponse(der);
        assertEquals(OcspSingleStatus.GOOD, response.getCertStatus());
        // producedAt is a whole number of seconds, so it compares equal after the GeneralizedTime
        // round trip.
        assertEquals(producedAt, response.getProducedAt());

        byte[] tbs = built.getTbsBytes();
        // Every place the to-be-signed bytes occur in the DER gets the lowest bit of its last byte
        // flipped, so the content no longer matches the signature while the structure still
        // parses.
        for (int i = 0; i + tbs.length <= der.length; i++) {
            if (java.util.Arrays.equals(der, i, i + tbs.length, tbs, 0, tbs.length)) {
                der[i + tbs.length - 1] ^= 1;
            }
        }
        // Checked against cert, the altered response must return false rather than throw.
        assertFalse(new OcspBasicResponse(der).verifySignature(cert));

        // Built from the status code alone, the response keeps that status through encoding, and
        // getCertStatus then reports UNKNOWN.
        OcspResponse error = new OcspResponse(new OcspBasicResponse(OcspBasicResponse.UNAUTHORIZED).getEncoded());
        assertEquals(OcspBasicResponse.UNAUTHORIZED, error.getBasicResponse().getStatus());
        assertEquals(OcspSingleStatus.UNKNOWN, error.getCertStatus());
    }

    /** A response of the issuer itself for the certificate, with the status given. */
    private static OcspResponse issuerResponse(int certStatus, Date revoked, Date nextUpdate) throws Exception {
        CipherDigest sha1 = new CipherDigest();
        // The CertId hashes follow from cert acting as its own issuer: the digest of its subject
        // name's DER, then the digest of its public key bytes.
        sha1.update(cert.getSubject().getEncoded());
        byte[] nameHash = sha1.digest();
        // reset starts the second digest afresh, so the key hash covers only the key and not the
        // name as well.
        sha1.reset();
        sha1.update(cert.getPublicKeyBytes());
        OcspSingleStatus status = new OcspSingleStatus();
        status.setCertId(new OcspCertId(new AlgorithmIdentifier(Asn1ObjectId.of("1.3.14.3.2.26"), Asn1Null.INSTANCE),
                nameHash, sha1.digest(), cert.getSerialNumber()));
        status.setCertStatus(certStatus);
        status.setRevocationTime(revoked);
        status.setThisUpdate(new ASNGeneralizedTime(new Date(), false));
        // nextUpdate is optional: null leaves it out, any date is encoded as GeneralizedTime.
        status.setNextUpdate(nextUpdate == null ? null : new ASNGeneralizedTime(nextUpdate, false));
        OcspBasicResponse built = new OcspBasicResponse(cert, false, new Date(), null, new OcspSingleStatus[] {status}, null, new Sha256Digest());
        built.setSignature(sign("SHA256withRSA", built.getTbsBytes(), null));
        return new OcspResponse(built.getEncoded());
    }

    @Test
    void ocspValidatorAcceptsGoodAndRefusesRevoked() throws Exception {
        OcspResponse good = issuerResponse(OcspSingleStatus.GOOD, null, null);
        // A good status from the issuer passes validate without throwing and marks the response as
        // verified.
        new OcspValidator().validate(cert, cert, good.getBasicResponse(), good, null, null, true);
        assertTrue(good.isVerified());

        Date revokedOn = new Date(System.currentTimeMillis() - 86_400_000L);
        OcspResponse revoked = issuerResponse(OcspSingleStatus.REVOKED, revokedOn, null);
        // A status revoked a day before now must make validate throw ServiceException, here with
        // code 308.
        ServiceException e = assertThrows(ServiceException.class,
                () -> new OcspValidator().validate(cert, cert, revoked.getBasicResponse(), revoked, null, null, true));
        assertEquals(308, e.getCode());
        // Checked for a time before the revocation, the certificate was still good.
        revoked.setCacheTime(new Date(revokedOn.getTime() - 1000));
        // setCacheTime moves the time the status is judged at to one second before revocation, so
        // this call with the last argument false must pass.
        new OcspValidator().validate(cert, cert, revoked.getBasicResponse(), revoked, null, null, false);

        // A good answer whose next update passed before the time checked no longer tells the status.
        OcspResponse stale = issuerResponse(OcspSingleStatus.GOOD, null, new Date(System.currentTimeMillis() - 60_000L));
        // nextUpdate lies one minute in the past, before the time checked.
        assertThrows(ServiceException.class, () -> new OcspValidator().validate(cert, cert, stale.getBasicResponse(), stale, null, null, false));

        // A certificate of another key in the second position must be refused even though the
        // response is good.
        CertificateParser other = new CertificateParser(new PkiTestKeys("CN=Other", "KeyUsage=cRLSign").certificate.getEncoded());
        assertThrows(ServiceException.class, () -> new OcspValidator().validate(cert, other, good.getBasicResponse(), good, null, null, true));
    }

    /**
     * Adds the elements in order to an AsnSequence(true), the SEQUENCE form used throughout this
     * class.
     */
    private static AsnSequence seq(Asn1Object... elements) {
        AsnSequence seq = new AsnSequence(true);
        for (Asn1Object element : elements) {
            seq.add(element);
        }
        return seq;
    }

    /**
     * AsnSequence(false) is the form this class uses for SET OF values; it holds one element, as
     * each attribute value and the certificate set here do.
     */
    private static AsnSequence set(Asn1Object element) {
        AsnSequence set = new AsnSequence(false);
        set.add(element);
        return set;
    }

    /** A time stamp token of the test key over imprint, as a time stamp unit signs it (RFC 3161, RFC 5652). */
    private static AsnSequence timestampToken(byte[] imprint, Date genTime) throws Exception {
        // This AlgorithmIdentifier is reused for the message imprint, the digestAlgorithms set and
        // the signer's digest algorithm.
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(Asn1ObjectId.of("2.16.840.1.101.3.4.2.1"), Asn1Null.INSTANCE);
        byte[] tstInfo = seq(new Asn1Integer(BigInteger.ONE), Asn1ObjectId.of("1.2.3.4"), seq(sha256, new Asn1OctetString(imprint)),
                new Asn1Integer(BigInteger.valueOf(42)), new ASNGeneralizedTime(genTime, false)).getEncoded();
        // Signed attributes: content type TSTInfo and the SHA-256 of tstInfo. The signature covers
        // attributes.getEncoded(), the plain SET encoding, while the SignerInfo stores them under
        // tag [0], as RFC 5652 requires.
        AsnSequence attributes = new AsnSequence(false);
        attributes.add(seq(Asn1ObjectId.of(Asn1ObjectId.CONTENT_TYPE), set(Asn1ObjectId.of(Asn1ObjectId.TST_INFO))));
        attributes.add(seq(Asn1ObjectId.of(Asn1ObjectId.MESSAGE_DIGEST),
                set(new Asn1OctetString(java.security.MessageDigest.getInstance("SHA-256").digest(tstInfo)))));
        // The signer is identified by the issuer and serial of cert, so the verifier has to find
        // cert in the certificates field to check the signature.
        AsnSequence signerInfo = seq(new Asn1Integer(BigInteger.ONE), seq(cert.getIssuer(), new Asn1Integer(cert.getSerialNumber())), sha256,
                new Asn1TaggedObject(attributes, 0, true), new AlgorithmIdentifier(Asn1ObjectId.of("1.2.840.113549.1.1.1"), Asn1Null.INSTANCE),
                new Asn1OctetString(sign("SHA256withRSA", attributes.getEncoded(), null)));
        // SignedData version 3 with the TSTInfo as OCTET STRING content under [0], cert in the
        // certificates field under [0], and a single SignerInfo.
        AsnSequence signedData = seq(new Asn1Integer(BigInteger.valueOf(3)), set(sha256),
                seq(Asn1ObjectId.of(Asn1ObjectId.TST_INFO), new Asn1TaggedObject(new Asn1OctetString(tstInfo), 0, false)),
                new Asn1TaggedObject(set(cert), 0, true), set(signerInfo));
        // The ContentInfo is encoded and parsed back, so the token is built from parsed objects
        // rather than from the ones made here.
        return (AsnSequence) Asn1Parser.parse(seq(Asn1ObjectId.of(Asn1ObjectId.SIGNED_DATA), new Asn1TaggedObject(signedData, 0, false)).getEncoded());
    }

    @Test
    void archiveTimestampCoversItsHashAndIsSignedByItsUnit() throws Exception {
        byte[] data = "hash tree root".getBytes(StandardCharsets.UTF_8);
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(data);
        Date genTime = new Date(1_700_000_000_000L);
        TimestampToken token = new TimestampToken(timestampToken(hash, genTime));
        assertEquals(genTime, token.getGenerationDate());
        // The token's expiry time must equal notAfter of the signing certificate.
        assertEquals(keys.certificate.getNotAfter(), token.getTimeStampInfo().getExpiryTime());

        List<String> errors = new ArrayList<>();
        // verify succeeds when given the hash and when given the data instead, and errors stays
        // empty for both calls.
        assertTrue(token.verify(null, hash, new Date(), null, errors, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, false, true));
        assertTrue(token.verify(data, null, new Date(), null, errors, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, false, true));
        assertTrue(errors.isEmpty());
        // Data whose hash differs from the imprint makes verify return false.
        assertFalse(token.verify("other".getBytes(StandardCharsets.UTF_8), null, new Date(), null, errors, new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), 0, false, true));

        // A token whose content was changed after signing fails the message digest.
        AsnSequence changed = timestampToken(hash, genTime);
        byte[] der = changed.getEncoded();
        // Changing one byte of the encoded genTime inside the TSTInfo leaves the token parseable
        // but breaks the match with the signed messageDigest, so verify must return false.
        byte[] time = new ASNGeneralizedTime(genTime, false).getEncoded();
        for (int i = 0; i + time.length <= der.length; i++) {
            if (java.util.Arrays.equals(der, i, i + time.length, time, 0, time.length)) {
                der[i + time.length - 2]++;
            }
        }
        TimestampToken forged = new TimestampToken((AsnSequence) Asn1Parser.parse(der));
        assertFalse(forged.verify(null, hash, new Date(), null, errors, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, false, true));
    }

    @Test
    void certificateExtensionsReadAsKeytoolWritesThem() throws Exception {
        // getExtensions returns every extension of the given type; the first one is cast to the
        // class the parser creates for it.
        KeyUsageExtension keyUsage = (KeyUsageExtension) cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.KEY_USAGE))[0];
        assertTrue(keyUsage.hasDigitalSignature());
        assertFalse(keyUsage.hasNonRepudiation());
        SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtensions(Asn1ObjectId.of(Asn1ObjectId.SUBJECT_KEY_IDENTIFIER))[0];
        // The JDK returns the extension value as an OCTET STRING whose content is the DER OCTET
        // STRING of the subject key identifier, so two parse steps reach the raw identifier.
        byte[] jdkSki = ((Asn1OctetString) Asn1Parser.parse(((Asn1OctetString) Asn1Parser.parse(
                keys.certificate.getExtensionValue("2.5.29.14"))).getValue())).getValue();
        assertArrayEquals(jdkSki, ski.getKeyIdentifier());
        // Re-encoding the parsed certificate must reproduce the JDK's bytes exactly.
        assertArrayEquals(keys.certificate.getEncoded(), cert.getEncoded());

        // Names given as dns entries in the SAN come back from getDnsNames in the same order.
        CertificateParser server = new CertificateParser(new PkiTestKeys("CN=Server", "SAN=dns:a.example,dns:b.example").certificate.getEncoded());
        assertArrayEquals(new String[] {"a.example", "b.example"}, server.getDnsNames());
    }

    /** The self-signed tls-alpn-01 certificate, built as the ACME client builds it, is one the JDK reads and verifies. */
    @Test
    void acmeChallengeCertificateIsReadByTheJdk() throws Exception {
        RSAPrivateCrtKey jdkKey = (RSAPrivateCrtKey) keys.privateKey;
        RsaPrivateKey key = new RsaPrivateKey(jdkKey.getModulus(), jdkKey.getPrivateExponent(), jdkKey.getPrimeP(), jdkKey.getPrimeQ());
        // A CertificateParser made from a digest starts empty, is filled through setters, and is
        // then signed with the raw RSA key by padding its DigestInfo and calling rawSign.
        CertificateParser challenge = new CertificateParser(new Sha256Digest());
        DistinguishedName dn = new DistinguishedName();
        dn.setCommonName("host.example");
        challenge.setSubject(dn);
        challenge.setIssuer(dn);
        challenge.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        challenge.setNotAfter(new Date(System.currentTimeMillis() + 6 * 86_400_000L));
        // Modulus and exponent go in as two's-complement BigInteger bytes, which may start with a
        // zero byte.
        challenge.setPublicKey(key.getModulus().toByteArray(), key.getPublicExponent().toByteArray());
        challenge.setSerialNumber(BigInteger.valueOf(4711));
        // A SAN with one DNS name; the other three fields are null.
        challenge.setSubjectAlternativeNames(new SemanticsInformation(new String[] {"host.example"}, null, null, null));
        // The raw extension of 32 zero bytes is the one the JDK must list as critical below.
        challenge.addRawExtension(new RawValue(new byte[32]));
        // The block length is the modulus size in bytes, bitLength / 8, e.g. 2048 / 8 = 256;
        // encode hashes the to-be-signed bytes, which the JDK check of the signature confirms.
        byte[] padded = DigestInfoEncoder.pad(DigestInfoEncoder.encode(challenge.getTbsBytes()), key.getModulus().bitLength() / 8, (byte) 1);
        challenge.setSignature(key.rawSign(padded));

        java.security.cert.X509Certificate jdk = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                .getInstance("X.509").generateCertificate(new ByteArrayInputStream(challenge.getEncoded()));
        // verify throws if the signature does not match the key, so no assertion is needed here.
        jdk.verify(keys.certificate.getPublicKey());
        assertEquals("host.example", jdk.getSubjectAlternativeNames().iterator().next().get(1));
        assertTrue(jdk.getCriticalExtensionOIDs().contains("1.3.6.1.5.5.7.1.31"));
        assertArrayEquals(new String[] {"host.example"}, challenge.getDnsNames());
    }

    @Test
    void signedCrlVerifiesOnlyWithItsIssuer() throws Exception {
        Date thisUpdate = new Date(1_700_000_000_000L);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(Asn1ObjectId.of("1.2.840.113549.1.1.11"), Asn1Null.INSTANCE);
        // An empty CRL with this update and next update one day (86,400,000 ms) apart and
        // BigInteger.TEN as the last argument, signed over getTbsEncoded.
        CertificateRevocationListBuilder crl = new CertificateRevocationListBuilder(algorithm, cert.getSubject(), thisUpdate,
                new Date(thisUpdate.getTime() + 86_400_000L), BigInteger.TEN);
        crl.setSignature(sign("SHA256withRSA", crl.getTbsEncoded(), null));

        // Read back from parsed DER, so the checks go through the parsing path rather than the
        // built object.
        CertificateRevocationListBuilder read = new CertificateRevocationListBuilder((AsnSequence) Asn1Parser.parse(crl.getEncoded()));
        List<String> errors = new ArrayList<>();
        assertTrue(read.verifySignature(cert, null, false, errors));
        assertEquals(thisUpdate, read.getContent().getThisUpdate());
        assertTrue(read.getContent().getRevokedCertificates().isEmpty());

        CertificateParser other = new CertificateParser(new PkiTestKeys("CN=Other", "KeyUsage=cRLSign").certificate.getEncoded());
        // With a certificate of another key, verifySignature returns false and adds exactly one
        // message to errors.
        assertFalse(read.verifySignature(other, null, false, errors));
        assertEquals(1, errors.size());
    }

    @Test
    void pkcs8KeysRoundTripAndReadTheJdksEncryption() throws Exception {
        RSAPrivateCrtKey jdkKey = (RSAPrivateCrtKey) keys.privateKey;
        RsaPrivateKey key = new RsaPrivateKey(jdkKey.getModulus(), jdkKey.getPrivateExponent(), jdkKey.getPrimeP(), jdkKey.getPrimeQ());
        byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
        // The result is EncryptedPrivateKeyInfo DER, which the project decrypts here and the JDK
        // decrypts below.
        byte[] encrypted = PrivateKeyInfoCodec.encryptPrivateKeyInfo(key, "password", salt, 2048);

        RsaPrivateKey read = (RsaPrivateKey) PrivateKeyInfoCodec.decodePrivateKey(
                PrivateKeyInfoCodec.decryptPrivateKeyInfoFromStream(new ByteArrayInputStream(encrypted), "password"));
        assertEquals(jdkKey.getPrivateExponent(), read.getPrivateExponent());
        // A wrong password must fail with some exception; the test does not fix which one.
        assertThrows(Exception.class, () -> PrivateKeyInfoCodec.decryptPrivateKeyInfoFromStream(new ByteArrayInputStream(encrypted), "wrong"));

        // The JDK decrypts the PKCS#12 triple DES encryption ...
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encrypted);
        // The algorithm name read from the structure selects both cipher and key factory, so the
        // JDK derives the key from the password itself.
        Cipher jdkCipher = Cipher.getInstance(info.getAlgName());
        jdkCipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec("password".toCharArray())),
                info.getAlgParameters());
        // KeyFactory rebuilds the key from the decrypted PKCS#8, and it must equal the original
        // JDK key.
        assertEquals(keys.privateKey, KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(jdkCipher)));

        // ... and its PBES2 encryption with AES is read.
        String pbes2 = "PBEWithHmacSHA256AndAES_256";
        // PBES2 parameters with salt, 1000 iterations and a 16-byte IV;
        // getParameters().getEncoded() yields the parameter DER that is placed under the PBES2
        // identifier.
        AlgorithmParameters params = AlgorithmParameters.getInstance(pbes2);
        params.init(new PBEParameterSpec(salt, 1000, new javax.crypto.spec.IvParameterSpec(new byte[16])));
        Cipher pbe = Cipher.getInstance(pbes2);
        pbe.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(pbes2).generateSecret(new PBEKeySpec("pw".toCharArray())), params);
        AsnSequence jdkEncrypted = new AsnSequence(true);
        jdkEncrypted.add(new AlgorithmIdentifier(Asn1ObjectId.of("1.2.840.113549.1.5.13"), Asn1Parser.parse(pbe.getParameters().getEncoded())));
        // The JDK encrypts the PKCS#8 encoding of the key, so decrypting and decoding it must give
        // back the same modulus.
        jdkEncrypted.add(new Asn1OctetString(pbe.doFinal(keys.privateKey.getEncoded())));
        RsaPrivateKey fromJdk = (RsaPrivateKey) PrivateKeyInfoCodec.decodePrivateKey(
                PrivateKeyInfoCodec.decryptPrivateKeyInfoFromStream(new ByteArrayInputStream(jdkEncrypted.getEncoded()), "pw"));
        assertEquals(jdkKey.getModulus(), fromJdk.getModulus());
    }

    @Test
    void portalUploadIsStoredEncryptedWithItsTag() throws Exception {
        byte[] key = new byte[32];
        // The IV length is taken from CryptoKey, so the array fits what that key uses; iv[0] is
        // set to 7.
        byte[] iv = new byte[new CryptoKey(key).getIvLength()];
        iv[0] = 7;
        byte[] content = new byte[100_000];
        for (int i = 0; i < content.length; i++) {
            // Content bytes follow (byte) (i * 31), e.g. index 9 gives 279, wrapped to 23.
            content[i] = (byte) (i * 31);
        }
        File file = Files.createTempFile("upload", ".tmp").toFile();
        FileUploadPart part = new FileUploadPart(new RequestMessage("file", "application/pdf"), file, new CryptoKey(key), iv);
        // streamContent writes the encrypted content to file and records the byte count and a
        // SHA-256 of the plaintext, which the next two assertions check.
        part.streamContent(new BufferedInputStream(new ByteArrayInputStream(content)), null);
        assertEquals(content.length, part.getByteCount());
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(content), part.getDigest());

        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The file must hold the ciphertext followed by the GCM tag; doFinal with the same key and
        // IV fails if the tag is missing or wrong.
        assertArrayEquals(content, gcm.doFinal(Files.readAllBytes(file.toPath())));
        // The temporary file is deleted only when every assertion above has passed.
        file.delete();
    }
}
