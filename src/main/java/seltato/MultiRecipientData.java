package seltato;

import java.text.ParseException;

/**
 * CMS EnvelopedData (RFC 5652, 6): SEQUENCE { version, originatorInfo [0] OPTIONAL, recipientInfos SET,
 * encryptedContentInfo, unprotectedAttrs [1] OPTIONAL }: content encrypted for several recipients.
 */
public class MultiRecipientData extends PasswordEncryptedContent {

    private final int recipients;

    public MultiRecipientData(AsnSequence sequence) throws ParseException {
        super(sequence, sequence.get(1) instanceof Asn1TaggedObject ? 3 : 2);
        recipients = ((AsnSequence) sequence.get(sequence.get(1) instanceof Asn1TaggedObject ? 2 : 1)).size();
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        return super.toIndentString(ind, newLine) + " for " + recipients + " recipients";
    }
}
