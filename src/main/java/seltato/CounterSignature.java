/*
 * Parses a CMS SignerInfo sequence into its signer identifier, digest and signature algorithms and
 * signed attributes, and renders them as indented text. The constructor walks the sequence with a
 * running index, so whether the optional signed attributes are present decides where the signature
 * algorithm is read. toIndentString only reads the fields the constructor set: either issuer and
 * serial number together, or the subject key identifier.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A CMS SignerInfo (RFC 5652 5.3): SEQUENCE { version, sid, digestAlgorithm, signedAttrs [0] IMPLICIT OPTIONAL,
 * signatureAlgorithm, signature OCTET STRING, unsignedAttrs [1] IMPLICIT OPTIONAL }.
 */
public class CounterSignature {

    private final boolean counterSignature;
    private DistinguishedName issuer;
    private BigInteger serialNumber;
    private byte[] subjectKeyIdentifier;
    private final AlgorithmIdentifier digestAlgorithm;
    private final AlgorithmIdentifier signatureAlgorithm;
    private final List<Attribute> signedAttributes = new ArrayList<>();

    /**
     * @param signerInfo the SignerInfo
     * @param counterSignature whether it signs another signature (RFC 5652 11.4) rather than content
     */
    public CounterSignature(AsnSequence signerInfo, boolean counterSignature) throws ParseException {
        this.counterSignature = counterSignature;
        try {
            // Index 0 holds the version, which is skipped and not read.
            int i = 1;
            Asn1Object sid = signerInfo.get(i++);
            // A sequence is the issuerAndSerialNumber form of the signer identifier; anything else
            // is read as the tagged subjectKeyIdentifier form.
            if (sid instanceof AsnSequence) {
                issuer = new DistinguishedName((AsnSequence) ((AsnSequence) sid).get(0));
                serialNumber = ((Asn1Integer) ((AsnSequence) sid).get(1)).getValue();
            } else {
                subjectKeyIdentifier = ((Asn1OctetString) ((Asn1TaggedObject) sid).getObject(4)).getValue();
            }
            digestAlgorithm = new AlgorithmIdentifier((AsnSequence) signerInfo.get(i++));
            // The signed attributes count only when the element after the digest algorithm is
            // tagged; i then moves past them. For example, with attributes the signature algorithm
            // is read at index 4, without them at index 3.
            if (signerInfo.get(i) instanceof Asn1TaggedObject) {
                AsnSequence attributes = (AsnSequence) ((Asn1TaggedObject) signerInfo.get(i++)).getObject(17);
                for (int j = 0; j < attributes.size(); j++) {
                    signedAttributes.add(Attribute.parse((AsnSequence) attributes.get(j), j));
                }
            }
            signatureAlgorithm = new AlgorithmIdentifier((AsnSequence) signerInfo.get(i));
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid SignerInfo: " + e, 0);
        }
    }

    public String toIndentString(String ind, boolean newLine) throws ParseException {
        String more = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine) {
            sb.append(ind);
        }
        sb.append(counterSignature ? "counter signature {\n" : "signer {\n");
        // A non-null issuer means the constructor also set serialNumber, which is printed in
        // hexadecimal.
        if (issuer != null) {
            sb.append(more).append("issuer = ").append(issuer.toIndentString(more, false)).append('\n');
            sb.append(more).append("serialNumber = ").append(serialNumber.toString(16)).append('\n');
        } else {
            sb.append(more).append("subjectKeyIdentifier = ").append(HexEncoder.encode(subjectKeyIdentifier)).append('\n');
        }
        sb.append(more).append("digestAlgorithm = ").append(digestAlgorithm.toIndentString(more, false)).append('\n');
        sb.append(more).append("signatureAlgorithm = ").append(signatureAlgorithm.toIndentString(more, false)).append('\n');
        // Attributes are printed in the order they were parsed, each starting a new line at the
        // deeper indent.
        for (Attribute attribute : signedAttributes) {
            sb.append(attribute.toIndentString(more, true)).append('\n');
        }
        return sb.append(ind).append('}').toString();
    }
}
