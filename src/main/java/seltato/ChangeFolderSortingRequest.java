package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request form of the folder sort change, carrying the same three integers as
 * ChangeFolderSortingMsg.
 */
public class ChangeFolderSortingRequest extends AbstractTypedMsg
{
    private long    folderId;
    private long    sortType;
    private long    sortOrderType;
    
    public ChangeFolderSortingRequest(int aprotocolVersion)
    {
        super(2098,1,aprotocolVersion);
    }
    
    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        // Reads folderId, sortType and sortOrderType in that order after the base fields. It
        // returns the position past the last one.
        int theParseLength = super.parse(aasn);

        AsnElement theASNTempobjFolderId = aasn.get(theParseLength++);

        if (!(theASNTempobjFolderId instanceof AsnInteger))
            throw new ParseException("Parameter 'folderId' is not of type ASNInteger",0);
        else
        {
            AsnInteger theASNfolderId = (AsnInteger) theASNTempobjFolderId;
            this.folderId = theASNfolderId.getValue().longValue();
        }

        AsnElement theASNTempobjSortType = aasn.get(theParseLength++);

        if (!(theASNTempobjSortType instanceof AsnInteger))
            throw new ParseException("Parameter 'sortType' is not of type ASNInteger",0);
        else
        {
            AsnInteger theASNsortType = (AsnInteger) theASNTempobjSortType;
            this.sortType = theASNsortType.getValue().longValue();
        }

        // A failure here leaves folderId and sortType already overwritten.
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
        // The append order must match parse, or the two sort values would be read back swapped.
        aasn.add(new AsnInteger(BigInteger.valueOf(folderId)));
        aasn.add(new AsnInteger(BigInteger.valueOf(sortType)));
        aasn.add(new AsnInteger(BigInteger.valueOf(sortOrderType)));
    }

    public void setFolderId(long folderId)
    {
        this.folderId = folderId;
    }

    public void setSortType(long sortType)
    {
        this.sortType = sortType;
    }

    public void setSortOrderType(long sortOrderType)
    {
        this.sortOrderType = sortOrderType;
    }
}
