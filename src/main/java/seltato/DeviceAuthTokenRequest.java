package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request to authenticate using a device key.
 *
 */
public class DeviceAuthTokenRequest extends ClientVersionInfoSequence {
    
    /** Session ID */
    private long sessionId;
    private String userId;
    private long deviceIndex;
    private String osVersion;
    
    /** AuthToken*/
    private byte[] authToken;
    
    public DeviceAuthTokenRequest(int tag, int messageVersionMajor) {
        super(tag, messageVersionMajor);
    }

    /**
     * Parses the session ID, user ID, device index and auth token.
     */
    @Override
    public int parse(AsnSequence asnSequence) throws ParseException
    {
        // The fields are read in a fixed order: session id, user id, device index and auth token.
        // encode writes them in the same order, and the two must change together.
        int pos = super.parse(asnSequence);
        
        Asn1Object obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1Integer) 
        {
            this.sessionId = ((Asn1Integer)obj).getValue().longValue(); // save the session ID
        }   // if (obj instanceof Asn1Integer)
        else {
            throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
        }
        
        //user id
        obj = asnSequence.getElement(pos++);
        if (obj instanceof AsnUtf8String) 
        {
            // Unlike AbstractSecSignIdRequest, the user id is stored and returned here without
            // lowercasing.
            this.userId = obj.toString();   // save the user ID
        }   // if (obj instanceof AsnUtf8String)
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
        
        // authtoken
        obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1OctetString) 
        {
            try {
                this.authToken = ((Asn1OctetString) obj).getOctets(); // save the auth token
            } catch (IOException e) {
                // The IOException message is not carried over into the ParseException.
                throw new ParseException("Cant parse parameter 'authToken'", 0);
            }
        }
        else {
            throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
        }
        
        return pos;
    }
    
    
    /**
     * Retrieves the optional parameter and checks if it is the osVersion String and sets it accordingly.
     * 
     * @throws ParseException
     */
    @Override
    public void handleTagged(Asn1TaggedObject taggedObject) throws ParseException {
        // Tag 108 carries the optional OS version. A payload that is not a UTF-8 string fails the
        // cast with ClassCastException.
        if (taggedObject.getTag() == 108) 
        {
            AsnUtf8String asnOsVersion = (AsnUtf8String) taggedObject.getObject(12);
            if (asnOsVersion != null)
            {
                this.osVersion = asnOsVersion.toString();   // save the os version String
            }   // if (asnOsVersion != null)
            else
            {
                // A null payload is only logged, and osVersion stays null.
                Log.error("Could parameter tagged as 'asnOsVersion' is null.");
            }   // else() if (asnOsVersion != null)
        }
        else {
            super.handleTagged(taggedObject);
        }
    }

    @Override
    public void encode(AsnSequence aSqc) throws ParseException
    {
        super.encode(aSqc);
        aSqc.add(new Asn1Integer(BigInteger.valueOf(this.sessionId)));
        aSqc.add(new AsnUtf8String(this.userId));
        aSqc.add(new Asn1Integer(BigInteger.valueOf(this.deviceIndex)));
        aSqc.add(new Asn1OctetString(this.authToken));
    }
    
    @Override
    public void encodeOptional(AsnSequence aSqc) {
        super.encodeOptional(aSqc);
        // The OS version is written only when it was set, so a request without one round-trips
        // unchanged.
        if (this.osVersion != null) {
            aSqc.add(new Asn1TaggedObject(new AsnUtf8String(this.osVersion), 108, true));
        }
    }
    
    public long getSessionId() {
        return this.sessionId;
    }
    
    public String getOsVersion() {
        return this.osVersion;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return this.userId;
    }

    /**
     * @return the deviceIndex
     */
    public long getDeviceIndex() {
        return this.deviceIndex;
    }

    /**
     * @return the authToken
     */
    public byte[] getAuthToken() {
        // This returns the array held by this object, so changes the caller makes to it show up
        // here.
        return this.authToken;
    }
}
