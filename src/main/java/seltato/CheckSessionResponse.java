/*
 * Reports whether a session is valid as a single ASN.1 boolean after the base class's elements;
 * parse reads it and encode writes it.
 */
package seltato;

import java.text.ParseException;

public class CheckSessionResponse extends AbstractTypedMsg
{
    private boolean sessionValid;

    public CheckSessionResponse(int aprotocolVersion)
    {
        // The leading base values are fixed to 2100 and 1.
        super(2100, 1, aprotocolVersion);
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        int theParseLength = super.parse(aasn);

        Asn1Object theASNsessionValid = aasn.get(theParseLength++);

        if (!(theASNsessionValid instanceof AsnBoolean))
            throw new ParseException("Parameter 'sessionValid' is not of type ASNBoolean",0);
        else
            this.sessionValid = ((AsnBoolean) theASNsessionValid).getValue();

        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);
        aasn.add(AsnBoolean.valueOf(sessionValid));
    }

    /**
     * Until this is called, the flag holds the boolean default of false, and encode writes false.
     */
    public void setSessionValid(boolean sessionValid)
    {
        this.sessionValid = sessionValid;
    }
}
