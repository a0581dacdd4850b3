package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A CMS attribute. This class also takes care of the parsing of the attributes.
 * 
 */
public class Attribute extends Asn1Object implements Asn1Encodable {

    // The attribute type is an object id.
    private Asn1ObjectId type;

    // The attribute values (a set of any!)
    private AsnSequence values;

    // Internally, the attribute is an asn.1 sequence.
    private AsnSequence encoded;

    /**
     * Create the attribute from its type and values.
     * 
     * @param type
     *            the object id for the given attribute
     * @param values
     *            the set of values
     */
    public Attribute(Asn1ObjectId type, final AsnSequence values) {
        this.type = type;
        this.values = values;
        encoded = new AsnSequence(true);
        encoded.add(this.type);
        encoded.add(this.values);
    }

    /**
     * Create the attribute from its type and without any values.
     * 
     * @param type
     *            the object id for the given attribute
     */
    protected Attribute(Asn1ObjectId type) {
        this(type, new AsnSequence(false));
    }

    /**
     * Create the attribute from its ASN.1 encoding. Note that unknown types will be returned as an {@link Attribute}, but known types will result in the
     * respective derivations. For example, a content type attribute will result in a returned {@link ContentTypeAttribute}.
     * 
     * @param attributeSequence
     *            the received ASN.1 sequence
     * @param q
     *            the index within the sequence of attributes this attribute presumably has
     * @return the parsed attribute
     * @throws ParseException
     * 
     */
    public static Attribute parse(AsnSequence attributeSequence, int q) throws ParseException {
        Asn1ObjectId type = (Asn1ObjectId) attributeSequence.get(0);
        AsnSequence values = (AsnSequence) attributeSequence.get(1);
        if (type.matches(Asn1ObjectId.SIGNING_CERTIFICATE)) {
            return new SigningCertificateAttribute(values, false);
        }
        if (type.matches(Asn1ObjectId.SIGNING_CERTIFICATE_V2)) {
            return new SigningCertificateAttribute(values, true);
        }
        if (type.matches(Asn1ObjectId.SIGNER_ATTRIBUTES)) {
            return new SignerAttributesAttribute(values);
        }
        if (type.matches(Asn1ObjectId.CONTENT_TYPE)) {
            return new ContentTypeAttribute(values);
        }
        if (type.matches(Asn1ObjectId.COUNTER_SIGNATURE)) {
            return new CounterSignatureAttribute(values);
        }
        if (type.matches(Asn1ObjectId.SIGNER_LOCATION)) {
            return new SignerLocationAttribute(values);
        }
        if (type.matches(Asn1ObjectId.COMMITMENT_TYPE_INDICATION)) {
            return new CommitmentTypeIndication(values);
        }
        if (type.matches(Asn1ObjectId.CONTENT_HINTS)) {
            return new ContentHintsAttribute(values);
        }
        if (type.matches(Asn1ObjectId.CONTENT_TIME_STAMP)) {
            return new ContentTimestampAttribute(values);
        }
        if (type.matches(Asn1ObjectId.SIGNATURE_POLICY_IDENTIFIER)) {
            return new SignaturePolicyAttribute(values);
        }
        if (type.matches(Asn1ObjectId.MESSAGE_DIGEST)) {
            return new MessageDigestAttribute(values, q);
        }
        if (type.matches(Asn1ObjectId.SIGNING_TIME_EXTENDED)) {
            return new SigningTimeAttribute(values, true);
        }
        if (type.matches(Asn1ObjectId.SIGNING_TIME)) {
            return new SigningTimeAttribute(values, false);
        }
        if (type.matches(Asn1ObjectId.ATTRIBUTE_CERTIFICATE)) {
            for (int i = 0; i < values.size(); i++) {
                Asn1Object o = values.get(i);
                AttributeCertificate ac;
                if (o instanceof AsnSequence)
                    ac = new AttributeCertificate((AsnSequence) o);
                else
                    ac = (AttributeCertificate) o;
                values.set(ac, i);
            }
            return new Attribute(type, values);
        }
        if (type.matches(Asn1ObjectId.SIGNATURE_CREATOR)) {
            return new SignatureCreatorProduct(values);
        }
        if (type.matches(Asn1ObjectId.SIGNATURE_TIME_STAMP)) {
            return new SignatureTimestampAttribute(values);
        }
        if (type.matches(Asn1ObjectId.CONTENT_IDENTIFIER)) {
            return new ContentIdentifierAttribute(values);
        }
        return new Attribute(type, values);
    }

    /**
     * Return the object id of the attribute type.
     * 
     * @return the object id to be used for this attribute
     */
    public Asn1ObjectId getType() {
        return type;
    }

    protected AsnSequence getValues() {
        return values;
    }

    /**
     * Return, per value, the encoding of the attribute type followed by the encoding of that value.
     * 
     * @return the value bytes
     */
    public byte[][] getValueBytes() {
        byte[][] result = new byte[values.size()][];
        byte[] type_bytes = type.getDistinguishedEncoding();
        for (int i = 0; i < values.size(); i++) {
            byte[] value_bytes = values.get(i).getDistinguishedEncoding();
            result[i] = new byte[type_bytes.length + value_bytes.length];
            System.arraycopy(type_bytes, 0, result[i], 0, type_bytes.length);
            System.arraycopy(value_bytes, 0, result[i], type_bytes.length, value_bytes.length);
        }
        return result;
    }

    /**
     * Return the encoded attribute.
     * 
     * @return the value bytes
     */
    @Override
    public byte[] getEncoded() {
        return encoded.getEncoded();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        encoded.encode(out);
    }

    @Override
    public long getLength() {
        return encoded.getLength();
    }

    @Override
    public long getEncodedLength() {
        return encoded.getEncodedLength();
    }

    @Override
    public String toIndentString(final String ind, final boolean newLine) throws ParseException {
        final String ind_plus = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine)
            sb.append(ind);
        sb.append("{\n");
        sb.append(getType().toIndentString(ind_plus, true) + '\n');
        sb.append(ind_plus + "attribute content =\n");
        sb.append(values.toIndentString(ind_plus, true) + '\n');
        sb.append(ind);
        sb.append("}");
        return sb.toString();
    }
}
