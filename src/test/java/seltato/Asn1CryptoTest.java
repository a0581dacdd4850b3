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

    private static final byte[] DATA = "document to sign".getBytes(StandardCharsets.UTF_8);
    private static RSAPrivateCrtKey jdkPrivate;
    private static RsaPublicKey publicKey;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        jdkPrivate = (RSAPrivateCrtKey) pair.getPrivate();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        publicKey = new RsaPublicKey(pub.getModulus(), pub.getPublicExponent());
    }

    /** PKCS #1 v1.5 and PSS signatures of the JDK verify over their hash; another hash does not. */
    @Test
    void verifiesRsaSignatures() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
        Signature pkcs1 = Signature.getInstance("SHA256withRSA");
        pkcs1.initSign(jdkPrivate);
        pkcs1.update(DATA);
        byte[] signature = pkcs1.sign();
        assertTrue(RsaParameterParser.verify(signature, hash, 0, new Sha256Digest().getAlgorithmId(), publicKey));
        assertTrue(RsaParameterParser.verify(signature, hash, 0, 32, publicKey));
        hash[0] ^= 1;
        assertFalse(RsaParameterParser.verify(signature, hash, 0, 32, publicKey));
        hash[0] ^= 1;

        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initSign(jdkPrivate);
        pss.update(DATA);
        byte[] pssSignature = pss.sign();
        assertTrue(RsaParameterParser.verify(pssSignature, hash, 32, 32, publicKey));
        assertFalse(RsaParameterParser.verify(pssSignature, hash, 20, 32, publicKey));
        assertFalse(RsaParameterParser.verify(pssSignature, hash, 0, 32, publicKey));
    }

    /** A DigestInfo padded and signed with the raw private key is a valid JDK signature and decodes to the hash. */
    @Test
    void rawSignatureOfPaddedDigestInfo() throws Exception {
        RsaPrivateKey key = new RsaPrivateKey(jdkPrivate.getModulus(), jdkPrivate.getPrivateExponent(),
                jdkPrivate.getPrimeP(), jdkPrivate.getPrimeQ());
        assertEquals(jdkPrivate.getPublicExponent(), key.getPublicExponent());
        assertEquals(jdkPrivate.getCrtCoefficient(), key.getCrtCoefficient());

        byte[] block = DigestInfoEncoder.pad(DigestInfoEncoder.encode(DATA), 256, (byte) 1);
        byte[] signature = key.rawSign(block);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey.toPublicKey());
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));

        byte[] decrypted = new BigInteger(1, signature).modPow(publicKey.getExponent(), publicKey.getModulus()).toByteArray();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
        assertArrayEquals(hash, DigestInfoEncoder.decode(decrypted, true, new Sha256Digest()));
        assertArrayEquals(DigestInfoEncoder.encode(hash, new Sha256Digest()), DigestInfoEncoder.decode(decrypted, false, null));
        decrypted[5] = 0x12;
        assertThrows(java.text.ParseException.class, () -> DigestInfoEncoder.decode(decrypted, true, null));
    }

    /** The three-key DES chain encrypts as DESede does and decrypts back. */
    @Test
    void tripleDes() throws Exception {
        byte[] key = new byte[24];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (17 * i + 3);
        }
        byte[] block = "8 octets".getBytes(StandardCharsets.US_ASCII);
        javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DESede"));
        TripleDesCipher cipher = new TripleDesCipher();
        cipher.initEncrypt(key);
        byte[] encrypted = cipher.encrypt(block);
        assertArrayEquals(jdk.doFinal(block), encrypted);
        cipher.initDecrypt(key);
        assertArrayEquals(block, cipher.decrypt(encrypted));
        assertThrows(CipherKeyException.class, () -> cipher.initEncrypt(new byte[16]));
    }

    /** Signature identifiers give their hash; a hash past the end date of the algorithm catalog fails the check. */
    @Test
    void hashAlgorithmsAndTheirValidity() throws Exception {
        HashAlgorithm hash = CertificateVerifierFactory.create(Asn1ObjectId.of("1.2.840.10045.4.3.3"));
        assertEquals("SHA-384", hash.getAlgorithmName());
        assertEquals("SHA-512", CertificateVerifierFactory.getHashAlgorithm("sha512").getAlgorithmName());
        assertThrows(CertificateException2.class, () -> CertificateVerifierFactory.create(Asn1ObjectId.of("1.2.3")));

        Date end = new Date(1600000000000L);
        Sha384Digest.setValidUntil(end);
        try {
            List<Certificate2> reasons = new ArrayList<>();
            hash.checkValidity(new Date(end.getTime() - 1), new Date(), -1, -1, false, reasons);
            assertThrows(CertificateValidationException.class,
                    () -> hash.checkValidity(new Date(end.getTime() + 1), new Date(), -1, -1, false, reasons));
            assertEquals(1, reasons.size());
            assertThrows(CertificateValidationException.class,
                    () -> hash.checkValidity(new Date(end.getTime() - 1), new Date(), -1, -1, true, null));
        } finally {
            Sha384Digest.setValidUntil(null);
        }
    }
}
