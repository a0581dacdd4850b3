/*
 * Message carrying one mandatory octet string, the device ID hash, right after the client version
 * info fields, under tag 39, version 1 by default. parse and encode handle it at the same
 * position.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class DeviceIdHashMessage extends ClientVersionInfoSequence {

    public DeviceIdHashMessage() {
        this(39, 1);
    }

    public DeviceIdHashMessage(int tag, int version) {
        super(tag, version);
    }


    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int index = super.parse(seq);

        Asn1Object o = seq.get(index++);
        // An IOException while extracting the octets is rethrown as ParseException, so callers see
        // a single exception type.
        if (o instanceof Asn1OctetString) {
            try {
                deviceIdHash = ((Asn1OctetString)o).getOctets();
            } catch (IOException ex) {
                throw new ParseException("Could not decode the parameter 'deviceIdHash': " + ex.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);
        }
        return index;
    }


    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        // No setter exists, so the hash written here is whatever parse last stored, or null on a
        // freshly built instance.
        seq.add(new Asn1OctetString(deviceIdHash));
    }

    public byte[] getDeviceIdHash() {
        return deviceIdHash;
    }


    private byte[] deviceIdHash;
}
