package seltato;

/**
 * An ASN.1 IA5String (ASCII).
 */
public class IA5String extends AsnUtf8String {

    /**
     * @param ascii the content octets
     * @param tag the universal tag number, 0x16
     */
    public IA5String(byte[] ascii, byte tag) {
        super(ascii, tag);
    }
}
