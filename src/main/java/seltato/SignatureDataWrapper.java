/*
 * Reads XML signature documents through the same interface as CMS signature data. The constructor
 * parses the bytes into a DOM once, collects all ds:Signature elements and registers Id attributes
 * so that references resolve. Each per-entry accessor takes the idx-th signature element and reads
 * its descendants (certificate, digest, value, signing time) by namespace and local name. The
 * check picks a time, tests the certificate's validity period at it, then runs XMLDSig core
 * validation with the certificate's public key.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads XML signature data (XMLDSig, XAdES): each ds:Signature element is one entry, its signer the certificate in
 * its ds:X509Certificate, its signing time the XAdES SigningTime. The JDK's XML signature provider checks it.
 */
public class SignatureDataWrapper extends CmsSignatureData {

    /**
     * The XMLDSig namespace URI; every lookup uses it except SigningTime, which matches any
     * namespace.
     */
    private static final String DSIG = XMLSignature.XMLNS;

    private final Document document;
    private final NodeList signatures;

    /** The XAdES format is read from the signature itself. */
    public SignatureDataWrapper(ParsedSignature signature, String xadesFormat) throws ParseException {
        this(signature.toXml().getBytes(StandardCharsets.UTF_8));
    }

    public SignatureDataWrapper(byte[] data) throws ParseException {
        super(data, null);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the nodes carry no namespace URI and every
            // getElementsByTagNameNS lookup below would find nothing.
            factory.setNamespaceAware(true);
            // Any input with a DOCTYPE declaration fails to parse and ends in the ParseException
            // below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new ParseException("No XML signature data: " + e.getMessage(), 0);
        }
        // Document order, nested signatures included, so idx counts every ds:Signature in the
        // whole document.
        signatures = document.getElementsByTagNameNS(DSIG, "Signature");
        // the Id attributes that the references name
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.hasAttribute("Id")) {
                element.setIdAttribute("Id", true);
            }
        }
    }

    @Override
    public int getCount() {
        return signatures.getLength();
    }

    @Override
    protected SignedData signedData(int idx) throws ParseException {
        checkIndex(idx);
        // This entry type has no SignedData, so any caller needing one gets this exception after
        // the index check.
        throw new ParseException("An XML signature holds no CMS SignedData", 0);
    }

    private Element signature(int idx) throws ParseException {
        checkIndex(idx);
        return (Element) signatures.item(idx);
    }

    private String text(int idx, String namespace, String localName) throws ParseException {
        NodeList nodes = signature(idx).getElementsByTagNameNS(namespace, localName);
        // Only the first match in document order counts, trimmed; descendants of a nested
        // signature are searched as well.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    @Override
    protected byte[] content(int idx) throws ParseException {
        checkIndex(idx);
        return null;
    }

    @Override
    public CertificateParser getCertificate(int idx) throws ParseException {
        // The first ds:X509Certificate is taken as the signer; with none, the base class decides.
        String cert = text(idx, DSIG, "X509Certificate");
        if (cert == null) {
            return super.getCertificate(idx);
        }
        // The MIME decoder skips the line breaks that base64 text in XML often holds.
        return new CertificateParser(Base64.getMimeDecoder().decode(cert));
    }

    @Override
    public CertificateParser[] getCertificates(int idx) throws ParseException {
        NodeList certs = signature(idx).getElementsByTagNameNS(DSIG, "X509Certificate");
        List<CertificateParser> result = new ArrayList<>();
        for (int i = 0; i < certs.getLength(); i++) {
            result.add(new CertificateParser(Base64.getMimeDecoder().decode(certs.item(i).getTextContent().trim())));
        }
        return result.toArray(new CertificateParser[0]);
    }

    @Override
    public Date getDate(int idx) throws ParseException {
        // The wildcard namespace accepts SigningTime of any XAdES namespace; a value without a
        // zone offset makes OffsetDateTime.parse throw DateTimeParseException.
        NodeList times = signature(idx).getElementsByTagNameNS("*", "SigningTime");
        return times.getLength() == 0 ? null
                : Date.from(java.time.OffsetDateTime.parse(times.item(0).getTextContent().trim()).toInstant());
    }

    @Override
    public byte[] getSignature(int idx) throws IOException {
        try {
            // The ParseException of a bad index is rewrapped because this override may throw only
            // IOException.
            String value = text(idx, DSIG, "SignatureValue");
            return value == null ? null : Base64.getMimeDecoder().decode(value);
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getDigest(int idx) throws ParseException {
        // With several references, only the first DigestValue in document order is returned.
        String value = text(idx, DSIG, "DigestValue");
        if (value == null) {
            throw new ParseException("Signature entry " + idx + " holds no digest", 0);
        }
        return Base64.getMimeDecoder().decode(value);
    }

    /** Checks the references and the signature value with the key of the signer's certificate. */
    @Override
    protected boolean check(int idx, byte[] data, Date when, List<String> errors) throws ParseException {
        CertificateParser cert = getCertificate(idx);
        // Given time first, else the signing time, else now: with when null and no SigningTime the
        // certificate must be valid today.
        Date time = when != null ? when : getDate(idx) != null ? getDate(idx) : new Date();
        // Both bounds are inclusive: a time equal to notBefore or notAfter passes.
        if (time.before(cert.getNotBefore()) || time.after(cert.getNotAfter())) {
            errors.add("The certificate of " + cert.getSubject().toDisplayString() + " is not valid at " + time);
            return false;
        }
        Key key = cert.getCertificate().getPublicKey();
        // KeyInfo is ignored; the key always comes from the certificate chosen above, whatever the
        // signature's KeyInfo names.
        DOMValidateContext context = new DOMValidateContext(new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx) {
                return () -> key;
            }
        }, signature(idx));
        try {
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            // Core validation checks the SignatureValue and the digest of every reference.
            if (!signature.validate(context)) {
                errors.add("The XML signature of " + cert.getSubject().toDisplayString() + " does not match");
                return false;
            }
            return true;
        } catch (Exception e) {
            errors.add("Could not check the XML signature: " + e.getMessage());
            return false;
        }
    }
}
