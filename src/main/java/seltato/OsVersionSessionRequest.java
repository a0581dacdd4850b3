package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * {@link AbstractSecSignIdRequest} extended by a session ID and an OS version.
 *
 */
public class OsVersionSessionRequest extends AbstractSecSignIdRequest {
    
    /** The session ID */
    private long sessionId;

    /** The OS version string */
    private String osVersion;

    /**
     * @param tag
     */
    public OsVersionSessionRequest(int tag, int messageVersionMajor) {
        super(tag, messageVersionMajor);
        
    }

    /**
     * Parses the required parameters and stores the session ID.
     */
    @Override
    public int parse(AsnSequence asnSequence) throws ParseException
    {
        // The session id comes right after the user id and key id read by the superclass, in the
        // same order as encode writes them.
        int pos = super.parse(asnSequence);
        
        Asn1Object obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1Integer) 
        {
            this.sessionId = ((Asn1Integer)obj).getValue().longValue(); // save the session ID
        }   // if (obj instanceof ASNInteger)
        else {
            throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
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
        // Tag 108 carries the optional OS version; a payload that is not a UTF-8 string fails the
        // cast with ClassCastException rather than ParseException.
        if (taggedObject.getTag() == 108) 
        {
            AsnUtf8String asnOsVersion = (AsnUtf8String) taggedObject.getObject(12);
            if (asnOsVersion != null)
            {
                this.osVersion = asnOsVersion.toString();   // save the os version String
            }   // if (asnOsVersion != null)
            else
            {
                // A missing value is only logged, and osVersion stays null.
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
    }
    
    @Override
    public void encodeOptional(AsnSequence aSqc) {
        super.encodeOptional(aSqc);
        // The OS version is written only when it was set, so it round-trips as absent.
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

}
