/*
 * Reads and writes a user auth token: a user id string, a device index integer and the token
 * bytes, after the parent sequence's fields. parse type-checks each element in that order and
 * throws ParseException on a mismatch. encode writes them back in the same order, and the getters
 * expose the parsed values.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class UserAuthToken extends ClientVersionInfoSequence {

    private byte[] authToken;
    private long deviceIndex;
    private String userId;

    public UserAuthToken(int clientVersion, int version) {
        super(clientVersion, version);
    }

    @Override
    public int parse(AsnSequence asnSequence) throws ParseException {
        // The parent consumes its leading elements; index points at the user id afterwards.
        int index = super.parse(asnSequence);

        final Asn1Object userIdObject = asnSequence.get(index++);
        if (userIdObject instanceof AsnUtf8String) {
            this.userId = ((AsnUtf8String) userIdObject).toString();
        } else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }

        final Asn1Object deviceIndexObject = asnSequence.get(index++);
        if (deviceIndexObject instanceof Asn1Integer) {
            // longValue keeps the index as a 64-bit value; bits above that are dropped.
            this.deviceIndex = ((Asn1Integer) deviceIndexObject).getValue().longValue();
        } else {
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        }

        final Asn1Object authTokenObject = asnSequence.get(index++);
        if (authTokenObject instanceof Asn1OctetString) {
            // An IOException from getOctets becomes a ParseException whose message does not
            // include the original exception's message.
            try {
                this.authToken = ((Asn1OctetString) authTokenObject).getOctets();
            } catch (IOException ioException) {
                throw new ParseException("Cant parse parameter 'authToken'", 0);
            }
        } else {
            throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
        }

        // Returns the index past the three consumed elements.
        return index;
    }

    @Override
    public void encode(AsnSequence asnSequence) throws ParseException {
        super.encode(asnSequence);
        // Same order as parse: user id, device index, token.
        asnSequence.add(new AsnUtf8String(userId));
        asnSequence.add(new Asn1Integer(BigInteger.valueOf(deviceIndex)));
        asnSequence.add(new Asn1OctetString(authToken));
    }

    public String getUserId() {
        return this.userId;
    }

    public long getDeviceIndex() {
        return this.deviceIndex;
    }

    public byte[] getAuthToken() {
        return this.authToken;
    }
}
