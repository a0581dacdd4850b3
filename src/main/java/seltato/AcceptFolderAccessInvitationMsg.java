/*
 * Carries a folder ID and a group ID, read from and written to an ASN.1 sequence after the
 * elements that AbstractMsg handles. parse and encode use one order, folder ID first and group ID
 * second, so a sequence built by encode reads back correctly through parse.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class AcceptFolderAccessInvitationMsg extends AbstractMsg
{
    private long    secSignIdGroupId;
    private long    folderId;

    public AcceptFolderAccessInvitationMsg(int amessageTypeId,int aprotocolVersion)
    {
        super(amessageTypeId,aprotocolVersion);
    }

    @Override
    public String getMessageName()
    {
        return "AcceptFolderAccessInvitationMsg";
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        // The base class consumes its own leading elements and returns the index of the first
        // element left for this class.
        int theParseLength = super.parse(aasn);

        Asn1Object theASNTempobjFolderId = aasn.get(theParseLength++);

        if (!(theASNTempobjFolderId instanceof Asn1Integer))
            throw new ParseException("Parameter 'folderId' is not of type ASNInteger",0);
        else
        {
            Asn1Integer theASNfolderId = (Asn1Integer) theASNTempobjFolderId;
            // BigInteger.longValue keeps only the low 64 bits, so an integer outside the long
            // range is silently truncated.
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

        // The returned index points just past the group ID, for any caller or subclass that reads
        // further elements.
        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);

        aasn.add(new Asn1Integer(BigInteger.valueOf(folderId)));
        aasn.add(new Asn1Integer(BigInteger.valueOf(secSignIdGroupId)));
    }

    public long getSecSignIdGroupId()
    {
        return this.secSignIdGroupId;
    }

    public long getFolderId()
    {
        return this.folderId;
    }
}
