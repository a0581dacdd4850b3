/*
 * Hand-built CMS signed-data structures, made from a fresh RSA key and certificate, exercise both
 * the entry reader and SignatureService. The content is signed directly with the JDK, and no
 * signed attributes are added. The cms helper either embeds the content or leaves it detached. The
 * PDF test takes the detached form and places its hex inside a /Contents string whose /ByteRange
 * covers the text around it. makeKey creates one key pair before all tests, and every later call
 * reads it.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * Signatures made with the JDK are read through ReaderFactory and verified; changed bytes are refused.
 */
class SignatureReaderTest {

    /**
     * Set once by makeKey and read by cms, both for the private key and for the certificate that
     * the signer info names by issuer and serial.
     */
    private static PkiTestKeys keys;

    @BeforeAll
    static void makeKey() throws Exception {
        keys = new PkiTestKeys("CN=Signer, O=Test", "KeyUsage=digitalSignature");
    }

    /** A CMS ContentInfo with one SHA-256/RSA signer over content, the content held in it or detached. */
    private static byte[] cms(byte[] content, boolean included) throws Exception {
        // The RSA signature is taken over the raw content bytes, and the signer info carries no
        // signed attributes, so a verifier must check it against the content itself.
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(keys.privateKey);
        rsa.update(content);
        AsnSequence digestAlgorithm = new AsnSequence(true);
        digestAlgorithm.add(Asn1ObjectId.of("2.16.840.1.101.3.4.2.1"));
        AsnSequence signatureAlgorithm = new AsnSequence(true);
        signatureAlgorithm.add(Asn1ObjectId.of("1.2.840.113549.1.1.11"));
        AsnSequence issuerAndSerial = new AsnSequence(true);
        // The issuer name is parsed back from the certificate's own DER so that issuer and serial
        // match the certificate exactly.
        issuerAndSerial.add(Asn1Parser.parse(keys.certificate.getIssuerX500Principal().getEncoded()));
        issuerAndSerial.add(new Asn1Integer(keys.certificate.getSerialNumber()));
        AsnSequence signerInfo = new AsnSequence(true);
        signerInfo.add(new Asn1Integer(1));
        signerInfo.add(issuerAndSerial);
        signerInfo.add(digestAlgorithm);
        signerInfo.add(signatureAlgorithm);
        signerInfo.add(new Asn1OctetString(rsa.sign()));
        AsnSequence algorithms = new AsnSequence(false);
        algorithms.add(digestAlgorithm);
        AsnSequence encap = new AsnSequence(true);
        encap.add(Asn1ObjectId.of("1.2.840.113549.1.7.1"));
        // When included is false, the encapsulated content holds only its type, so the signature
        // is detached and the content must come from elsewhere, as the PDF test supplies it
        // through the byte ranges.
        if (included) {
            encap.add(new Asn1TaggedObject(new Asn1OctetString(content), 0, false));
        }
        AsnSequence certificates = new AsnSequence(false);
        certificates.add(Asn1Parser.parse(keys.certificate.getEncoded()));
        AsnSequence signerInfos = new AsnSequence(false);
        signerInfos.add(signerInfo);
        AsnSequence sd = new AsnSequence(true);
        sd.add(new Asn1Integer(1));
        sd.add(algorithms);
        sd.add(encap);
        sd.add(new Asn1TaggedObject(certificates, 0, true));
        sd.add(signerInfos);
        AsnSequence contentInfo = new AsnSequence(true);
        contentInfo.add(Asn1ObjectId.of(Asn1ObjectId.SIGNED_DATA));
        contentInfo.add(new Asn1TaggedObject(sd, 0, false));
        return contentInfo.getEncoded();
    }

    private static ResVerifySignature verify(byte[] signature) throws Exception {
        DocumentSig documentSig = new DocumentSig();
        documentSig.setSignatureFileName("mail.pkcs7");
        documentSig.setSignature(signature);
        ReqVerifySignature req = new ReqVerifySignature();
        req.setDocumentSig(new DocumentSig[] { documentSig });
        // Reports are requested so that the first signer's verification report can be searched for
        // the valid marker below.
        req.setGenerateVerifyReports(true);
        return new SignatureService(null, null).verifySignature(req, 1L, true, null);
    }

    @Test
    void cmsSignatureIsVerifiedAndTamperedOneRefused() throws Exception {
        byte[] signature = cms("contract".getBytes(StandardCharsets.UTF_8), true);
        EntryReader reader = ReaderFactory.create(signature, null, false);
        assertInstanceOf(CmsSignatureData.class, reader);
        assertEquals(1, reader.getCount());
        assertEquals("Signer", reader.getCertificate(0).getSubject().getCommonName());

        ResVerifySignature res = verify(signature);
        assertEquals(0, res.getStatusCode());
        assertTrue(res.getDocumentSigCheckResult()[0].isValid());
        assertTrue(res.getDocumentSigCheckResult()[0].getSignerCertCheckResults()[0].getVerificationReport().contains(">valid<"));

        byte[] tampered = cms("contract".getBytes(StandardCharsets.UTF_8), true);
        // ISO-8859-1 maps every byte to one char, so the string index of the first "contract" is
        // its byte offset in the encoding. Changing that byte to C alters the signed content while
        // the ASN.1 structure stays intact.
        int at = new String(tampered, StandardCharsets.ISO_8859_1).indexOf("contract");
        tampered[at] = 'C';
        assertFalse(verify(tampered).getDocumentSigCheckResult()[0].isValid());

        // Bytes that are not ASN.1 still produce a result entry; it is invalid and lists no signer
        // certificate results.
        ResVerifySignature unreadable = verify("no signature".getBytes(StandardCharsets.UTF_8));
        assertFalse(unreadable.getDocumentSigCheckResult()[0].isValid());
        assertEquals(0, unreadable.getDocumentSigCheckResult()[0].getSignerCertCheckResults().length);
    }

    @Test
    void pdfSignatureCoversItsByteRange() throws Exception {
        int hexLength = 8192;
        String head = "%PDF-1.4\n1 0 obj << /Type /Sig /ByteRange [0 AAAA BBBB CCCC] /Contents ";
        String tail = " >> endobj\n%%EOF\n";
        // Each placeholder has four characters and is replaced by a four-digit number, so every
        // length read here is that of the unchanged head. The second range starts after the hex
        // and its two angle brackets. For a 72-character head, for example, the ranges start at 0
        // and 8266. Every number must stay below 10000 to fit.
        head = head.replace("AAAA", String.format("%04d", head.length()))
                .replace("BBBB", String.format("%04d", head.length() + hexLength + 2))
                .replace("CCCC", String.format("%04d", tail.length()));
        // The signed bytes are head plus tail, exactly what the two ranges cover. The CMS hex is
        // padded with zeros to fill the fixed 8192-character slot.
        String hex = HexFormat.of().formatHex(cms((head + tail).getBytes(StandardCharsets.ISO_8859_1), false));
        String pdf = head + "<" + hex + "0".repeat(hexLength - hex.length()) + ">" + tail;

        EntryReader reader = ReaderFactory.create(pdf.getBytes(StandardCharsets.ISO_8859_1), null, false);
        assertInstanceOf(PdfSignatureData.class, reader);
        assertTrue(reader.verifyWithData(0, null, null, false, null));

        // "endobj" occurs only in the tail, and hex text cannot contain it, so this changes bytes
        // inside the second range while every offset stays valid.
        byte[] changed = pdf.replace("endobj", "endobk").getBytes(StandardCharsets.ISO_8859_1);
        assertFalse(ReaderFactory.create(changed, null, false).verifyWithData(0, null, null, false, null));
    }
}
