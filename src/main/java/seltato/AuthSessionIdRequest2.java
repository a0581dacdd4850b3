/*
 * Reads and writes one auth session ID as an ASN.1 integer placed directly after the fields of
 * ClientVersionInfoSequence, so parse and encode use the same slot.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class AuthSessionIdRequest2 extends ClientVersionInfoSequence {
    
    private long authSessionId;

    /**
     * @param tag
     */
    public AuthSessionIdRequest2(int tag, int messageVersionMajor) {
        super(tag, messageVersionMajor);
    }

    /**
     * Parses the required parameters and stores the auth session ID.
     */
    @Override
    public int parse(AsnSequence asnSequence) throws ParseException
    {
        // Reading continues at the index the base class returns, and the incremented pos is handed
        // back so a subclass could read further elements.
        int pos = super.parse(asnSequence);
        
        // auth session ID
        Asn1Object obj = asnSequence.getElement(pos++);
        if (obj instanceof Asn1Integer) 
        {
            // BigInteger.longValue keeps only the low 64 bits, so a wider integer is truncated
            // rather than rejected.
            this.authSessionId = ((Asn1Integer) obj).getValue().longValue();   // save the auth session ID
        }
        else {
            throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
        }
        
        return pos;
    }
    

    @Override
    public void encode(AsnSequence aSqc) throws ParseException
    {
        super.encode(aSqc);
        // Added after super.encode so the element order matches what parse expects.
        aSqc.add(new Asn1Integer(BigInteger.valueOf(this.authSessionId)));
    }
    
    public long getAuthSessionId() {
        return this.authSessionId;
    }
}
