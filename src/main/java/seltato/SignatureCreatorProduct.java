package seltato;

import java.text.ParseException;

/**
 * Attribute SigCreatorProduct: a SEQUENCE of two SEQUENCEs, each holding an
 * OBJECT IDENTIFIER (product name or product version) and its string value.
 */
public class SignatureCreatorProduct extends Attribute {

	private String productName;
	private String productVersion;

	/**
	 * Create a SignatureCreatorProduct Object from the product name and version
	 * string.
	 * 
	 * @param productName the product name
	 * @param productVersion the product version
	 */
	public SignatureCreatorProduct(String productName, String productVersion) {
		// Builds the values in a fixed order, name first and version second. Each is a SEQUENCE of
		// its OID and a UTF8String.
		super(Asn1ObjectId.valueOf(Asn1ObjectId.SIG_CREATOR_PRODUCT));
		this.productName = productName;
		this.productVersion = productVersion;
		AsnSequence values = getValues();
		AsnSequence v = new AsnSequence(true);
		v.add(Asn1ObjectId.valueOf(Asn1ObjectId.PRODUCT_NAME));
		v.add(new AsnUtf8String(productName));
		values.add(v);
		v = new AsnSequence(true);
		v.add(Asn1ObjectId.valueOf(Asn1ObjectId.PRODUCT_VERSION));
		v.add(new AsnUtf8String(productVersion));
		values.add(v);
	}

	/**
	 * Create a SignatureCreatorProduct Object from the parsed ASN.1 content.
	 * 
	 * @param valueSequence the ASN.1 sequence which contains the parsed
	 *                      attribute; this attribute has exactly 2 attributes of
	 *                      OID {@link Asn1ObjectId#PRODUCT_NAME} and
	 *                      {@link Asn1ObjectId#PRODUCT_VERSION}
	 * @throws ParseException on ASN.1 syntax errors
	 */
	public SignatureCreatorProduct(AsnSequence valueSequence) throws ParseException {
		super(Asn1ObjectId.valueOf(Asn1ObjectId.SIG_CREATOR_PRODUCT), valueSequence);
		// Exactly two entries are required, in either order. Two entries with the same OID also
		// pass, leaving the other field null.
		if (valueSequence.size() != 2)
			throw new ParseException("SigCreatorProduct size " + valueSequence.size(), 0);
		for (int i = 0; i < valueSequence.size(); i++) {
			AsnSequence attrValue = (AsnSequence) valueSequence.get(i);
			// Each entry must be a SEQUENCE of exactly an OID and its value.
			if (attrValue.size() != 2)
				throw new ParseException("SigCreatorProduct attribute " + i + " size " + attrValue.size(), 0);
			Asn1ObjectId attrId = (Asn1ObjectId) attrValue.get(0);
			// The value is taken through toString, whatever string type it has.
			String value = attrValue.get(1).toString();
			if (attrId.matches(Asn1ObjectId.PRODUCT_NAME))
				productName = value;
			else if (attrId.matches(Asn1ObjectId.PRODUCT_VERSION))
				productVersion = value;
			else
				throw new ParseException("SigCreatorProduct attribute " + i + " OID " + attrId, 0);
		}
	}

	public String getProductName() {
		return productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * Provide a human readable presentation of the parsed SignatureCreatorProduct
	 * or an instance created from product name and version.
	 */
	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) {
		String subIndent = currentIndent + "    ";
		StringBuilder b = new StringBuilder();
		if (indentFirst)
			b.append(currentIndent);
		b.append("{\n");
		// The attribute type is printed first, on its own line.
		b.append(getType().toIndentString(subIndent, true) + '\n');
		b.append(subIndent + Asn1ObjectId.valueOf(Asn1ObjectId.PRODUCT_NAME) + " = " + productName + '\n');
		b.append(subIndent + Asn1ObjectId.valueOf(Asn1ObjectId.PRODUCT_VERSION) + " = " + productVersion + '\n');
		b.append(currentIndent + "}");
		return b.toString();
	}
}
