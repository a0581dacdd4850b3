/*
 * Typed message carrying one address-book identifier string; parse reads it right after the
 * elements the superclass consumes and encode appends it after the superclass fields, so both rely
 * on the same position.
 */
package seltato;

import java.text.ParseException;

/**
 * This message sends/receives one address book entry.
 */
public class AddressBookEntryMsg extends AbstractTypedMsg {

    private String describedSecSignId;

    public AddressBookEntryMsg(int version) {
        super(2084, 1, version);
    }

    @Override
    public int parse(AsnSequence asnSeq) throws ParseException {
        int i = super.parse(asnSeq);

        // A non-UTF-8 element here aborts parsing with ParseException at offset 0 and leaves the
        // field unchanged.
        Asn1Object obj = asnSeq.get(i++); // describedSecSignId
        if (obj instanceof AsnUtf8String)
            this.describedSecSignId = obj.toString();
        else
            throw new ParseException("Parameter 'describedSecSignId' is not of type ASNUTF8String", 0);

        return i;
    }

    @Override
    public void encode(AsnSequence asnSeq) throws ParseException {
        super.encode(asnSeq);

        asnSeq.add(new AsnUtf8String(this.describedSecSignId)); // describedSecSignId
    }

/* . . . . . Setters . . . . . */

    public void setDescribedSecSignId(String describedSecSignId) {
        this.describedSecSignId = describedSecSignId;
    }

}
