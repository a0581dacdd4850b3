package seltato;

import java.text.ParseException;

/**
 * Message carrying an additional version number.
 *
 *
 */
public class VersionedMessage extends ClientVersionInfoSequence
{
    private String additionalVersion;

    public VersionedMessage(int tag, int version)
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
        // The superclass fields come first. The extra version string is read at the index they
        // leave.
        int i = super.parse(seq);
        Asn1Object obj = seq.getElement(i++);
        if (obj instanceof AsnUtf8String)
        {
            this.additionalVersion = obj.toString();
        }
        else
        {
            throw new ParseException("Parameter 'versionNumber' is not of " + "type ASNUTF8String", 0);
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
        // Appended after the superclass fields, matching the position parse reads.
        seq.add(new AsnUtf8String(this.additionalVersion));
    }
}
