/*
 * SignatureVerifier is run end to end against a small in-memory PKI: a self-issued CA-type
 * certificate is the trust anchor, and a second certificate issued under it is known to the chain
 * validator as a plain certificate. The anonymous ValidatorFactory gives each call a new chain
 * validator built over these two certificates, plus an OCSP checker, and reports that it neither
 * caches nor goes online. Signatures come from TimestampGenerator tokens or from SecSigner and go
 * through verify or verifyDetailed. The tests then read the status and the report message codes,
 * and some render those codes with toHtmlReport.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A CMS signature with its content is verified against a trusted signer certificate, and its report is rendered;
 * the report of a PDF signature carries the entries of its signature dictionary.
 */
class SignatureVerifierTest {

    /**
     * Self-issued with a CA basic constraint; it is registered as the trust anchor and also issues
     * ca.
     */
    private static PkiTestKeys signer;
    /** A CA under the signer, whose certificate the validator knows without trusting it. */
    private static PkiTestKeys ca;
    private static ValidatorFactory factory;

    @BeforeAll
    static void trustSigner() throws Exception {
        signer = new PkiTestKeys("CN=Report Signer, O=Test", "BC=ca:true");
        ca = new PkiTestKeys("CN=Report CA, O=Test", signer, "BC=ca:true");
        // Only the trust anchor's parser gets the true flag; the intermediate is parsed with
        // false.
        CertificateParser trusted = new CertificateParser(signer.certificate.getEncoded(), true);
        CertificateParser intermediate = new CertificateParser(ca.certificate.getEncoded(), false);
        factory = new ValidatorFactory() {
            public CertificateChainValidator getChainValidator(Long chainId, Connection connection) {
                // A new map is filled on every call, so no validator shares its certificate map
                // with another.
                Map<IssuerKey, List<CertificateParser>> contents = new HashMap<>();
                TrustAnchorTable.addTrustAnchor(contents, trusted, null, null, null);
                KeyUsageUtils.addCertificate(contents, intermediate);
                return new CertificateChainValidator(new KeyUsageUtils(contents, null, null));
            }
            public OcspValidator getRevocationChecker(Connection connection) { return new OcspValidator(); }
            public boolean usesCache() { return false; }
            public boolean isOnline() { return false; }
        };
    }

    /**
     * The token bytes that TimestampGenerator produces with the signer's PKCS#12 key serve as the
     * CMS signature handed to verify.
     */
    private static byte[] sign(String content) throws Exception {
        return TimestampGenerator.generate(content.getBytes(StandardCharsets.UTF_8), new Sha256Digest(),
                signer.pkcs12, PkiTestKeys.PASSWORD, null).getTimestampToken();
    }

    @Test
    void verifiesACmsSignatureOfATrustedSignerAndRefusesAChangedOne() throws Exception {
        byte[] signed = sign("contract");
        VerificationResult result = verify(signed);
        List<Integer> codes = new ArrayList<>();
        result.getReportMessages().forEach(message -> codes.add(message.getCode()));
        // Status 1 is the accepted outcome throughout these tests. The collected codes are the
        // assertion message, so a failure prints every report code.
        assertEquals(1, result.getStatus(), codes.toString());
        assertTrue(codes.contains(4001), codes.toString());
        assertTrue(SignatureVerifier.toHtmlReport(result.getReportMessages(), "en").contains("Report Signer"));

        byte[] changed = signed.clone();
        // Flipping the lowest bit of the final byte is enough for the status to move away from 1.
        changed[changed.length - 1] ^= 1;
        assertNotEquals(1, verify(changed).getStatus());
    }

    @Test
    void aDetachedCmsSignatureVerifiesWithItsContentAndFailsWithOther() throws Exception {
        SignablePage page = new SignablePage();
        page.setData("contract".getBytes(StandardCharsets.UTF_8));
        // SecSigner stores its result on the page, where getSignature reads it back. The content
        // is handed to verify separately, so the same signature can be checked against two
        // different contents.
        new SecSigner(signer.privateKey, new java.security.cert.X509Certificate[] { signer.certificate })
                .sign(new SignablePage[] { page }, null, null, null, null, true);
        assertEquals(1, verify(page.getSignature(), "contract".getBytes(StandardCharsets.UTF_8)).getStatus());
        assertNotEquals(1, verify(page.getSignature(), "other".getBytes(StandardCharsets.UTF_8)).getStatus());
    }

    @Test
    void reportsTheEntriesOfThePdfSignatureDictionary() throws Exception {
        String hex = HexFormat.of().formatHex(sign("other content"));
        // The reason is a PDF literal string with escaped parentheses, written in Java with
        // doubled backslashes. The location is a hex string starting with FEFF. The report must
        // show both as plain text. Here the ByteRange fields are five digits wide and no padding
        // follows the hex, so the second range starts right after the closing angle bracket.
        String head = "%PDF-1.4\n1 0 obj << /Type /Sig /Reason (Approved \\(final\\)) /Location <FEFF004200650072006C0069006E>"
                + " /Prop_Build << /App << /Name /Tool >> >> /ByteRange [0 AAAAA BBBBB CCCCC] /Contents ";
        String tail = " >> endobj\n%%EOF\n";
        head = head.replace("AAAAA", String.format("%05d", head.length()))
                .replace("BBBBB", String.format("%05d", head.length() + hex.length() + 2))
                .replace("CCCCC", String.format("%05d", tail.length()));
        String pdf = head + "<" + hex + ">" + tail;
        VerificationResult result = verify(pdf.getBytes(StandardCharsets.ISO_8859_1));
        String report = SignatureVerifier.toHtmlReport(result.getReportMessages(), "en");
        assertTrue(report.contains("Approved (final)"), report);
        assertTrue(report.contains("Berlin"), report);
        // The CMS was made over other content, not over the byte ranges, so the status must not be
        // 1 even though the dictionary entries still reach the report.
        assertNotEquals(1, result.getStatus());
    }

    @Test
    void aCertificateCheckResultAddsItsComplianceMessagesToTheReport() throws Exception {
        welroren.secpki.bo.CertificateCheckResult check = new welroren.secpki.bo.CertificateCheckResult();
        check.setCertChainFoundInSig(Boolean.TRUE);
        // Unlike verify, verifyDetailed takes a certificate check result; this one states only
        // that the chain was found in the signature.
        VerificationResult result = SignatureVerifier.verifyDetailed(factory, sign("contract"), null, "contract", null,
                null, null, null, null, null, null, 0, null, false, false, null, check, 0, null, null, true, null, false, null, false, false,
                false, true, true, new Date(), null);
        List<Integer> codes = new ArrayList<>();
        result.getReportMessages().forEach(message -> codes.add(message.getCode()));
        assertEquals(1, result.getStatus(), codes.toString());
        // not qualified, a signature (no seal); visible content unchanged; no eIDAS trusted list; chain found in the signature
        assertTrue(java.util.Collections.indexOfSubList(codes, List.of(1057, 1063, 1059, 1061)) >= 0, codes.toString());
        List<Integer> plain = new ArrayList<>();
        verify(sign("contract")).getReportMessages().forEach(message -> plain.add(message.getCode()));
        // Without a check result, the report holds none of the codes from 1052 to 1064, so these
        // messages come from the check result passed in.
        assertTrue(plain.stream().noneMatch(code -> code >= 1052 && code <= 1064), plain.toString());
    }

    @Test
    void anOcspErrorOnOneLinkOfTheChainStaysWhenALaterLinkHasACleanCacheEntry() throws Exception {
        // The leaf is issued under ca, so its chain runs leaf, ca, signer, and signer is the trust
        // anchor.
        PkiTestKeys leaf = new PkiTestKeys("CN=Report Leaf, O=Test", ca);
        byte[] leafKey = new CertificateParser(leaf.certificate.getEncoded()).getEncodedKey();
        // the cache holds an error for the signer's own link and a clean entry for its CA's link
        CertificateSource cache = key -> {
            OcspCacheEntry entry = new OcspCacheEntry();
            entry.setProducedAt(java.util.Arrays.equals(key, leafKey) ? new Date() : null);
            return entry;
        };
        byte[] signed = TimestampGenerator.generate("contract".getBytes(StandardCharsets.UTF_8), new Sha256Digest(),
                leaf.pkcs12, PkiTestKeys.PASSWORD, null).getTimestampToken();
        VerificationResult result = SignatureVerifier.verifyDetailed(factory, signed, null, "contract", null,
                null, null, null, null, null, null, 0, null, false, false, cache, null, 0, null, null, true, null, false, null, false, false,
                false, true, true, new Date(), null);
        List<Integer> codes = new ArrayList<>();
        result.getReportMessages().forEach(message -> codes.add(message.getCode()));
        // With this cache passed in, the status must be exactly 7.
        assertEquals(7, result.getStatus(), codes.toString());
    }

    private static VerificationResult verify(byte[] signature) {
        return verify(signature, null);
    }

    /**
     * The shared argument set for the simpler tests: content is null except for detached
     * signatures, "contract" is always passed in fourth place, and the current date is passed near
     * the end.
     */
    private static VerificationResult verify(byte[] signature, byte[] content) {
        return SignatureVerifier.verify(factory, signature, null, "contract", content, null, null, null, null, null, 0, null,
                false, false, 0, null, null, false, null, true, true, true, new Date(), null);
    }
}
