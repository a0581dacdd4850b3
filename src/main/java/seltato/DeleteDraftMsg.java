/*
 * Message carrying one draft id as a single integer element after the superclass fields, read by
 * parse and written by encode.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteDraftMsg extends AbstractMsg {

    private long draftId;

public DeleteDraftMsg(int messageCode, int version)
{
    super(messageCode, version);
}

@Override
public String getMessageName()
{
    return "DeleteDraftMsg";
}

public long getDraftId()
{
    return this.draftId;
}

@Override
public int parse(AsnSequence seq) throws ParseException
{
    int i = super.parse(seq);
    
    // The id is narrowed from the decoded BigInteger with longValue; any other element type throws
    // ParseException at offset 0.
    Asn1Object obj = seq.get(i++);
    if (obj instanceof Asn1Integer)
        this.draftId = ((Asn1Integer)obj).getValue().longValue();
    else
        throw new ParseException("Parameter 'draftID' is not of type ASNInteger", 0);
    return i;
}

@Override
public void encode(AsnSequence seq) throws ParseException
{
    super.encode(seq);
    seq.add(new Asn1Integer(BigInteger.valueOf(this.draftId)));
}

}
