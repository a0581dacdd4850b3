/*
 * Sender-side form of a folder sorting change. A caller sets the folder ID, sort type and sort
 * order type, and encode writes them as three ASN.1 integers after the base class's elements.
 * parse reads the same three back in that order and throws ParseException at the first element
 * that is not an integer.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class ChangeFolderSortingRequest extends AbstractTypedMsg
{
    private long    folderId;
    private long    sortType;
    private long    sortOrderType;
    
    public ChangeFolderSortingRequest(int aprotocolVersion)
    {
        // The constructor fixes the leading base values to 2098 and 1.
        super(2098,1,aprotocolVersion);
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

        Asn1Object theASNTempobjSortType = aasn.get(theParseLength++);

        // If this check fails, folderId has already been overwritten while both sort fields keep
        // their earlier values.
        if (!(theASNTempobjSortType instanceof Asn1Integer))
            throw new ParseException("Parameter 'sortType' is not of type ASNInteger",0);
        else
        {
            Asn1Integer theASNsortType = (Asn1Integer) theASNTempobjSortType;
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
        aasn.add(new Asn1Integer(BigInteger.valueOf(folderId)));
        aasn.add(new Asn1Integer(BigInteger.valueOf(sortType)));
        aasn.add(new Asn1Integer(BigInteger.valueOf(sortOrderType)));
    }

    /**
     * The setters do no validation, so values are encoded exactly as set, and fields never set
     * encode as 0.
     */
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
