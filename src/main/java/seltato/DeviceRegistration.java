/*
 * Models a device registration request with five required positional fields (device type, a nested
 * public-key info sequence, public key, signed public key and device id hash) and many optional
 * tagged fields. parse reads the positional fields in order after the parent's elements and
 * type-checks each one. handleTagged takes one tagged element, stores it in the field that matches
 * its tag number and passes any other tag to the parent. encode writes the positional fields in
 * parse order, and encodeOptional writes a tagged element only for fields that differ from their
 * unset or default state. The getters expose whatever was decoded or defaulted.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class DeviceRegistration extends AbstractSecSignIdRequest {

	private String clientName;
	/**
	 * Decoded from an ASN.1 ENUMERATED through intValue and written back as ENUMERATED, not
	 * INTEGER.
	 */
	private int deviceType;
	private String deviceDescription;
    private byte[] publicKey;
    private byte[] signedPublicKey;
    private byte[] deviceIdHash;
    private byte[] deviceToken;
    /**
     * Parsed from a nested sequence by PublicKeyInfo and turned back into one element by
     * toAsn1Object in encode.
     */
    private PublicKeyInfo userData;
    private String deviceLabel;
    private String registrationId;
    /**
     * Defaults to 1; encodeOptional writes tag 10002 only when this differs from 1, and a message
     * without that tag leaves 1 in place, so the default survives a round trip.
     */
    private long publicKeyType;
    private String deviceNote;
    /**
     * Starts as false; only a true value is put on the wire under tag 106.
     */
    private Boolean savedInTee;
    private String deviceModel;
    private String osVersion;
    private String createdByApp;
    private String emailAddress;
    /**
     * Left null until tag 121 arrives, so null means absent, while both true and false are written
     * once set.
     */
    private Boolean activateRestore;
    private String password;
    private String oneMobileDeviceTan;
    private byte[] attestationData;
    private byte[] attestationSignature;
    private String tcTokenUrl;


	/**
	 * Delegates with client version 11 and version 1.
	 */
	public DeviceRegistration() {
        this(11, 1);
	}

	public DeviceRegistration(int clientVersion, int version) {
        super(clientVersion, version);
        // Setting these defaults here is what lets encodeOptional omit tags 10002 and 106 unless a
        // caller or parser changes them.
        this.publicKeyType = 1L;
        this.savedInTee = false;
	}

	@Override
	public int parse(AsnSequence asnSequence) throws ParseException {
		// The parent consumes its leading elements; the five reads below start at the index it
		// returns.
		int index = super.parse(asnSequence);

        final Asn1Object deviceTypeObject = asnSequence.get(index++);
        if (deviceTypeObject instanceof ASNEnumerated) {
            this.deviceType = ((ASNEnumerated) deviceTypeObject).getValue().intValue();
        } else {
            throw new ParseException("Parameter 'deviceType' is not of type ASNEnumerated", 0);
        }

        final Asn1Object userDataObject = asnSequence.get(index++);
        if (userDataObject instanceof AsnSequence) {
            // The nested sequence is handed whole to PublicKeyInfo, which parses its contents
            // there.
            this.userData = new PublicKeyInfo((AsnSequence) userDataObject);
        } else {
            throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
        }

        final Asn1Object publicKeyObject = asnSequence.get(index++);
        if (publicKeyObject instanceof Asn1OctetString) {
            try {
                this.publicKey = ((Asn1OctetString) publicKeyObject).getOctets();
            } catch (IOException e) {
                throw new ParseException("Could not decode the parameter 'publicKey': " + e.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
        }

        final Asn1Object signedPublicKeyObject = asnSequence.get(index++);
        if (signedPublicKeyObject instanceof Asn1OctetString) {
            try {
                this.signedPublicKey = ((Asn1OctetString) signedPublicKeyObject).getOctets();
            } catch (IOException e) {
                throw new ParseException("Could not decode the parameter 'signedPublicKey': " + e.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
        }

        final Asn1Object deviceIdHashObject = asnSequence.get(index++);
        if (deviceIdHashObject instanceof Asn1OctetString) {
            try {
                this.deviceIdHash = ((Asn1OctetString) deviceIdHashObject).getOctets();
            } catch (IOException e) {
                throw new ParseException("Could not decode the parameter 'deviceIdHash': " + e.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);
        }
        // Returns the index past the five consumed elements.
        return index;
	}

    @Override
    public void handleTagged(Asn1TaggedObject tagged) throws ParseException {
        // universal tags: 1 BOOLEAN, 2 INTEGER, 4 OCTET STRING, 12 UTF8String
        switch (tagged.getTagNumber()) {
            // Each case unwraps the inner object with a fixed universal tag number and casts it;
            // an inner object of another type fails the cast with ClassCastException rather than
            // ParseException. A tag repeated in the input overwrites the value stored before it.
            case 10001:
                Asn1OctetString asnDeviceToken = (Asn1OctetString) tagged.getObject(4);
                try {
                    deviceToken = asnDeviceToken.getOctets();
                } catch (IOException ioe) {
                    throw new ParseException("Could not decode the deviceToken: " + ioe.getMessage(), 0);
                }
                break;

            case 10022:
                AsnUtf8String deviceLabelObject = (AsnUtf8String) tagged.getObject(12);
                deviceLabel = deviceLabelObject.toString();
                break;

            case 10023:
                AsnUtf8String deviceDescObject = (AsnUtf8String) tagged.getObject(12);
                deviceDescription = deviceDescObject.toString();
                break;

            case 10025:
                AsnUtf8String registrationIdObject = (AsnUtf8String) tagged.getObject(12);
                registrationId = registrationIdObject.toString();
                break;

            case 10026:
                AsnUtf8String clientNameObject = (AsnUtf8String) tagged.getObject(12);
                clientName = clientNameObject.toString();
                break;

            // A null inner integer is only logged, which leaves the default key type of 1
            // untouched.
            case 10002: {
                Asn1Integer publicKeyTypeInt = (Asn1Integer) tagged.getObject(2);
                if (publicKeyTypeInt != null) {
                    publicKeyType = publicKeyTypeInt.getValue().intValue();
                } else {
                    Log.log("Could parameter tagged as 'publicKeyType' is null.");
                }
                break;
            }
            // A null inner boolean is logged and the constructor's false stays.
            case 106: {
                AsnBoolean savedInTeeIntObject = (AsnBoolean) tagged.getObject(1);
                if (savedInTeeIntObject != null) {
                    savedInTee = savedInTeeIntObject.getValue();
                } else {
                    Log.log("Could parameter tagged as 'savedInTee' is null.");
                }
                break;
            }
            case 107: {
                AsnUtf8String deviceModelObject = (AsnUtf8String) tagged.getObject(12);
                if (deviceModelObject != null) {
                    deviceModel = deviceModelObject.toString();
                } else {
                    Log.log("Could parameter tagged as 'asnDeviceModel' is null.");
                }
                break;
            }
            case 108: {
                AsnUtf8String osVersionObject = (AsnUtf8String) tagged.getObject(12);
                if (osVersionObject != null) {
                    osVersion = osVersionObject.toString();
                } else {
                    Log.log("Could parameter tagged as 'asnOsVersion' is null.");
                }
                break;
            }
            case 111: {
                AsnUtf8String createdByObject = (AsnUtf8String) tagged.getObject(12);
                if (createdByObject != null) {
                    createdByApp = createdByObject.toString();
                } else {
                    Log.log("Could parameter tagged as 'asnCreatedByApp' is null.");
                }
                break;
            }
            case 120: {
                AsnUtf8String emailObject = (AsnUtf8String) tagged.getObject(12);
                if (emailObject != null) {
                    emailAddress = emailObject.toString();
                } else {
                    Log.log("Could parameter tagged as 'asnEmailAddress' is null.");
                }
                break;
            }
            case 121: {
                AsnBoolean activateRestoreObject = (AsnBoolean) tagged.getObject(1);
                if (activateRestoreObject != null) {
                    activateRestore = activateRestoreObject.getValue();
                } else {
                    Log.log("Could parameter tagged as 'asnActivateRestore' is null.");
                }
                break;
            }
            // The user's external password (LDAP, OAuth or onboarding password), the TAN that adds
            // a device to an existing SecSign ID, the key attestation and the eID TC token URL.
            case 10027:
                password = ((AsnUtf8String) tagged.getObject(12)).toString();
                break;

            case 10028:
                oneMobileDeviceTan = ((AsnUtf8String) tagged.getObject(12)).toString();
                break;

            // Both tags share one decode path and are then told apart by tag number, so the data
            // and its signature land in separate fields.
            case 10029:
            case 10030:
                try {
                    byte[] octets = ((Asn1OctetString) tagged.getObject(4)).getOctets();
                    if (tagged.getTagNumber() == 10029)
                        attestationData = octets;
                    else
                        attestationSignature = octets;
                } catch (IOException ioe) {
                    throw new ParseException("Could not decode the key attestation: " + ioe.getMessage(), 0);
                }
                break;

            case 10031:
                tcTokenUrl = ((AsnUtf8String) tagged.getObject(12)).toString();
                break;

            case 125:
                deviceNote = ((AsnUtf8String) tagged.getObject(12)).toString();
                break;

            // Tags not matched here go to the parent, which can handle its own optional fields.
            default:
                super.handleTagged(tagged);
        }

    }

	@Override
	public void encode(AsnSequence asnSequence) throws ParseException {
        super.encode(asnSequence);
        // Must follow parse order: enumerated type, user data, key, signed key, device id hash;
        // reordering either side alone breaks decoding.
        asnSequence.add(new ASNEnumerated(BigInteger.valueOf(deviceType)));
        asnSequence.add(userData.toAsn1Object());
        asnSequence.add(new Asn1OctetString(publicKey));
        asnSequence.add(new Asn1OctetString(signedPublicKey));
        asnSequence.add(new Asn1OctetString(deviceIdHash));
	}

    @Override
	public void encodeOptional(AsnSequence asnSequence) {
		// The parent's optional elements are written first, then this class's in a fixed order.
		super.encodeOptional(asnSequence);
        // Each optional element is added only when its field is set, so fields that parse never
        // filled are not sent.
        if (this.deviceToken != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new Asn1OctetString(deviceToken), 10001, true);
            asnSequence.add(tagged);
		}
        if (this.deviceLabel != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(deviceLabel), 10022, true);
            asnSequence.add(tagged);
        }
        if (this.deviceDescription != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(deviceDescription), 10023, true);
            asnSequence.add(tagged);
        }
        if (this.registrationId != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(registrationId), 10025, true);
            asnSequence.add(tagged);
        }
		if (this.clientName != null) {
			Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(clientName), 10026, true);
			asnSequence.add(tagged);
		}
		// Omitted at the default of 1; a reader without the tag falls back to 1, so the value
		// still arrives. For example a key type of 2 is sent and read back as 2.
		if (this.publicKeyType != 1) {
			Asn1TaggedObject tagged = new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(publicKeyType)), 10002, true);
			asnSequence.add(tagged);
		}
		// Only true is sent; a false value and the default look the same to a reader.
		if (this.savedInTee.equals(Boolean.TRUE)) {
			Asn1TaggedObject tagged = new Asn1TaggedObject(AsnBoolean.valueOf(savedInTee), 106, true);
			asnSequence.add(tagged);
		}
		if (this.deviceModel != null) {
			Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(deviceModel), 107, true);
			asnSequence.add(tagged);
		}
		if (this.osVersion != null) {
			Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(osVersion), 108, true);
			asnSequence.add(tagged);
		}
		if (this.createdByApp != null) {
			Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(createdByApp), 111, true);
			asnSequence.add(tagged);
		}
		if (this.emailAddress != null) {
			Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(emailAddress), 120, true);
			asnSequence.add(tagged);
		}
		// Checked for null rather than for its value, so an explicit false is still sent.
		if (this.activateRestore != null) {
			Asn1TaggedObject tagged = new Asn1TaggedObject(AsnBoolean.valueOf(activateRestore), 121, true);
			asnSequence.add(tagged);
		}
        if (this.deviceNote != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(deviceNote), 125, true);
            asnSequence.add(tagged);
        }
        // These later tags are written after the device note, each only when its field is
        // non-null.
        if (this.password != null) {
            asnSequence.add(new Asn1TaggedObject(new AsnUtf8String(password), 10027, true));
        }
        if (this.oneMobileDeviceTan != null) {
            asnSequence.add(new Asn1TaggedObject(new AsnUtf8String(oneMobileDeviceTan), 10028, true));
        }
        if (this.attestationData != null) {
            asnSequence.add(new Asn1TaggedObject(new Asn1OctetString(attestationData), 10029, true));
        }
        if (this.attestationSignature != null) {
            asnSequence.add(new Asn1TaggedObject(new Asn1OctetString(attestationSignature), 10030, true));
        }
        if (this.tcTokenUrl != null) {
            asnSequence.add(new Asn1TaggedObject(new AsnUtf8String(tcTokenUrl), 10031, true));
        }
	}

    public String getPassword() { return this.password; }

    public String getOneMobileDeviceTan() { return this.oneMobileDeviceTan; }

    public byte[] getAttestationData() { return this.attestationData; }

    public byte[] getAttestationSignature() { return this.attestationSignature; }

    public String getTcTokenUrl() { return this.tcTokenUrl; }

    /** The public key, if it is an elliptic curve key (type 2); an RSA key (type 1) gives null. */
    public byte[] getEccPublicKey() { return this.publicKeyType == 2L ? this.publicKey : null; }

	public String getClientName() {
		return this.clientName;
	}

	public int getDeviceType() {
		return this.deviceType;
	}

	public String getDeviceDescription() {
		return this.deviceDescription;
	}

	public byte[] getPublicKey() {
		return this.publicKey;
	}

	public byte[] getSignedPublicKey() {
		return this.signedPublicKey;
	}

	public byte[] getDeviceIdHash() {
		return this.deviceIdHash;
	}

    public byte[] getDeviceToken() { return this.deviceToken; }

    public PublicKeyInfo getUserData() {
        return userData;
    }

    public String getDeviceLabel() { return this.deviceLabel; }

    public String getDeviceNote() {
        return deviceNote;
    }

    public String getRegistrationId() { return this.registrationId; }

    /**
     * Returns 1 unless tag 10002 carried another value.
     */
    public long getPublicKeyType() { return this.publicKeyType; }

    /**
     * Returns false unless tag 106 set it; a null tag content leaves false.
     */
    public Boolean getSavedInTee() {
        return savedInTee;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getCreatedByApp() {
        return createdByApp;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Null when tag 121 was absent, otherwise the decoded true or false.
     */
    public Boolean getActivateRestore() {
        return activateRestore;
    }
}
