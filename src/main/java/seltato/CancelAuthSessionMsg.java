/*
 * Wraps one auth session ID as the message body. parse reads it as an ASN.1 integer right after
 * the base class's elements, and encode appends it in the same place.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class CancelAuthSessionMsg extends AbstractMsg
{
    private long authSessionId;

    public CancelAuthSessionMsg(int amessageTypeId,int aprotocolVersion)
    {
        super(amessageTypeId, aprotocolVersion);
    }

    @Override
    public String getMessageName()
    {
        return "CancelAuthSessionMsg";
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        int theParseLength = super.parse(aasn);

        
        // The post-increment reads the element at the index the base returned and leaves the
        // counter on the next element, which parse then returns.
        Asn1Object theASNTempobjAuthSessionId = aasn.get(theParseLength++);

        if (!(theASNTempobjAuthSessionId instanceof Asn1Integer))
            throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String",0);
        else
        {
            Asn1Integer theASNauthSessionId= (Asn1Integer)theASNTempobjAuthSessionId;
            // An integer beyond the long range keeps only its low 64 bits.
            this.authSessionId = theASNauthSessionId.getValue().longValue();
        }

        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);
        aasn.add(new Asn1Integer(BigInteger.valueOf(authSessionId)));
    }

    public long getAuthSessionId()
    {
        return this.authSessionId;
    }
}
