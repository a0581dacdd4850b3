package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request with a user ID, a device index and an auth token.
 *
 */
public class DeviceTokenRequest extends ClientVersionInfoSequence {
    
    /** User ID */
    private String userId;
    private long deviceIndex;
    
    /** AuthToken*/
    private byte[] authToken;

	 /**
     * @param tag
     * @param messageVersionMajor
     */
    public DeviceTokenRequest(int tag, int messageVersionMajor) {
        super(tag, messageVersionMajor);
    }

    /**
     * Parses the user ID, device index and auth token.
     */
    @Override
    public int parse(AsnSequence asnSequence) throws ParseException
    {
        // The fields are read in a fixed order: user id, device index and auth token. encode must
        // write them in the same order.
        int pos = super.parse(asnSequence);
        
        Asn1Object obj = asnSequence.getElement(pos++);
        if (obj instanceof AsnUtf8String) 
        {
            this.userId = obj.toString();   // save the user ID
        }   // if (obj instanceof ASNUTF8String)
        else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }
        
        //device index
        obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1Integer) 
        {
            // longValue keeps only the low 64 bits of a larger index.
            this.deviceIndex = ((Asn1Integer)obj).getValue().longValue(); // save the device index
        }
        else {
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        }
        
        obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1OctetString) 
        {
            try {
                this.authToken = ((Asn1OctetString) obj).getOctets(); // save the auth token
            } catch (IOException e) {
                throw new ParseException("Cant parse parameter 'authToken'", 0);
            }
        }
        else {
            throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
        }
        
        return pos;
    }
    
    @Override
    public void encode(AsnSequence aSqc) throws ParseException
    {
        // There is no handleTagged override, so every optional tag is left to the base class.
        super.encode(aSqc);
        aSqc.add(new AsnUtf8String(this.userId));
        aSqc.add(new Asn1Integer(BigInteger.valueOf(this.deviceIndex)));
        aSqc.add(new Asn1OctetString(this.authToken));
    }

    public String getUserId() {
        // Unlike AbstractSecSignIdRequest, the user id is returned without lowercasing.
        return userId;
    }

    public long getDeviceIndex() {
        return deviceIndex;
    }

    public byte[] getAuthToken() {
        // This returns the array held by this object, not a copy.
        return authToken;
    }
}
