/*
 * Holds the object key of a finished upload as a single UTF-8 string element, read after the base
 * class's elements and written back in the same position.
 */
package seltato;

import java.text.ParseException;

// -- Complete Upload
public class CompleteUploadMsg extends AbstractMsg
{
    private String objectKey;

    public CompleteUploadMsg(int amessageTypeId,int aprotocolVersion)
    {
        super(amessageTypeId, aprotocolVersion);
    }

    @Override
    public String getMessageName()
    {
        return "CompleteUploadMsg";
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        int theParseLength = super.parse(aasn);

        Asn1Object theASNTempobjObjectKey = aasn.get(theParseLength++);

        if (!(theASNTempobjObjectKey instanceof AsnUtf8String))
            throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String",0);
        else
        	objectKey = theASNTempobjObjectKey.toString();

        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);
        aasn.add(new AsnUtf8String(objectKey));
    }

    public String getObjectKey()
    {
        return this.objectKey;
    }
}
