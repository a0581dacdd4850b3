/*
 * Describes a chain of folders to create under a parent: a parent folder ID as an integer,
 * followed by a nested ASN.1 sequence of UTF-8 folder names. parse checks each element's type and
 * refills the name list in sequence order. encode writes the parent ID and then builds a new
 * nested sequence from the list, so the order of names survives a round trip.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class CreateFolderHierarchyMsg extends AbstractMsg
{
    private long parentFolderId;
    /**
     * The list starts empty rather than null, so calling encode before any parse writes an empty
     * nested sequence.
     */
    private List<String> folderSeq = new LinkedList<String>();

    public CreateFolderHierarchyMsg(int amessageTypeId,int aprotocolVersion)
    {
        super(amessageTypeId, aprotocolVersion);
    }

    @Override
    public String getMessageName()
    {
        return "CreateFolderHierarchyMsg";
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        int theParseLength = super.parse(aasn);

        Asn1Object theASNobjParentFolderId = aasn.get(theParseLength++);

        if (!(theASNobjParentFolderId instanceof Asn1Integer))
            throw new ParseException("Parameter 'parentFolderId' is not of type ASNInteger",0);
        else
        {
            Asn1Integer theASNparentFolderId = (Asn1Integer) theASNobjParentFolderId;
            this.parentFolderId = theASNparentFolderId.getValue().longValue();
        }

        Asn1Object theASNTempobjFolderSeq = aasn.get(theParseLength++);

        if (!(theASNTempobjFolderSeq instanceof AsnSequence))
            throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet",0);
        else
        {
            AsnSequence theFolderSeq = (AsnSequence)theASNTempobjFolderSeq;
            // Clearing the list first makes a repeated parse replace the names instead of
            // appending to them.
            folderSeq.clear();
            Asn1Object folderSeqParam;
            for (int i = 0; i < theFolderSeq.size(); i++)
            {
            	folderSeqParam = theFolderSeq.get(i);
                if ( !(folderSeqParam instanceof AsnUtf8String))
                {
                    // A non-string entry aborts the parse and leaves the list holding only the
                    // names that came before it.
                    throw new ParseException("Parameter 'folderSeqParam' is not of type ASNUTF8String",0);
                }
                else
                {
                    folderSeq.add( folderSeqParam.toString());
                }
            }
        }
        
        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);

        aasn.add(new Asn1Integer(BigInteger.valueOf(parentFolderId)));

        AsnSequence theASNobjFolderSeq = new AsnSequence(true);

        for (String theFolder : folderSeq)
            theASNobjFolderSeq.add(new AsnUtf8String(theFolder));

        aasn.add(theASNobjFolderSeq);
    }

    public long getParentFolderId()
    {
        return this.parentFolderId;
    }

    /**
     * Returns the live list, so changes a caller makes alter what encode writes.
     */
    public List<String> getFolderSeq()
    {
        return this.folderSeq;
    }
}
