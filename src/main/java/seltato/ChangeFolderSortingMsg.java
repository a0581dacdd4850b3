/*
 * Holds a folder ID, a sort type and a sort order type, read from and written to an ASN.1 sequence
 * after the base message's elements. All three are plain integers. parse checks each element's
 * type before narrowing it to a long, and encode appends the values in the same order so the two
 * stay symmetric.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class ChangeFolderSortingMsg extends AbstractMsg
{
    private long folderId;
    
    private long sortType;
    private long sortOrderType;

    public ChangeFolderSortingMsg(int amessageTypeId,int aprotocolVersion)
    {
        super(amessageTypeId, aprotocolVersion);
    }

    @Override
    public String getMessageName()
    {
        return "ChangeFolderSortingMsg";
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        // Reading starts at the index the base class returns. For example, if the base consumed
        // three elements, folder ID is element 3, sort type is 4 and sort order type is 5, and
        // parse returns 6.
        int theParseLength = super.parse(aasn);
        
        Asn1Object theASNTempobjFolderId = aasn.get(theParseLength++);

        if (!(theASNTempobjFolderId instanceof Asn1Integer))
            throw new ParseException("Parameter 'folderId' is not of type ASNInteger",0);
        else
        {
            Asn1Integer theASNfolderId = (Asn1Integer) theASNTempobjFolderId;
            this.folderId = theASNfolderId.getValue().longValue();
        }

        Asn1Object theASNTempobjSortType = aasn.get(theParseLength++);

        if (!(theASNTempobjSortType instanceof Asn1Integer))
            throw new ParseException("Parameter 'sortType' is not of type ASNInteger",0);
        else
        {
            Asn1Integer theASNsortType = (Asn1Integer) theASNTempobjSortType;
            // No range check is made, so any value a long can hold is accepted.
            this.sortType = theASNsortType.getValue().longValue();
        }

        Asn1Object theASNTempobjSortOrderType = aasn.get(theParseLength++);

        if (!(theASNTempobjSortOrderType instanceof Asn1Integer))
            throw new ParseException("Parameter 'sortOrderType' is not of type ASNInteger",0);
        else
        {
            Asn1Integer theASNsortOrderType = (Asn1Integer) theASNTempobjSortOrderType;
            this.sortOrderType = theASNsortOrderType.getValue().longValue();
        }
        
        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);

        // The append order must match the read order in parse, or a round trip would swap the
        // fields.
        aasn.add(new Asn1Integer(BigInteger.valueOf(folderId)));
        aasn.add(new Asn1Integer(BigInteger.valueOf(sortType)));
        aasn.add(new Asn1Integer(BigInteger.valueOf(sortOrderType)));
    }

    public long getSortType()
    {
        return this.sortType;
    }

    public long getSortOrderType()
    {
        return this.sortOrderType;
    }

    public long getFolderId()
    {
        return this.folderId;
    }
}
