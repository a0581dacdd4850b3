/*
 * Opens a generated RSA key as a CertificateKeystore, once from a PKCS#12 file and once from a PEM
 * file that holds only the certificate. The PKCS#12 store must sign a SHA-256 hash so that a
 * standard SHA256withRSA verify over the original data succeeds. The PEM store shows its
 * certificate but reports itself unavailable, and a wrong password fails in the constructor.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The key store check: a PKCS#12 or PEM file opened as a card session. */
class CertificateKeystoreTest {

    private static PkiTestKeys keys;
    private static File p12;

    @BeforeAll
    static void createKey() throws Exception {
        // An empty configuration is installed as the global RequestContext before any store is
        // opened.
        RequestContext.setInstance(new RequestContext(new ConfigProperties(new Properties())));
        keys = new PkiTestKeys("CN=Key Store Test", "KeyUsage=digitalSignature");
        p12 = File.createTempFile("keystore", ".p12");
        p12.deleteOnExit();
        // The key and certificate go into a temp file that the JVM deletes at exit.
        Files.write(p12.toPath(), keys.pkcs12);
    }

    @Test
    void pkcs12KeySignsAndShowsItsCertificate() throws Exception {
        CertificateKeystore store = new CertificateKeystore(null, p12.getPath(), null, PkiTestKeys.PASSWORD);
        assertEquals(keys.certificate.getNotAfter(), store.getCertificate().getNotAfter());

        byte[] data = "document".getBytes(StandardCharsets.UTF_8);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        // sign gets both the bare hash and its DigestInfo encoding. A SHA256withRSA verify checks
        // a PKCS#1 signature over that DigestInfo, so the check below passes only if the
        // DigestInfo is what was signed.
        byte[] signature = store.sign(hash, DigestInfoEncoder.encode(hash, new Sha256Digest()), new Sha256Digest(), false);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.certificate);
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }

    @Test
    void pemCertificateWithoutKeyAndWrongPasswordFails() throws Exception {
        File pem = File.createTempFile("cert", ".pem");
        pem.deleteOnExit();
        Files.writeString(pem.toPath(), Base64Util.toPem(keys.certificate.getEncoded()));
        CertificateKeystore store = new CertificateKeystore(null, pem.getPath(), null, null);
        // Matching validity dates show the certificate was read from the PEM file.
        assertEquals(keys.certificate.getNotBefore(), store.getCertificate().getNotBefore());
        // The PEM file has no private key, so the store reports that it cannot sign.
        assertFalse(store.isAvailable());

        assertThrows(ServiceException.class, () -> new CertificateKeystore(null, p12.getPath(), null, "wrong"));
    }
}
