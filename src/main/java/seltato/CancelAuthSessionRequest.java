/*
 * Request that adds nothing to the base message: parse and encode only delegate, and the
 * constructor fixes the leading values to 2007 and 1.
 */
package seltato;

import java.text.ParseException;

public class CancelAuthSessionRequest extends AbstractTypedMsg
{
    public CancelAuthSessionRequest(int aprotocolVersion)
    {
        super(2007,1,aprotocolVersion);
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        int theParseLength = super.parse(aasn);
        
        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);
    }
}
