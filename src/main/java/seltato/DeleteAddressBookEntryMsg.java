/*
 * Message naming one address-book identifier to delete; parse reads it as a single UTF-8 element
 * after the superclass fields and encode writes it back at the same position.
 */
package seltato;

import java.text.ParseException;

/**
 * This message deletes one address book entry.
 */
public class DeleteAddressBookEntryMsg extends AbstractMsg {

    private String describedSecSignId;

    public DeleteAddressBookEntryMsg(int messageCode, int version) {
        super(messageCode, version);
    }

    @Override
    public String getMessageName() {
        return "DeleteAddressBookEntryMsg";
    }

    @Override
    public int parse(AsnSequence asnSeq) throws ParseException {
        int i = super.parse(asnSeq);

        // A non-UTF-8 element throws ParseException at offset 0 before the field is assigned.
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

/* . . . . . Getters . . . . . */

    public String getDescribedSecSignId() {
        // Null until parse succeeds, since the class offers no setter.
        return this.describedSecSignId;
    }

}
