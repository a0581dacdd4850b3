/*
 * Checks that AlgorithmCatalog accepts a signed catalog only when the signature verifies and the
 * SHA-256 fingerprint of the signer's certificate is listed in algorithm-catalog-signers.txt at
 * the test classpath root. An accepted catalog must move RIPEMD-160's end-of-life date. The test
 * runs three cases in order: an intact but unlisted token, a damaged one, and a listed signature
 * that carries the XML. The finally block deletes the file and restores the previous date, so
 * later tests see the old state.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A signed algorithm catalog changes no end-of-life date unless its signature holds and its signer is authorized.
 */
class AlgorithmCatalogTest {

    @Test
    void loadsOnlyAnIntactCatalogOfAnAuthorizedSigner() throws Exception {
        PkiTestKeys signer = new PkiTestKeys("CN=Catalog Signer", "KU=digitalSignature");
        byte[] signed = TimestampGenerator.generate("<AlgorithmCatalog/>".getBytes(StandardCharsets.UTF_8), new Sha256Digest(),
                signer.pkcs12, PkiTestKeys.PASSWORD, null).getTimestampToken();

        // The signer file is only written further down, so this intact token's signer is not yet
        // listed and must be refused as unauthorized.
        ParseException refused = assertThrows(ParseException.class, () -> new AlgorithmCatalog(signed));
        assertTrue(refused.getMessage().contains("not signed by an authorized"), refused.getMessage());

        byte[] damaged = signed.clone();
        // Flipping the lowest bit of the last byte breaks the signed bytes. The signer is still
        // unlisted, yet the message must name the damage, not the missing authorization.
        damaged[damaged.length - 1] ^= 1;
        ParseException broken = assertThrows(ParseException.class, () -> new AlgorithmCatalog(damaged));
        assertTrue(broken.getMessage().contains("damaged"), broken.getMessage());

        // an authorized signer's catalog, its XML inside the signature, sets the algorithms' end-of-life dates
        byte[] xml = ("<AlgorithmCatalog><Syntaxversion>1</Syntaxversion><CatalogDate>2026-01-01</CatalogDate><Algorithmlist>"
                + "<Algorithm><Name>RIPEMD-160</Name><ValidUntil>2031-12-31</ValidUntil></Algorithm></Algorithmlist></AlgorithmCatalog>")
                .getBytes(StandardCharsets.UTF_8);
        SignablePage page = new SignablePage();
        page.setData(xml);
        new SecSigner(signer.privateKey, new java.security.cert.X509Certificate[] { signer.certificate }).sign(new SignablePage[] { page },
                null, null, null, null, true);
        // Takes the SignedData from the ContentInfo's explicit [0] and adds an explicit [0] OCTET
        // STRING to its encapsulated content info (index 2). The signature then carries the
        // catalog XML that the catalog reads.
        AsnSequence signedData = (AsnSequence) ((Asn1TaggedObject) ((AsnSequence) Asn1Parser.parse(page.getSignature())).get(1)).getObject();
        ((AsnSequence) signedData.get(2)).add(new Asn1TaggedObject(new Asn1OctetString(xml), 0, false));
        Path signers = Path.of(AlgorithmCatalogTest.class.getResource("/").toURI()).resolve("algorithm-catalog-signers.txt");
        // The file's content is the hex SHA-256 of the signer's DER certificate, the form the
        // catalog compares against.
        Files.writeString(signers, HexEncoder.encode(MessageDigest.getInstance("SHA-256").digest(signer.certificate.getEncoded())));
        // The date is saved so the finally block can undo the global policy change even if the
        // assertion fails.
        Date before = Ripemd160Policy.getValidUntil();
        try {
            new AlgorithmCatalog(signedData.getEncoded());
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2031-12-31"), Ripemd160Policy.getValidUntil());
        } finally {
            Files.delete(signers);
            Ripemd160Policy.setValidUntil(before);
        }
    }
}
