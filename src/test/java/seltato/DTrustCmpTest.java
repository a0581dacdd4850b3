/*
 * Requests a certificate from a local CsmCmpServer with a DTrustCertRequester that signs its
 * messages through a SignUnit. The returned bytes are loaded as a PKCS#12 store with the password
 * given in the request. The test checks that the leaf names the host rather than the subject's
 * common name, that the second chain entry is the server's CA and signed the leaf, and that the
 * stored private key matches the leaf. A sign unit whose key does not match its certificate ends
 * in a ParseException.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/**
 * A certificate requested over CMP from the CSM (its stand-in): the requester waits while the CSM answers "waiting",
 * polls, and returns the key it generated with the issued certificate and its CA as PKCS#12.
 */
class DTrustCmpTest {

    @Test
    void requestsPollsAndBundlesTheIssuedCertificate() throws Exception {
        PkiTestKeys operator = new PkiTestKeys("CN=Sign Unit", "KU=digitalSignature");
        // The chain holds only the certificate of the same test key, so the requests are signed
        // with a key that matches it.
        SignUnit signUnit = new SignUnit(operator.privateKey,
                new CertificateParser[] { new CertificateParser(operator.certificate.getEncoded()) });
        try (CsmCmpServer csm = new CsmCmpServer()) {
            DistinguishedName subject = new DistinguishedName();
            subject.setCommonName("Holder");
            // "pw" protects the returned PKCS#12, and the same value opens it below.
            byte[] p12 = new DTrustCertRequester(csm.getUrl(), signUnit).requestCertificate(2048, "pw", "host.example.org",
                    subject, "+49123", new String[] { "holder@example.org" }, "otp", "1.2.3.4");

            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(p12), "pw".toCharArray());
            String alias = store.aliases().nextElement();
            java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
            // The leaf's subject is CN=host.example.org, not the "Holder" common name set on the
            // subject.
            assertEquals("CN=host.example.org", ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
            assertArrayEquals(csm.getCaCertificate().getEncoded(), chain[1].getEncoded());
            // verify throws unless the CA's key signed the leaf.
            chain[0].verify(chain[1].getPublicKey());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign((PrivateKey) store.getKey(alias, "pw".toCharArray()));
            signature.update(new byte[] { 1 });
            byte[] signed = signature.sign();
            signature.initVerify(chain[0].getPublicKey());
            signature.update(new byte[] { 1 });
            // A sign-then-verify round trip proves that the stored private key belongs to the
            // issued certificate.
            assertEquals(true, signature.verify(signed));

            // Same certificate chain with a foreign private key, so the signatures on the requests
            // no longer match the certificate they come with.
            SignUnit wrongKey = new SignUnit(new PkiTestKeys("CN=Other", "KU=digitalSignature").privateKey, signUnit.getCertificateChain());
            assertThrows(java.text.ParseException.class, () -> new DTrustCertRequester(csm.getUrl(), wrongKey)
                    .requestCertificate(2048, "pw", "host.example.org", subject, "+49123", new String[0], "otp", "1.2.3.4"));
        }
    }
}
