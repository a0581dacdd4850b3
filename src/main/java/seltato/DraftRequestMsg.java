/*
 * Typed message requesting one draft by id; parse reads the id as a single integer element after
 * the superclass fields and encode writes it back in that position.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * This message requests a draft by its id.
 */
public class DraftRequestMsg extends AbstractTypedMsg {

    private long draftId;

    public DraftRequestMsg(int version) {
        super(2072, 1, version);
    }

    @Override
    public int parse(AsnSequence asnSeq) throws ParseException {
        int i = super.parse(asnSeq);

        // A non-integer element throws ParseException at offset 0; the id is narrowed with
        // longValue.
        Asn1Object obj = asnSeq.get(i++);
        if (obj instanceof Asn1Integer)
            this.draftId = ((Asn1Integer)obj).getValue().longValue();
        else
            throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);

        return i;
    }

    @Override
    public void encode(AsnSequence asnSeq) throws ParseException {
        super.encode(asnSeq);

        asnSeq.add(new Asn1Integer(BigInteger.valueOf(this.draftId)));
    }

/* . . . . . Setters . . . . . */

    public void setDraftId(final long draftId) {
        // Must be set before encode; unset, the id goes out as 0.
        this.draftId = draftId;
    }

}
