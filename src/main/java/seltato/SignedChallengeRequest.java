/*
 * Carries a signed challenge as a required octet string and an optional challenge-response session
 * ID under tag 119, laid out like ChallengeRequest. parse and encode handle the signed challenge
 * right after the base fields. handleTagged and encodeOptional handle tag 119 and pass other tags,
 * and the base optional fields, to ClientVersionInfoSequence.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class SignedChallengeRequest extends ClientVersionInfoSequence {
    
    /** Signed Challenge */
    private byte[] signedChallenge;
    
    /** The challenge response session id */
    private byte[] responseSessionId;

    /**
     * @param tag
     */
    public SignedChallengeRequest(int tag, int messageVersionMajor) {
        super(tag, messageVersionMajor);
    }

    /**
     * Parses the required parameters and stores the signed challenge.
     */
    @Override
    public int parse(AsnSequence asnSequence) throws ParseException {
        
        // The signed challenge must be the first element after the base fields. The incremented
        // pos is returned for any subclass.
        int pos = super.parse(asnSequence);
        
        Asn1Object obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1OctetString) 
        {
            try {
                // An IOException from getOctets is rethrown as a ParseException at offset 0, with
                // the cause's message attached.
                this.signedChallenge = ((Asn1OctetString)obj).getOctets(); // save the signed challenge
            } 
            catch (IOException e) {
                throw new ParseException("Could not encode the signed challenge: " + e.getMessage(), 0);
            }
        }   // if (obj instanceof ASNOctetString)
        else {
            throw new ParseException("Parameter 'signedChallenge' is not of type ASNInteger", 0);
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
            
            // Tag 119 content is cast without a type check, so a non-octet-string value throws
            // ClassCastException rather than ParseException.
            Asn1OctetString asnsessionid = (Asn1OctetString) taggedObject.getObject(4);
            try {
                this.responseSessionId =  asnsessionid.getOctets();
            } catch (IOException e) {
                Log.error(e);
                throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
            }
        }
        else {
            super.handleTagged(taggedObject);
        }
    }

    @Override
    public void encode(AsnSequence aSqc) throws ParseException {
        super.encode(aSqc);
        // Written after super.encode so the element order matches parse.
        aSqc.add(new Asn1OctetString(this.signedChallenge));
    }
    
    @Override
    public void encodeOptional(AsnSequence aSqc) {
        super.encodeOptional(aSqc);
        // Omitted when null, so a parsed request that lacked tag 119 re-encodes without it.
        if (this.responseSessionId != null) {
            aSqc.add(new Asn1TaggedObject(new Asn1OctetString(this.responseSessionId), 119, true));
        }
    }
    
    /**
     * Returns the stored array itself, so changes the caller makes show in this request.
     */
    public byte[] getSignedChallenge() {
        return this.signedChallenge;
    }
    
    public byte[] getResponseSessionId() {
        return this.responseSessionId;
    }

}
