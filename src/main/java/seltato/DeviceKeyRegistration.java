/*
 * Request that registers a device key. After the base request fields it carries four mandatory
 * positional values (public key, signed public key, new key ID, device ID hash) and five optional
 * tagged values (device token, key type, TEE flag, device model, OS version). parse reads the
 * positional values in fixed order, while tagged values arrive through handleTagged, which passes
 * unclaimed tags to the parent. encode and encodeOptional write the same two groups, and optional
 * values equal to their defaults are left out.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class DeviceKeyRegistration extends AbstractSecSignIdRequest {

    /**
     * Defaults to tag 22, version 1.
     */
    public DeviceKeyRegistration() {
        this(22, 1);
    }

    public DeviceKeyRegistration(int tag, int v) {
        super(tag, v);
    }

    @Override
    public int parse(AsnSequence s) throws ParseException {
        int index = super.parse(s);

        // The catch wraps any failure in the four reads, including the ParseExceptions thrown by
        // the type checks, in a new ParseException. The original message then appears after the
        // "Could not decode required parameter" prefix.
        try {
            Asn1Object o = s.get(index++);
            if (!(o instanceof Asn1OctetString)) {
                throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
            }
            publicKey = ((Asn1OctetString) o).getOctets();

            o = s.get(index++);
            if (!(o instanceof Asn1OctetString)) {
                throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
            }
            signedPublicKey = ((Asn1OctetString) o).getOctets();

            o = s.get(index++);
            if (!(o instanceof Asn1Integer)) {
                throw new ParseException("Parameter 'newKeyID' is not of type ASNInteger", 0);
            }
            newKeyId = ((Asn1Integer) o).getValue().intValue();

            o = s.get(index++);
            if (!(o instanceof Asn1OctetString)) {
                throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);
            }
            deviceIdHash = ((Asn1OctetString) o).getOctets();
        } catch (Exception ex) {
            throw new ParseException("Could not decode required parameter: " + ex.getMessage(), 0);
        }
        return index;
    }

    @Override
    public void handleTagged(Asn1TaggedObject tagged) throws ParseException {
        AsnBoolean b;
        Asn1OctetString os;
        Asn1Integer i;
        AsnUtf8String u;
        // Claims tags 10001, 10002, 106, 107 and 108. The getObject argument is the ASN.1
        // universal tag of the expected type (4 OCTET STRING, 2 INTEGER, 1 BOOLEAN, 12
        // UTF8String). A null result is only logged, and the field keeps its default.
        switch (tagged.getTag()) {
            case 10001:
                os = (Asn1OctetString)tagged.getObject(4);
                if (os != null) {
                    try {
                        // Unlike a missing value, a failure while decoding the token's octets
                        // aborts the whole parse.
                        deviceToken = os.getOctets();
                    } catch (IOException ex) {
                        throw new ParseException("Could not decode the deviceToken: " + ex.getMessage(), 0);
                    }
                } else {
                    Log.log("Could parameter tagged as 'deviceToken' is null.");
                }
                return;
            case 10002:
                i = (Asn1Integer)tagged.getObject(2);
                if (i != null) {
                    // The field is a long, but the value passes through intValue, so only the int
                    // range survives.
                    publicKeyType = i.getValue().intValue();
                } else {
                    Log.log("Could parameter tagged as 'publicKeyType' is null.");
                }
                return;
            case 106:
                b = (AsnBoolean)tagged.getObject(1);
                if (b != null) {
                    savedInTee = b.getValue();
                } else {
                    Log.log("Could parameter tagged as 'savedInTee' is null.");
                }
                return;
            case 107:
                u = (AsnUtf8String)tagged.getObject(12);
                if (u != null) {
                    deviceModel = u.toString();
                } else {
                    Log.log("Could parameter tagged as 'asnDeviceModel' is null.");
                }
                return;
            case 108:
                u = (AsnUtf8String)tagged.getObject(12);
                if (u != null) {
                    osVersion = u.toString();
                } else {
                    Log.log("Could parameter tagged as 'asnOsVersion' is null.");
                }
                return;
        }
        super.handleTagged(tagged);
    }

    @Override
    public void encode(AsnSequence s) throws ParseException {
        super.encode(s);
        // The order must match parse: public key, signed key, key ID, then device ID hash.
        s.add(new Asn1OctetString(publicKey));
        s.add(new Asn1OctetString(signedPublicKey));
        s.add(new Asn1Integer(BigInteger.valueOf(newKeyId)));
        s.add(new Asn1OctetString(deviceIdHash));
    }

    @Override
    public void encodeOptional(AsnSequence s) {
        super.encodeOptional(s);
        if (deviceToken != null) {
            s.add(new Asn1TaggedObject(new Asn1OctetString(deviceToken), 10001, true));
        }
        // Key type 1 is the default and is omitted. A parser that sees no tag 10002 keeps 1, so
        // both sides agree.
        if (publicKeyType != 1L) {
            s.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(publicKeyType)), 10002, true));
        }
        // Only true is written; false matches the field default, so leaving it out decodes back to
        // false.
        if (savedInTee.equals(Boolean.TRUE)) {
            s.add(new Asn1TaggedObject(AsnBoolean.valueOf(savedInTee.booleanValue()), 106, true));
        }
        if (deviceModel != null) {
            s.add(new Asn1TaggedObject(new AsnUtf8String(deviceModel), 107, true));
        }
        if (osVersion != null) {
            s.add(new Asn1TaggedObject(new AsnUtf8String(osVersion), 108, true));
        }
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSignedPublicKey() {
        return signedPublicKey;
    }

    public int getNewKeyId() {
        return newKeyId;
    }

    public byte[] getDeviceIdHash() {
        return deviceIdHash;
    }

    public byte[] getDeviceToken() {
        return deviceToken;
    }

    public long getPublicKeyType() {
        return publicKeyType;
    }

    public Boolean getSavedInTee() {
        return savedInTee;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }


    private byte[] publicKey;


    private byte[] signedPublicKey;


    private int newKeyId;


    private byte[] deviceIdHash;


    private byte[] deviceToken;


    /**
     * The default of 1 is the value that encodeOptional leaves out.
     */
    private long publicKeyType = 1L;


    /**
     * Boxed flag defaulting to FALSE; encodeOptional writes it only when it equals TRUE.
     */
    private Boolean savedInTee = Boolean.FALSE;


    private String deviceModel;


    private String osVersion;
}
