package seltato;

import java.text.ParseException;

/**
 * Message to transfer the restoration code.
 *
 *
 */
public class RestorationCodeMessage extends BaseResponse
{

    //mandatory parameters
    private String restorationCode;

    /**
     * Creates the message.
     *
     * @param version
     *            protocol version
     * @param restorationCode
     *            restoration code
     */
    public RestorationCodeMessage(final int version, final String restorationCode)
    {
        super(version);
        this.setTag(43);
        this.restorationCode = restorationCode;
    }

    /**
     * Method to parse this message.
     *
     * @param seq
     *            sequence to parse
     * @return the next parsing position, if this still is a valid message. (newer versions of the protocol might add
     *         more parameters)
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException
    {
        int i = super.parse(seq);
        // The code must be the first element after the base fields. If it is missing or has
        // another type, parse fails.
        Asn1Object obj = seq.getElement(i++);

        if (obj instanceof AsnUtf8String)
        {
            this.restorationCode = obj.toString();
        }
        else
        {
            throw new ParseException("Parameter 'restorationCode' is not of " + "type ASNUTF8String", 0);
        }

        return i;
    }

    /**
     * Method to encode required attributes.
     *
     * @param seq
     *            sequence to fill
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    @Override
    public void encode(final AsnSequence seq) throws ParseException
    {
        super.encode(seq);
        // Written in the position parse reads from. Encode and parse must stay aligned.
        seq.add(new AsnUtf8String(this.restorationCode));
    }
}
