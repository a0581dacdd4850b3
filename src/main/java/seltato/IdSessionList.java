package seltato;

import java.text.ParseException;

/**
 * Response for a list of ID session information
 *
 *
 */
public class IdSessionList extends BaseResponse
{
    // optional parameter
    private IdSession[] sessionIdSessions;

    /**
     * Creates a Response containing a list of ID sessions
     *
     * @param result
     * @param sessionIdSessions
     */
    public IdSessionList(final int result, final IdSession[] sessionIdSessions)
    {
        super(37, 1, result);
        this.sessionIdSessions = sessionIdSessions;
    }

    /**
     * Method to parse this message.
     *
     * @param seq
     * @return the next parsing position, if this still is a valid message. (newer versions of the protocol might add
     *         more parameters)
     * @throws ParseException
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException
    {
        int i = super.parse(seq);
        // If the sequence ends after the base fields, the session array keeps the value it had
        // before parse.
        if (i < seq.size())
        {
            Asn1Object obj = seq.getElement(i++);
            if (obj instanceof AsnSequence)
            {
                AsnSequence siteArray = (AsnSequence) obj;
                this.sessionIdSessions = new IdSession[siteArray.size()];
                for (int k = 0; k < this.sessionIdSessions.length; k++)
                {
                    // Each entry must itself be a sequence. Any other type makes the cast throw
                    // ClassCastException.
                    this.sessionIdSessions[k] = new IdSession((AsnSequence) siteArray.getElement(k));
                }
            }
            else
            {
                throw new ParseException("Parameter 'secSignIdSessions' is not " + "of type ASNSequenceOrSet", 0);
            }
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
        // When the array is null, nothing is written, which parse reads back as an absent list.
        if (null != sessionIdSessions)
        {
            AsnSequence sites = new AsnSequence(true);
            for (IdSession idSession : sessionIdSessions)
            {
                sites.add(idSession.toAsn());
            }
            seq.add(sites);
        }
    }
}
