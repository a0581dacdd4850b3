package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * The content timestamp attribute, holding a single time stamp token.
 * 
 */
public class ContentTimestampAttribute extends Attribute {

    private TimeStampToken timeStamp;

    /**
     * Create the content timestamp from its ASN.1 sequence.
     * 
     * @param contentTimeStampSet
     *            the given ASN.1 encoded sequence
     * @throws ParseException
     */
    public ContentTimestampAttribute(final AsnSequence contentTimeStampSet) throws ParseException {
        super(Asn1ObjectId.copy(Asn1ObjectId.CONTENT_TIME_STAMP), contentTimeStampSet);
        if (contentTimeStampSet.size() != 1) {
            Log.error("contentTimeStampSet = " + contentTimeStampSet);
            throw new ParseException("ContentTimeStamp attribute shall have only one value.", 0);
        }
        try {
            timeStamp = new TimeStampToken((AsnSequence) contentTimeStampSet.get(0));
        } catch (final IOException e) {
            Log.exception(e);
            throw new ParseException("IOExceptioin in ContentTimeStamp attribute: " + e.getMessage(), 0);
        }
    }

    /**
     * Return the time stamp data.
     * 
     * @return the time stamp data
     */
    public TimeStampToken getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toIndentString(final String ind, boolean newLine) throws ParseException {
        final String ind_plus = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine)
            sb.append(ind);
        sb.append("{\n");
        sb.append(getType().toIndentString(ind_plus, true) + '\n');
        sb.append(timeStamp.toIndentString(ind_plus, true) + "\n");
        sb.append(ind + "}");
        return sb.toString();
    }
}
