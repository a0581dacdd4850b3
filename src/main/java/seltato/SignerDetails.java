/*
 * Decodes a certificate extension value into four optional signer fields in the constructor and
 * keeps the raw oid, criticality and value; the getters return the fields and toIndentString
 * renders them on one line.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;

/**
 * The signer details extension of a certificate: a SEQUENCE of explicitly tagged fields, [0] the
 * date of birth (GeneralizedTime), [1] the place of birth, [2] the id number and [3] the document
 * number (character strings). Each field may be missing.
 */
public class SignerDetails extends CertExtension {

	private Date dateOfBirth;
	private String placeOfBirth;
	private String idNumber;
	private String documentNumber;

	public SignerDetails(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		// A value other than a SEQUENCE throws ParseException, so no instance is created.
		if (!(value instanceof AsnSequence))
			throw new ParseException("Signer details are not a SEQUENCE", 0);
		for (Asn1Object element : (AsnSequence) value) {
			// Untagged elements and tag numbers above 3 are skipped; if a tag repeats, the later
			// element overwrites the earlier field.
			if (!(element instanceof Asn1TaggedObject))
				continue;
			Asn1TaggedObject tagged = (Asn1TaggedObject) element;
			Asn1Object field = tagged.getObject();
			switch (tagged.getTagNo()) {
			case 0:
				// A [0] field that is not a GeneralizedTime sets the date to null rather than
				// failing the parse.
				dateOfBirth = field instanceof ASNGeneralizedTime ? ((ASNGeneralizedTime) field).getDate() : null;
				break;
			case 1:
				placeOfBirth = text(field);
				break;
			case 2:
				idNumber = text(field);
				break;
			case 3:
				documentNumber = text(field);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decodes the field's content octets as UTF-8 whatever the string type; an IOException while
	 * reading them becomes a ParseException at offset 0.
	 */
	private static String text(Asn1Object field) throws ParseException {
		try {
			return new String(field.getContent(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	public Date getDateOfBirth() { return dateOfBirth; }
	public String getPlaceOfBirth() { return placeOfBirth; }
	public String getIdNumber() { return idNumber; }
	public String getDocumentNumber() { return documentNumber; }

	@Override
	public String toIndentString(String indent, boolean indentFirst) {
		StringBuilder buffer = new StringBuilder();
		if (indentFirst)
			buffer.append(indent);
		// Missing fields print as "null".
		buffer.append("date of birth: ").append(dateOfBirth).append(", place of birth: ").append(placeOfBirth)
				.append(", id number: ").append(idNumber).append(", document number: ").append(documentNumber);
		return buffer.toString();
	}
}
