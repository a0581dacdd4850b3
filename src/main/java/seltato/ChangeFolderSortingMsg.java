package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * A folder ID with a sort type and a sort order type, all carried as integers.
 */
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
        // Three integers follow the base fields in a fixed order: folderId, sortType,
        // sortOrderType. The returned position points after the third.
        int theParseLength = super.parse(aasn);
        
        AsnElement theASNTempobjFolderId = aasn.get(theParseLength++);

        if (!(theASNTempobjFolderId instanceof AsnInteger))
            throw new ParseException("Parameter 'folderId' is not of type ASNInteger",0);
        else
        {
            AsnInteger theASNfolderId = (AsnInteger) theASNTempobjFolderId;
            this.folderId = theASNfolderId.getValue().longValue();
        }

        // A type error here or at the next element leaves the values already read overwritten,
        // with no rollback.
        AsnElement theASNTempobjSortType = aasn.get(theParseLength++);

        if (!(theASNTempobjSortType instanceof AsnInteger))
            throw new ParseException("Parameter 'sortType' is not of type ASNInteger",0);
        else
        {
            AsnInteger theASNsortType = (AsnInteger) theASNTempobjSortType;
            this.sortType = theASNsortType.getValue().longValue();
        }

        AsnElement theASNTempobjSortOrderType = aasn.get(theParseLength++);

        if (!(theASNTempobjSortOrderType instanceof AsnInteger))
            throw new ParseException("Parameter 'sortOrderType' is not of type ASNInteger",0);
        else
        {
            AsnInteger theASNsortOrderType = (AsnInteger) theASNTempobjSortOrderType;
            this.sortOrderType = theASNsortOrderType.getValue().longValue();
        }
        
        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);

        // The append order must match parse, or sortType and sortOrderType would be read back
        // swapped.
        aasn.add(new AsnInteger(BigInteger.valueOf(folderId)));
        aasn.add(new AsnInteger(BigInteger.valueOf(sortType)));
        aasn.add(new AsnInteger(BigInteger.valueOf(sortOrderType)));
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
