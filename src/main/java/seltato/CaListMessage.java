package seltato;

import java.text.ParseException;

/**
 * Message carrying the CA list.
 *
 *
 */
public class CaListMessage extends BaseResponse
{

    //mandatory parameters
    private byte[][] caList;

    /**
     * Creates the message.
     *
     * @param version
     *            message version
     * @param caList
     *            list of CA entries
     */
    public CaListMessage(final int version, final byte[][] caList)
    {
        super(version);
        this.setTag(57);
        this.caList = caList;
    }

    /**
     * Method to parse this message.
     *
     * @param seq
     *            Sequence to parse
     * @return the next parsing position, if this still is a valid message. (newer versions of the protocol might add
     *         more parameters)
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException
    {
        int i = super.parse(seq);
        // The catch below wraps every exception, including the type-mismatch ParseException and
        // ClassCastException on entries, into one ParseException with a prefixed message.
        try
        {
            Asn1Object obj = seq.getElement(i++);
            if (obj instanceof AsnSequence)
            {
                AsnSequence caListSeq = (AsnSequence) obj;
                // The array size follows the encoded sequence. An empty sequence gives an empty
                // array, not null.
                this.caList = new byte[caListSeq.size()][];
                for (int k = 0; k < this.caList.length; k++)
                {
                    this.caList[k] = ((Asn1OctetString) caListSeq.getElement(k)).getValue();
                }
            }
            else
            {
                throw new ParseException("Parameter 'caList' is not of type ASNSequenceOrSet", 0);
            }
        }
        catch (Exception e)
        {
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }

        return i;
    }

    /**
     * Method to encode the mandatory attributes.
     *
     * @param seq
     *            sequence to fill
     */
    @Override
    public void encode(final AsnSequence seq) throws ParseException
    {
        super.encode(seq);
        // caList must be set. A null array makes the for-each throw NullPointerException. An empty
        // array writes an empty sequence.
        AsnSequence caListSeq = new AsnSequence(true);
        for (byte[] cert : this.caList)
        {
            caListSeq.add(new Asn1OctetString(cert));
        }
        seq.add(caListSeq);
    }
}
