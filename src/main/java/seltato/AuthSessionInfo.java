/*
 * Reads and writes an authentication session record: a numeric session id, an expiry time and a
 * block of pass icon bytes, placed after the fields the parent sequence handles. parse lets the
 * parent consume its elements first, then continues from the index it returns, type-checking each
 * element and throwing ParseException on a mismatch. encode mirrors that order exactly, so a
 * written record parses back into the same three values. The setters are how a caller fills the
 * fields before encode.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class AuthSessionInfo extends ClientVersionInfoSequence {

    /**
     * Read through longValue, so an incoming INTEGER wider than 64 bits keeps only its low 64
     * bits.
     */
    private long authSessionId;
    private Date expirationDate;
    private byte[] passIcons;
    private int version;

    /**
     * The parent receives the fixed values 5001 and 1; the caller's version is kept in this
     * class's own field.
     */
    public AuthSessionInfo( int version) {
        super(5001, 1);
        this.version = version;
    }

    @Override
    public int parse( AsnSequence ASNInput) throws ParseException {
        // The parent's elements come first; each read below post-increments index, so the returned
        // value points just past the icons for any caller that continues.
        int index = super.parse(ASNInput);

        final Asn1Object authSessionObject = ASNInput.get(index++);
        if (authSessionObject instanceof Asn1Integer) {
            this.authSessionId = ((Asn1Integer) authSessionObject).getValue().longValue();
        } else {
            throw new ParseException("Parameter 'authSessionID' is not of type ASNInteger", 0);
        }

        final Asn1Object expirationDateObject = ASNInput.get(index++);
        if (expirationDateObject instanceof ASNGeneralizedTime) {
            this.expirationDate = ((ASNGeneralizedTime) expirationDateObject).getDate();
        } else {
            throw new ParseException("Parameter 'expirationDate' is not of type ASNTime", 0);
        }

        final Asn1Object passIconsObject = ASNInput.get(index++);
        if (passIconsObject instanceof Asn1OctetString) {
            // getOctets may throw IOException; it is logged and rethrown as ParseException so
            // callers handle one exception type.
            try {
                this.passIcons = ((Asn1OctetString) passIconsObject).getOctets();
            } catch (IOException ioException) {
                Log.logException(ioException);
                throw new ParseException("Could not read PassIcons value: " +  ioException.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'passIcons' is not of type ASNOctetString", 0);
        }

        return index;
    }

    @Override
    public void encode( AsnSequence ASNoutput) throws ParseException {
        super.encode(ASNoutput);
        // Appended in the order parse reads: id, expiry, icons; changing either side alone breaks
        // reading back.
        ASNoutput.add(new Asn1Integer(BigInteger.valueOf(authSessionId)));
        ASNoutput.add(new ASNGeneralizedTime(expirationDate, true));
        ASNoutput.add(new Asn1OctetString(passIcons));
    }

    public void setAuthSessionId(long au) {
        this.authSessionId = au;

    }
    public void setExpirationDate(Date exDate) {
        this.expirationDate = exDate;

    }
    public void setPassIcons(byte[] icons) {
        this.passIcons = icons;

    }

}
