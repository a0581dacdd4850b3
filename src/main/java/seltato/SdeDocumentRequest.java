/*
 * Sends one document. parse expects a nested ASN.1 sequence after the base elements and converts
 * it with the inherited decodeSdeDocument, while encode appends whatever encodeSdeDocument builds
 * from the stored document.
 */
package seltato;

import java.text.ParseException;

import welroren.mobile.portal.bo.SdeDocument;

public class SdeDocumentRequest extends AbstractTypedMsg
{
    private SdeDocument document;

    public SdeDocumentRequest(int aprotocolVersion)
    {
        // The leading base values are fixed to 2054 and 1.
        super(2054,1,aprotocolVersion);
    }

    @Override
    public int parse(AsnSequence aasn) throws ParseException
    {
        int theParseLength = super.parse(aasn);

        Asn1Object theASNTempobjDocumentIdList = aasn.get(theParseLength++);

        if (!(theASNTempobjDocumentIdList instanceof AsnSequence))
            throw new ParseException("Parameter 'document' is not of type ASNSequenceOrSet",0);
        else this.document = decodeSdeDocument((AsnSequence)theASNTempobjDocumentIdList);

        return theParseLength;
    }

    @Override
    public void encode(AsnSequence aasn) throws ParseException
    {
        super.encode(aasn);
        // The document field stays null until setDocument or parse assigns it.
        aasn.add(encodeSdeDocument(document));
    }

    public void setDocument(SdeDocument document)
    {
        this.document = document;
    }
}
