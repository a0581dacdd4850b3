/*
 * Holds a challenge as a required octet string and an optional challenge-response session ID
 * carried under tag 119. parse and encode handle the challenge in the slot right after the base
 * fields. handleTagged and encodeOptional handle tag 119 and hand every other tag, and the base
 * class's own optional fields, to ClientVersionInfoSequence.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class ChallengeRequest extends ClientVersionInfoSequence {
    
    /** Challenge*/
    private byte[] challenge;
    
    /** Challenge Response Session ID */
    private byte[] responseSessionId;

    /**
     * @param responseSessionId
     * @param challenge
     */
    public ChallengeRequest(byte[] responseSessionId, byte[] challenge) {
        // Uses tag 1 and message version 1, then keeps both arrays as given without copying them.
        this(1, 1);
        this.responseSessionId = responseSessionId;
        this.challenge = challenge;
    }

    /**
     * @param tag
     */
    public ChallengeRequest(int tag, int messageVersionMajor) {
        super(tag, messageVersionMajor);
    }

    /**
     * Parses the required parameters and stores the challenge.
     */
    @Override
    public int parse(AsnSequence asnSequence) throws ParseException
    {
        int pos = super.parse(asnSequence);
        
        // challenge
        Asn1Object obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1OctetString) 
        {
            try {
                // An IOException from getOctets is turned into a ParseException at offset 0, so
                // callers deal with a single exception type.
                this.challenge = ((Asn1OctetString)obj).getOctets(); // save the challenge
            } 
            catch (IOException e) {
                throw new ParseException("Could not encode the challenge: " + e.getMessage(), 0);
            }
        }   // if (obj instanceof ASNOctetString)
        else {
            throw new ParseException("Parameter 'challenge' is not of type ASNOctetString", 0);
        }
        
        return pos;
    }
    
    
    /**
     * Retrieves the optional parameter and checks if it is the challenge-response-session-ID and sets it accordingly.
     * 
     * @throws ParseException
     */
    @Override
    public void handleTagged(Asn1TaggedObject taggedObject) throws ParseException {
        if (taggedObject.getTag() == 119)
        {
                        
            // The content of tag 119 is cast directly to an octet string, so other content throws
            // ClassCastException instead of ParseException.
            Asn1OctetString asnsessionid = (Asn1OctetString) taggedObject.getObject(4);
            try {
                this.responseSessionId =  asnsessionid.getOctets();
            } catch (IOException e) {
                Log.error(e);
                throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
            }
            
        }
        else {
            // Any tag other than 119 goes to the base class, which keeps its own optional fields
            // working.
            super.handleTagged(taggedObject);
        }
    }

    @Override
    public void encode(AsnSequence aSqc) throws ParseException
    {
        super.encode(aSqc);
        // The challenge is written in the same slot parse reads it from.
        aSqc.add(new Asn1OctetString(this.challenge));
    }
    
    @Override
    public void encodeOptional(AsnSequence aSqc) {
        super.encodeOptional(aSqc);
        // Tag 119 is written only when a session ID is set. A request built without one therefore
        // encodes no tagged element, and parsing it back leaves responseSessionId null.
        if (this.responseSessionId != null) {
            aSqc.add(new Asn1TaggedObject(new Asn1OctetString(this.responseSessionId), 119, true));
        }
    }
}
