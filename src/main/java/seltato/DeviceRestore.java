/*
 * Builds and reads a device restore message marked with tag 41. A required device index follows
 * the parent response's fields, and two optional tagged values, a restore code under tag 110 and
 * an auth token under tag 109, are appended by encodeOptional when set. handleTagged fills those
 * two fields back when reading one tagged element and passes every other tag to the parent. The
 * setters are the way to supply the optional values before encoding.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class DeviceRestore extends BaseResponse {

    private long deviceIndex;
    private String restoreCode;
    private byte[] authToken;


    public DeviceRestore(int version, long deviceIndex) {
        super(version);
        setTag(41);
        this.deviceIndex = deviceIndex;
    }

    @Override
    public int parse(AsnSequence asnSequence) throws ParseException {
        int index = super.parse(asnSequence);

        final Asn1Object deviceIndexObject = asnSequence.get(index++);
        if (deviceIndexObject instanceof Asn1Integer) {
            // longValue keeps the index as a 64-bit value; bits above that are dropped.
            this.deviceIndex = ((Asn1Integer) deviceIndexObject).getValue().longValue();
        } else {
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        }

        return index;
    }

    @Override
    public void encode(AsnSequence asnSequence) throws ParseException {
        super.encode(asnSequence);
        asnSequence.add(new Asn1Integer(BigInteger.valueOf(deviceIndex)));
    }

    @Override
    public void encodeOptional(AsnSequence asnSequence) {
        // The parent's optional elements come first so this class's tags follow them.
        super.encodeOptional(asnSequence);
        // Each value is added only when set; the code goes out before the token even though its
        // tag number is higher, and reading selects by tag number, not position.
        if (restoreCode != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new AsnUtf8String(restoreCode), 110, true);
            asnSequence.add(tagged);
        }
        if (authToken != null) {
            Asn1TaggedObject tagged = new Asn1TaggedObject(new Asn1OctetString(authToken), 109, true);
            asnSequence.add(tagged);
        }
    }

    @Override
    public void handleTagged(Asn1TaggedObject tagged) throws ParseException {
        // universal tags: 4 OCTET STRING, 12 UTF8String
        switch (tagged.getTagNumber()) {
            case 109:
                // A failure to read the octets is rethrown as ParseException so the parser reports
                // one exception type.
                Asn1OctetString asnauthToken = (Asn1OctetString) tagged.getObject(4);
                try {
                    authToken = asnauthToken.getOctets();
                } catch (IOException e) {
                    throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
                }
                break;
            case 110: {
                AsnUtf8String restorecodeInt = (AsnUtf8String) tagged.getObject(12);
                // A null inner string is logged and restoreCode keeps its prior value.
                if (restorecodeInt != null) {
                    restoreCode = restorecodeInt.toString();
                } else {
                    Log.log("Could parameter tagged as 'restoreCode' is null.");
                }
                break;
            }
            default:
                super.handleTagged(tagged);
                break;
        }
    }

    public void setRestoreCode(String restoreCode) {
        this.restoreCode = restoreCode;
    }

    public void setAuthToken(byte[] authToken) {
        this.authToken = authToken;
    }


}
