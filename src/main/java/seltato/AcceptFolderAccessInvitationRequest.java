/*
 * Builds or reads a request to accept a folder access invitation; its body is a folder ID followed
 * by a group ID, placed in an ASN.1 sequence after the base class's own elements. A sender fills
 * the fields through the setters and calls encode, while a receiver calls parse, which expects the
 * same order that encode writes.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class AcceptFolderAccessInvitationRequest extends AbstractTypedMsg
{
    private long secSignIdGroupId;
    private long folderId;

    public AcceptFolderAccessInvitationRequest(int aprotocolVersion)
    {
        // The two leading constructor values are fixed to 2036 and 1, so only the protocol version
        // varies between instances.
        super(2036,1,aprotocolVersion);
    }
    
    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        int theParseLength = super.parse(aasn);

        Asn1Object theASNTempobjFolderId = aasn.get(theParseLength++);

        if (!(theASNTempobjFolderId instanceof Asn1Integer))
            throw new ParseException("Parameter 'folderId' is not of type ASNInteger",0);
        else
        {
            Asn1Integer theASNfolderId = (Asn1Integer) theASNTempobjFolderId;
            this.folderId = theASNfolderId.getValue().longValue();
        }

        Asn1Object theASNTempobjSecSignIdGroupId = aasn.get(theParseLength++);

        if (!(theASNTempobjSecSignIdGroupId instanceof Asn1Integer))
            throw new ParseException("Parameter 'secSignIdGroupId' is not of type ASNInteger",0);
        else
        {
            Asn1Integer theASNsecSignIdGroupId = (Asn1Integer) theASNTempobjSecSignIdGroupId;
            this.secSignIdGroupId = theASNsecSignIdGroupId.getValue().longValue();
        }

        // The returned index points just past the group ID, so a caller can continue reading from
        // there.
        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);
        aasn.add(new Asn1Integer(BigInteger.valueOf(folderId)));
        aasn.add(new Asn1Integer(BigInteger.valueOf(secSignIdGroupId)));
    }

    public void setSecSignIdGroupId(long SecSignIdGroupId)
    {
        this.secSignIdGroupId = SecSignIdGroupId;
    }

    public void setFolderId(long folderId)
    {
        this.folderId = folderId;
    }
}
