package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request to use a user key (user ID and key ID).
 *
 */
public abstract class AbstractSecSignIdRequest extends ClientVersionInfoSequence {
    
    /** User ID */
    private String userId;
    
    /** Key ID */
    private int keyId;
    
    /** The user auth session type */
    private long authSessionType;

    /** The index of the device of the SecSign ID that sends the request */
    private long deviceIndex;

	 /**
     * @param tag
     */
    protected AbstractSecSignIdRequest(int tag, int messageVersion) {
        super(tag, messageVersion);
        
    }

    /**
     * Parses the user ID and the key ID.
     */
    @Override
    public int parse(AsnSequence asnSequence) throws ParseException
    {
        // super.parse returns the index of the first element this class owns. userId and then
        // keyId must stay in the same order as in encode.
        int pos = super.parse(asnSequence);
        
        Asn1Object obj = asnSequence.getElement(pos++);
        if (obj instanceof AsnUtf8String) 
        {
            this.userId = obj.toString();   // save the user ID
        }   // if (obj instanceof ASNUTF8String)
        else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }
        
        obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1Integer) 
        {
            // intValue keeps only the low 32 bits, so a key id outside the int range wraps around
            // instead of failing.
            this.keyId = ((Asn1Integer)obj).getValue().intValue(); // save the key ID
        }   // if (obj instanceof ASNInteger)
        else {
            throw new ParseException("Parameter 'keyID' is not of type ASNInteger", 0);
        }
        
        return pos;
    }
    
    @Override
    public void handleTagged(Asn1TaggedObject taggedObject) throws ParseException
    {
    	// Tag 10020 carries the optional auth session type; all other tags are handled by the base
    	// class.
    	if (taggedObject.getTag() == 10020) {
            this.authSessionType = ((Asn1Integer)taggedObject.getObject(2)).getValue().longValue();
        }
        
        else if (taggedObject.getTag() == 10021) {
            this.deviceIndex = ((Asn1Integer)taggedObject.getObject(2)).getValue().longValue();
        }
        
        else {
            super.handleTagged(taggedObject);
        }
    }

    @Override
    public void encode(AsnSequence aSqc) throws ParseException
    {
        super.encode(aSqc);
        aSqc.add(new AsnUtf8String(this.userId));
        aSqc.add(new Asn1Integer(BigInteger.valueOf(this.keyId)));
    }
    
    @Override 
    public void encodeOptional(AsnSequence sqc) {
        super.encodeOptional(sqc);
        // A zero or negative value is never encoded, so it reads back as the default 0.
        if (this.authSessionType > 0) {
            sqc.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(this.authSessionType)), 10020, true));
        }
        if (this.deviceIndex > 0) {
            sqc.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(this.deviceIndex)), 10021, true));
        }
    }
    
    public String getUserId() {
        // The id is lowercased on every read, while encode writes the stored value with its
        // original case.
        return this.userId == null ? null : this.userId.toLowerCase();
    }
    
    public int getKeyId() {
        return keyId;
    }

    /**
     * @return the authSessionType
     */
    public long getAuthSessionType() {
        return this.authSessionType;
    }

    public long getDeviceIndex() {
        return this.deviceIndex;
    }
}
