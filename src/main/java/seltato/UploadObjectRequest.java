/*
 * Request form of an object upload. Setters fill the key and the flag, encode writes them as a
 * UTF-8 string and a boolean after the base elements, and parse reads them back in that order,
 * rejecting any other element type.
 */
package seltato;

import java.text.ParseException;

// -- UploadObjectRequest
public class UploadObjectRequest extends AbstractTypedMsg
{
    private String objectKey;
    private boolean upload;

    public UploadObjectRequest(int aprotocolVersion)
    {
        // The base values are fixed to 2057 and 1.
        super(2057, 1, aprotocolVersion);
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

    /**
     * encode passes the key to the AsnUtf8String constructor unchanged, even if it was never set
     * and is still null.
     */
    public void setObjectKey(String objectKey)
    {
        this.objectKey = objectKey;
    }

    public void setUpload(boolean upload)
    {
        this.upload = upload;
    }
}
