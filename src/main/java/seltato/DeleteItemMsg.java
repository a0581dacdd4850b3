/*
 * Message that deletes a batch of items: a flag for whether they are documents, then two nested
 * integer sequences, one of item ids and one of item type codes. parse rebuilds both lists from
 * the nested sequences after the superclass fields, and encode writes the flag and both sequences
 * back in the same order.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class DeleteItemMsg extends AbstractMsg {

    private boolean isDocument;

    private List<Long> itemIds;
    private List<Integer> typeOfItems;

public DeleteItemMsg(int messageCode, int version)
{
    super(messageCode, version);
}

@Override
public String getMessageName()
{
    return "DeleteItemMsg";
}

@Override
public int parse(AsnSequence seq) throws ParseException
{
    int i = super.parse(seq);

    Asn1Object obj = seq.get(i++);
    if (obj instanceof AsnBoolean)
        this.isDocument = ((AsnBoolean)obj).getValue();
    else
        throw new ParseException("Parameter 'isDocument' is not of type ASNBoolean", 0);

    // Both nested sequences are checked element by element; one non-integer entry aborts with
    // ParseException, and an empty nested sequence yields an empty list, not null.
    obj = seq.get(i++);
    if (obj instanceof AsnSequence) {
        AsnSequence inner = (AsnSequence)obj;
        // A fresh list replaces any earlier one on each parse.
        this.itemIds = new LinkedList<Long>();
        for (int itemSeqParam = 0; itemSeqParam < inner.size(); itemSeqParam++) {
            obj = inner.get(itemSeqParam);
            if (obj instanceof Asn1Integer)
                this.itemIds.add(((Asn1Integer)obj).getValue().longValue());
            else
                throw new ParseException("Parameter 'itemSeqParam' is not of type ASNInteger", 0);
        }
    }
    else
        throw new ParseException("Parameter 'itemIds' is not of type ASNSequenceOrSet", 0);

    obj = seq.get(i++); // typeOfItems
    if (obj instanceof AsnSequence) {
        AsnSequence inner = (AsnSequence)obj;
        // Type codes are narrowed with intValue, item ids with longValue.
        this.typeOfItems = new LinkedList<Integer>();
        for (int typeSeqParam = 0; typeSeqParam < inner.size(); typeSeqParam++) {
            obj = inner.get(typeSeqParam);
            if (obj instanceof Asn1Integer)
                this.typeOfItems.add(((Asn1Integer)obj).getValue().intValue());
            else
                throw new ParseException("Parameter 'typeSeqParam' is not of type ASNInteger", 0);
        }
    }
    else
        throw new ParseException("Parameter 'typeOfItems' is not of type ASNSequenceOrSet", 0);

    // Three top-level elements are consumed regardless of how many entries the nested sequences
    // hold.
    return i;
}

@Override
public void encode(AsnSequence seq) throws ParseException
{
    super.encode(seq);

    seq.add(AsnBoolean.of(this.isDocument)); // isDocument

    // A null list encodes as an empty nested sequence, so the element count parse expects still
    // holds.
    AsnSequence inner = new AsnSequence(true); // itemIds
    if (this.itemIds != null)
        for (Long item : this.itemIds)
            inner.add(new Asn1Integer(BigInteger.valueOf(item)));
    seq.add(inner);

    inner = new AsnSequence(true); // typeOfItems
    if (this.typeOfItems != null)
        for (Integer type : this.typeOfItems)
            inner.add(new Asn1Integer(BigInteger.valueOf(type)));
    seq.add(inner);
}

/* . . . . . Getters . . . . . */

public boolean isDocument()
{
    return isDocument;
}

public List<Long> getItemIds()
{
    return itemIds;
}

public List<Integer> getTypeOfItems()
{
    return typeOfItems;
}

}
