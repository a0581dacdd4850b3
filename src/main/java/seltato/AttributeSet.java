package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A set of attributes.
 * 
 * 
 * <pre>
 *    SignerInfo ::= SEQUENCE {
 *      version CMSVersion,
 *      sid SignerIdentifier,
 *      digestAlgorithm DigestAlgorithmIdentifier,
 *      signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 *      signatureAlgorithm SignatureAlgorithmIdentifier,
 *      signature SignatureValue,
 *      unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * 
 *    SignedAttributes ::= SET SIZE (1..MAX) OF Attribute
 *    
 * </pre>
 * 
 */
public class AttributeSet extends Asn1Object implements Asn1Encodable {

    private AsnSequence attributes;

    /**
     * Create the attribute set.
     */
    public AttributeSet() {
        attributes = new AsnSequence(false);
    }

    /**
     * Create the attribute set from its ASN.1 encoding.
     * 
     * @param encoded
     *            the encoded ASN.1 data
     * @throws ParseException
     */
    public AttributeSet(final AsnSequence encoded) throws ParseException {
        attributes = encoded;
        for (int i = 0; i < encoded.size(); i++) {
            Asn1Object tmp = encoded.get(i);
            if (!(tmp instanceof Attribute))
                attributes.set(Attribute.parse((AsnSequence) tmp, i), i);
        }
    }

    /**
     * Add an attribute.
     * 
     * @param attribute
     *            the given attribute
     */
    public void addAttribute(Attribute attribute) {
        this.attributes.add(attribute);
    }

    /**
     * Return the given attribute.
     * 
     * @param index
     *            the index
     * @return the attribute
     */
    public Attribute getAttribute(int index) {
        return (Attribute) attributes.get(index);
    }

    public int size() {
        return attributes.size();
    }

    @Override
    public byte[] getEncoded() {
        return attributes.getEncoded();
    }

    public void encodeSet(OutputStream out, final boolean useDefiniteLength) throws IOException {
        attributes.writeTo(out, useDefiniteLength);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        attributes.encode(out);
    }

    @Override
    public long getLength() {
        return attributes.getLength();
    }

    @Override
    public long getEncodedLength() {
        return attributes.getEncodedLength();
    }

    @Override
    public String toIndentString(final String ind, boolean newLine) throws ParseException {
        return attributes.toIndentString(ind, newLine);
    }
}
