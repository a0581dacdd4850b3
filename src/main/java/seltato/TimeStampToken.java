package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * A time stamp token (RFC 3161) under the second name that the signature readers use; see {@link TimestampToken}.
 */
public class TimeStampToken extends TimestampToken {

    public TimeStampToken(AsnSequence contentInfo) throws IOException, ParseException {
        super(contentInfo);
    }
}
