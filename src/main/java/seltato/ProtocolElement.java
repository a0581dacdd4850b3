package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Base class for the protocol messages.
 *
 *
 */
public abstract class ProtocolElement
{
    private int tag;
    private int version;

    /**
     * Constructor for this message. All the fields has to be assigned later on.
     *
     * @param tag tag for the message
     * @param version version of the message
     */
    protected ProtocolElement(final int tag, final int version)
    {
        this.tag = tag;
        this.version = version;
    }

    /**
     * toAsn method.
     *
     * @return request converted to ASNSequence
     * @throws ParseException
     */
    public AsnSequence toAsn() throws ParseException
    {
        // The header carries the tag and version. The body follows as a separate sequence.
        AsnSequence header = new AsnSequence(true);
        header.add(new ASNEnumerated(BigInteger.valueOf(getTag())));
        header.add(new Asn1Integer(BigInteger.valueOf(getVersion())));
        AsnSequence newSeq = new AsnSequence(true);
        newSeq.add(header);
        newSeq.add(this.encodeBody());
        return newSeq;
    }

    /**
     * Method to parse required attributes.
     *
     * @param seq
     *            the sequence(request) to be parsed.
     * @return the next parsing position, if this still is a valid message. (newer versions of the protocol might add
     *         more parameters)
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    public int parse(final AsnSequence seq) throws ParseException
    {
        // No base fields, so subclasses start reading at index 0.
        return 0;
    }

    /**
     * Method to parse optional/tagged parameter.
     *
     * @param obj
     *            the tagged object to parse
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    public void handleTagged(final Asn1TaggedObject obj) throws ParseException
    {
        // Tags of 10000 and above are critical and must be understood. Lower unknown tags are
        // ignored so that newer senders can add optional fields.
        if (obj.getTag() >= 10000)
        {
            // this is a critical extension, that we do not understand. Because of this, we must throw an exception.
            throw new ParseException("Unknown critical parameter with tag: " + obj.getTag() + ".", 0);
        }
    }

    /**
     * Method to parse all the optional parameter.
     *
     * @param seq
     *            the sequence to parse
     * @param i
     *            the starting element number
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    public void parseOptional(final AsnSequence seq, final int i) throws ParseException
    {
        int j = i;
        // Every element after the required fields must be tagged. Any untagged element fails the
        // whole parse.
        while (j < seq.size())
        {
            Asn1Object obj = seq.getElement(j++);
            if (obj instanceof Asn1TaggedObject)
            {
                handleTagged((Asn1TaggedObject) obj);
            }
            else
            {
                throw new ParseException("Optional parameter is not an " + "ASNTaggedObject", 0);
            }
        }
    }

    /**
     * Method to encode the mandatory attributes.
     *
     * @param seq
     *            the sequence to be filled
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    public void encode(final AsnSequence seq) throws ParseException
    {
    // nothing
    }

    /**
     * Method to encode all the optional parameters.
     *
     * @param seq
     *            the sequence to be filled
     */
    public void encodeOptional(final AsnSequence seq)
    {
    // nothing
    }

    /**
     * Default parsing: First mandatory parameter, then optional parameter.
     *
     * @param seq
     *            the sequence to be parsed.
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    public void parseAll(final AsnSequence seq) throws ParseException
    {
        // The index returned by parse marks the boundary between required and optional elements.
        // If a subclass miscounts, required fields end up in the optional pass.
        int nextElement = parse(seq);
        if (nextElement < seq.size())
        {
            parseOptional(seq, nextElement);
        }
    }

    /**
     * Method to encode the elements of the message.
     *
     * @return this message in the form of ASNSequence.
     * @throws ParseException
     *             in case some object doesn't comply with the required type.
     */
    public AsnSequence encodeBody() throws ParseException
    {
        AsnSequence seq = new AsnSequence(true);
        // Required fields must come before optional ones, the same order parseAll expects.
        encode(seq);
        encodeOptional(seq);
        return seq;
    }

    /**
     * Returns the tag of this request
     *
     * @return tag
     */
    public int getTag()
    {
        return tag;
    }

    /**
     * Sets the tag of this request
     *
     * @param tag tag
     */
    public void setTag(final int tag)
    {
        this.tag = tag;
    }

    /**
     * Returns the version of this request
     *
     * @return version
     */
    public int getVersion()
    {
        return version;
    }
}
