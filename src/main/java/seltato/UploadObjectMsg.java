/*
 * Carries an object key and an upload flag as a UTF-8 string followed by a boolean, placed after
 * the base class's elements; parse and encode use that same order.
 */
package seltato;

import java.text.ParseException;

public class UploadObjectMsg extends AbstractMsg
{
    private String objectKey;
    private boolean upload;

    public UploadObjectMsg(int amessageTypeId,int aprotocolVersion)
    {
        super(amessageTypeId, aprotocolVersion);
    }

    @Override
    public String getMessageName()
    {
        return "UploadObjectMsg";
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

        Asn1Object upAsn= aasn.get(theParseLength++);

        // The boolean is checked only after the key has been stored, so a bad flag element throws
        // with objectKey already changed and upload unchanged.
        if (upAsn instanceof AsnBoolean)
            upload = ((AsnBoolean) upAsn).getValue();
        else throw new ParseException("Parameter 'upload' is not of type ASNBoolean",0);

        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);
        aasn.add(new AsnUtf8String(objectKey));
        aasn.add(AsnBoolean.valueOf(upload));
    }

    public String getObjectKey()
    {
        return this.objectKey;
    }

    public boolean isUpload()
    {
        return this.upload;
    }
}
