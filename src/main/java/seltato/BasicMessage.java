package seltato;

import java.text.ParseException;

/**
 * Basic message without additional parameters.
 *
 *
 */
public class BasicMessage extends ClientVersionInfoSequence
{
    public BasicMessage()
    {
        // Fixed defaults: tag 54, version 1.
        this(54, 1);
    }

    public BasicMessage(final int tag, final int version)
    {
        super(tag, version);
    }

    /**
     * Method to parse required attributes.
     *
     * @param seq
     *            sequence to parse
     * @return i value after parsing
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException
    {
        return super.parse(seq);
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
    }
}
