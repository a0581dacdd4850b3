package seltato;

import java.text.ParseException;

/**
 * Message telling whether a permission was granted.
 *
 *
 */
public class PermissionGrantedMessage extends BaseResponse
{

    private boolean permissionGranted;

    /**
     * Creates the message.
     *
     * @param version message version
     * @param granted whether the permission is granted
     */
    public PermissionGrantedMessage(final int version, final boolean granted)
    {
        super(version);
        this.setTag(55);
        this.permissionGranted = granted;
    }

    /**
     * Method to parse required attributes.
     *
     * @param seq Sequence to parse
     * @return i value after parsing
     * @throws ParseException in case some object doesn't comply with the required type.
     */
    @Override
    public int parse(final AsnSequence seq) throws ParseException {
        int i = super.parse(seq);
        // The catch rewraps every exception, including the type-mismatch ParseException, so the
        // caller sees the prefixed message.
        try {
            Asn1Object obj = seq.getElement(i++);

            if (obj instanceof AsnBoolean) {
                this.permissionGranted = ((AsnBoolean) obj).getValue();
            } else {
                throw new ParseException("Parameter 'permissionGranted' is not of type ASNBoolean",
                        0);
            }

        } catch (Exception e) {
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }

        return i;
    }

    /**
     * Method to encode the mandatory attributes.
     *
     * @param seq Sequence to fill
     * @throws ParseException in case some object doesn't comply with the required type.
     */

    @Override
    public void encode(final AsnSequence seq) throws ParseException {
        super.encode(seq);
        // Always written, whether true or false.
        seq.add(AsnBoolean.of(permissionGranted));
    }
}
