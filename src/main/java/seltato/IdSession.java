package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * One entry of an {@link IdSessionList}: the type of a portal session and the time it was
 * stored, both as integers.
 */
public class IdSession
{
    private int sessionType; /* INTEGER */
    private long storedTimestamp; /* INTEGER */

    /**
     * Decodes the session entry from the specified sequence.
     *
     * @param seq sequence to parse
     * @throws ParseException in case some object doesn't comply with the required type.
     */
    public IdSession(final AsnSequence seq) throws ParseException
    {
        Asn1Object obj = seq.getElement(0);
        if (obj instanceof Asn1Integer) {
            this.sessionType = ((Asn1Integer) obj).getValue().intValue();
        } else {
            throw new ParseException("Parameter 'sessionType' is not of type ASNInteger", 0);
        }
        obj = seq.getElement(1);
        if (obj instanceof Asn1Integer) {
            this.storedTimestamp = ((Asn1Integer) obj).getValue().longValue();
        } else {
            throw new ParseException("Parameter 'storedTimestamp' is not of type ASNInteger", 0);
        }
    }

    /** The entry of the portal session. */
    public IdSession(final PortalSession session)
    {
        this.sessionType = session.getSessionType();
        this.storedTimestamp = session.getStoredTimestamp();
    }

    /**
     * Encodes this entry in the order the sequence constructor reads it.
     *
     * @return the encoded sequence
     */
    public AsnSequence toAsn()
    {
        AsnSequence seq = new AsnSequence(true);
        seq.add(new Asn1Integer(BigInteger.valueOf(this.sessionType)));
        seq.add(new Asn1Integer(BigInteger.valueOf(this.storedTimestamp)));
        return seq;
    }
}
