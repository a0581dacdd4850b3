/*
 * Holds a time both as its ASCII content octets and as a Date. The public constructor formats a
 * Date in UTC under tag 24. The package constructor keeps octets read from an encoding with their
 * tag, 24 or 23. It parses them with the matching pattern and turns the fields, fraction and zone
 * offset into milliseconds. Encoding writes the stored octets, so a parsed value re-encodes
 * unchanged.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ASN.1 GeneralizedTime in UTC, or a parsed UTCTime (kept with its tag so that it encodes as it was read).
 */
public class ASNGeneralizedTime extends Asn1Object {

    /** Year, month, day, hour, minutes, seconds, fraction and zone; the year has 2 digits in a UTCTime. */
    private static final String TIME = "(\\d{2})(\\d{2})(\\d{2})(\\d{2})?(\\d{2})?(?:[.,](\\d+))?(Z|[+-]\\d{4})?";
    /**
     * GeneralizedTime takes a four-digit year and UTCTime below takes two; minutes, seconds,
     * fraction and zone are optional in both.
     */
    private static final Pattern GENERALIZED_TIME = Pattern.compile("(\\d{4})" + TIME);
    private static final Pattern UTC_TIME = Pattern.compile("(\\d{2})" + TIME);

    private final int tag;
    private final Date date;

    /**
     * @param date the time
     * @param withMillis whether the milliseconds are written as a fraction of the second
     */
    public ASNGeneralizedTime(Date date, boolean withMillis) {
        SimpleDateFormat format = new SimpleDateFormat(withMillis ? "yyyyMMddHHmmss.SSS'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.tag = 24;
        // Without a fraction the milliseconds are dropped so that getDate agrees with the text:
        // 1234 ms becomes 1000.
        this.date = withMillis ? new Date(date.getTime()) : new Date(date.getTime() / 1000 * 1000);
        setBytes(format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * From the content octets of a GeneralizedTime (tag 24) or UTCTime (tag 23).
     */
    ASNGeneralizedTime(byte[] content, int tag) throws ParseException {
        this.tag = tag;
        setBytes(content);
        String text = new String(content, StandardCharsets.US_ASCII);
        Matcher m = (tag == 23 ? UTC_TIME : GENERALIZED_TIME).matcher(text);
        if (!m.matches()) {
            throw new ParseException("Invalid time value: " + text, 0);
        }
        int year = Integer.parseInt(m.group(1));
        if (tag == 23) {
            // UTCTime pivots its two-digit year at 50: 49 gives 2049, and 50 gives 1950.
            year += year < 50 ? 2000 : 1900;
        }
        java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Non-lenient, so an out-of-range field such as month 13 makes getTimeInMillis throw
        // rather than roll over, and that is reported as a ParseException.
        cal.setLenient(false);
        cal.clear();
        cal.set(year, Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long millis;
        try {
            millis = cal.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new ParseException("Invalid time value: " + text, 0);
        }
        if (m.group(7) != null) {
            // The fraction scales the second: "5" adds 500 ms and "123" adds 123 ms.
            millis += Math.round(Double.parseDouble("0." + m.group(7)) * 1000);
        }
        String zone = m.group(8);
        // A missing zone is read as UTC, the same as Z.
        if (zone != null && !zone.equals("Z")) {
            int offset = (Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3))) * 60000;
            // A local time ahead of UTC is moved back: +0130 subtracts (1*60+30)*60000 = 5400000
            // ms.
            millis -= zone.charAt(0) == '+' ? offset : -offset;
        }
        this.date = new Date(millis);
    }

    /**
     * Returns a copy, so callers cannot change the stored time.
     */
    public Date getDate() {
        return new Date(date.getTime());
    }

    public Date getValue() {
        return getDate();
    }

    @Override
    public byte[] getContent() {
        return bytes.clone();
    }

    @Override
    public byte[] getEncoded() {
        return encodePrimitive(tag);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        out.write(getEncoded());
    }

    public String formatValue(String ind, boolean newLine) {
        return toIndentString(ind, newLine);
    }

    @Override
    public String toIndentString(String ind, boolean newLine) {
        return (newLine ? ind : "") + new String(bytes, StandardCharsets.US_ASCII);
    }
}
