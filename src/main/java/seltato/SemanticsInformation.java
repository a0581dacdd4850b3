package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * CertExtension Semantics Information.
 */
public class SemanticsInformation extends CertExtension {

	private String surname;
	private String givenName;
	private String commonName;
	private String registrationNumber;
	private String personalIdentifier;
	private String[] nameList;
	private byte[][] hashValues;
	/**
	 * Only the parsing constructor fills this list. For a built instance it stays empty and
	 * toIndentString shows empty braces.
	 */
	private List<GeneralName> entries = new ArrayList<GeneralName>();

	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public SemanticsInformation(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		LinkedList<String> nameList = new LinkedList<String>();
		LinkedList<byte[]> hashValues = new LinkedList<byte[]>();
		AsnSequence sequence = (AsnSequence) value;
		// Each element must be a tagged GeneralName. Single values come from the GeneralName
		// accessors, e.g. title into commonName, email into registrationNumber and msPrincipalName
		// into personalIdentifier. A later entry overwrites an earlier one.
		for (int i = 0; i < sequence.size(); i++) {
			GeneralName gn = new GeneralName((Asn1TaggedObject) sequence.get(i));
			entries.add(gn);
			String s = gn.getSurname();
			if (null != s) surname = s;
			s = gn.getGivenName();
			if (null != s) givenName = s;
			s = gn.getTitle();
			if (null != s) commonName = s;
			s = gn.getEmail();
			if (null != s) registrationNumber = s;
			s = gn.getMsPrincipalName();
			if (null != s) personalIdentifier = s;
			s = gn.getDnsName();
			// DNS names and IP addresses collect in input order into nameList and hashValues.
			if (null != s) nameList.add(s);
			byte[] b = gn.getIpAddress();
			if (null != b) hashValues.add(b);
		}
		// With no matching entries these become empty arrays, not null.
		this.nameList = nameList.toArray(new String[0]);
		this.hashValues = hashValues.toArray(new byte[0][]);
	}

	/**
	 * Create the extension from its single values.
	 * @param nameList names stored as tagged [2] entries; may be null
	 * @param hashValues values stored as tagged [7] entries; may be null
	 * @param registrationNumber value stored as tagged [1] entry; may be null
	 * @param personalIdentifier value stored as tagged [0] other name; may be null
	 */
	public SemanticsInformation(String[] nameList, byte[][] hashValues, String registrationNumber, String personalIdentifier) {
		// Builds the entries in a fixed order: names [2], hash values [7], registrationNumber [1],
		// then the [0] other name. Null arrays are kept as null, so the getters can return null.
		// surname and givenName stay null.
		this.oid = Asn1ObjectId.valueOf(Asn1ObjectId.SEMANTICS_INFORMATION);
		this.critical = false;
		this.nameList = nameList;
		this.hashValues = hashValues;
		this.registrationNumber = registrationNumber;
		this.personalIdentifier = personalIdentifier;
		AsnSequence sequence = new AsnSequence(true);
		value = sequence;
		if (null != nameList) {
			for (String n : nameList) {
				// Stores the UTF-8 bytes as an IA5String with universal tag 0x16. Each array
				// element becomes its own entry.
				sequence.add(new Asn1TaggedObject(new IA5String(n.getBytes(StandardCharsets.UTF_8), (byte) 0x16), 2, true));
			}
		}
		if (null != hashValues) {
			for (byte[] h : hashValues) {
				sequence.add(new Asn1TaggedObject(new Asn1OctetString(h), 7, true));
			}
		}
		if (null != registrationNumber) {
			sequence.add(new Asn1TaggedObject(new IA5String(registrationNumber.getBytes(StandardCharsets.UTF_8), (byte) 0x16), 1, true));
		}
		if (null != personalIdentifier) {
			AsnSequence otherName = new AsnSequence(true);
			otherName.add(Asn1ObjectId.valueOf(Asn1ObjectId.MS_PRINCIPAL_NAME));
			// The other name is a SEQUENCE of its OID followed by the value tagged [0].
			otherName.add(new Asn1TaggedObject(new AsnUtf8String(personalIdentifier), 0, false));
			sequence.add(new Asn1TaggedObject(otherName, 0, true));
		}
	}

	public String getSurname() {
		return surname;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getRegistrationNumber() {
		return registrationNumber;
	}

	public String getPersonalIdentifier() {
		return personalIdentifier;
	}

	public String[] getNameList() {
		return nameList;
	}

	public byte[][] getHashValues() {
		return hashValues;
	}

	public List<GeneralName> getEntries() {
		return entries;
	}

	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) throws ParseException {
		StringBuilder b = new StringBuilder();
		String subIndent = currentIndent + "    ";
		if (indentFirst)
			b.append(currentIndent);
		b.append("{\n");
		for (GeneralName entry : entries) {
			b.append(entry.toIndentString(subIndent, true) + '\n');
		}
		b.append(currentIndent + "}");
		return b.toString();
	}
}
