/*
 * Models a key registration request: two required octet strings, a public key and a signed public
 * key, follow the parent request's fields, and up to thirteen optional UTF8 name and contact
 * fields travel under tags 50000 to 50012. parse reads and type-checks the required pair at the
 * index the parent returns. handleTagged stores each optional tag in its field and passes other
 * tags to the parent, while encode and encodeOptional write the same data back, the optional
 * values only when non-null. The getters return the decoded values.
 */
package seltato;

import java.text.ParseException;

public class KeyRegistrationInfo extends AbstractSecSignIdRequest {

	private byte[] publicKey;
	private byte[] signedPublicKey;
	/**
	 * All thirteen optional text fields start null; null means absent, so encodeOptional skips
	 * them and they stay null when their tag is missing from the input.
	 */
	private String title;
	private String firstName;
	private String lastName;
	private String company;
	private String department;
	private String city;
	private String region;
	private String country;
	private String email;
	private String phone;
	private String fax;
	private String middleName;
	private String commonName;

	

	/**
	 * Delegates with client version 52 and version 1.
	 */
	public KeyRegistrationInfo() {
        this(52, 1);
	}

	public KeyRegistrationInfo(int clientVersion, int version) {
        super(clientVersion, version);
	}

	@Override
	public int parse(AsnSequence asnSequence) throws ParseException {
		int index = super.parse(asnSequence);

		// The catch wraps every failure, including the type-mismatch ParseExceptions thrown
		// inside, so callers always see the "Could not decode required parameter: " prefix.
		try {
            final Asn1Object publicKeyObject = asnSequence.get(index++);
            if (publicKeyObject instanceof Asn1OctetString) {
                this.publicKey = ((Asn1OctetString) publicKeyObject).getOctets();
            } else {
                throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
            }

            final Asn1Object signedPublicKeyObject = asnSequence.get(index++);
            if (signedPublicKeyObject instanceof Asn1OctetString) {
                this.signedPublicKey = ((Asn1OctetString) signedPublicKeyObject).getOctets();
            } else {
                throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
            }
		} catch (Exception e) {
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		// Returns the index past the two consumed octet strings.
		return index;
	}

    @Override
    public void handleTagged(Asn1TaggedObject tagged) throws ParseException {
        // 12 is the universal tag of UTF8String
        switch (tagged.getTagNumber()) {
            // Every case follows one pattern: unwrap the inner object as UTF8String, store its
            // text, or log and leave the field unchanged when it is null. A non-UTF8 inner object
            // fails the cast with ClassCastException, and a repeated tag overwrites the earlier
            // value.
            case 50000: {
                AsnUtf8String titleObject = (AsnUtf8String) tagged.getObject(12);
                if (titleObject != null) {
                    title = titleObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50001: {
                AsnUtf8String firstNameObject = (AsnUtf8String) tagged.getObject(12);
                if (firstNameObject != null) {
                    firstName = firstNameObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50002: {
                AsnUtf8String lastNameObject = (AsnUtf8String) tagged.getObject(12);
                if (lastNameObject != null) {
                    lastName = lastNameObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50003: {
                AsnUtf8String companyObject = (AsnUtf8String) tagged.getObject(12);
                if (companyObject != null) {
                    company = companyObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50004: {
                AsnUtf8String departmentObject = (AsnUtf8String) tagged.getObject(12);
                if (departmentObject != null) {
                    department = departmentObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50005:{
                AsnUtf8String cityObject = (AsnUtf8String) tagged.getObject(12);
                if (cityObject != null) {
                    city = cityObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50006: {
                AsnUtf8String regionObject = (AsnUtf8String) tagged.getObject(12);
                if (regionObject != null) {
                    region = regionObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50007: {
                AsnUtf8String countryObject = (AsnUtf8String) tagged.getObject(12);
                if (countryObject != null) {
                    country = countryObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50008: {
                AsnUtf8String emailObject = (AsnUtf8String) tagged.getObject(12);
                if (emailObject != null) {
                    email = emailObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50009: {
                AsnUtf8String phoneObject = (AsnUtf8String) tagged.getObject(12);
                if (phoneObject != null) {
                    phone = phoneObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50010: {
                AsnUtf8String faxObject = (AsnUtf8String) tagged.getObject(12);
                if (faxObject != null) {
                    fax = faxObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50011: {
                AsnUtf8String middleNameObject = (AsnUtf8String) tagged.getObject(12);
                if (middleNameObject != null) {
                    middleName = middleNameObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            case 50012: {
                AsnUtf8String commonNameObject = (AsnUtf8String) tagged.getObject(12);
                if (commonNameObject != null) {
                    commonName = commonNameObject.toString();
                } else {
                    Log.log("Parameter is null.");
                }
                break;
            }
            // Tags outside 50000 to 50012 go to the parent, which may handle its own optional
            // fields.
            default:
                super.handleTagged(tagged);
        }
    }

	@Override
	public void encode(AsnSequence asnSequence) throws ParseException {
		super.encode(asnSequence);
		// Same order parse reads: public key, then signed public key.
		asnSequence.add(new Asn1OctetString(this.publicKey));
        asnSequence.add(new Asn1OctetString(this.signedPublicKey));
	}

    @Override
    public void encodeOptional(AsnSequence asnSequence) {
        // The parent's optional elements are written before this class's tagged fields.
        super.encodeOptional(asnSequence);
        // The tags are written in ascending order from 50000 to 50012.
        if (title != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(title), 50000, true);
            asnSequence.add(tagged);
        }
        if (firstName != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(firstName), 50001, true);
            asnSequence.add(tagged);
        }
        if (lastName != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(lastName), 50002, true);
            asnSequence.add(tagged);
        }
        if (company != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(company), 50003, true);
            asnSequence.add(tagged);
        }
        if (department != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(department), 50004, true);
            asnSequence.add(tagged);
        }
        if (city != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(city), 50005, true);
            asnSequence.add(tagged);
        }
        if (region != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(region), 50006, true);
            asnSequence.add(tagged);
        }
        if (country != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(country), 50007, true);
            asnSequence.add(tagged);
        }
        if (email != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(email), 50008, true);
            asnSequence.add(tagged);
        }
        if (phone != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(phone), 50009, true);
            asnSequence.add(tagged);
        }
        if (fax != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(fax), 50010, true);
            asnSequence.add(tagged);
        }
        // middleName and commonName are written in the same tagged form as the fields above, under
        // the last two numbers of the range.
        if (middleName != null) {
            asnSequence.add(new Asn1TaggedObject(new AsnUtf8String(middleName), 50011, true));
        }
        if (commonName != null) {
            asnSequence.add(new Asn1TaggedObject(new AsnUtf8String(commonName), 50012, true));
        }
    }

	public byte[] getPublicKey() {
		return this.publicKey;
	}

	public byte[] getSignedPublicKey() {
		return this.signedPublicKey;
	}

	public String getMiddleName() {
		return this.middleName;
	}

	/** The common name the app asks for in the certificate. */
	public String getCommonName() {
		return this.commonName;
	}

	public String getTitle() {
		return (title);
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getCompany() {
		return (company);
	}

	public String getDepartment() {
		return department;
	}

	public String getCity() {
		return this.city;
	}

	public String getRegion() {
		return (region);
	}

	public String getCountry() {
		return country;
	}

	public String getEmail() {
		return this.email;
	}

	public String getPhone() {
		return (phone);
	}

	public String getFax() {
		return fax;
	}
}
