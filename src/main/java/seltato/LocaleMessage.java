/*
 * Request ending in a mandatory UTF-8 locale language code after the base request fields; parse
 * and encode use the same position.
 */
package seltato;

import java.text.ParseException;

public class LocaleMessage extends AbstractSecSignIdRequest {

    public LocaleMessage(int tag, int v) {
        super(tag, v);
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int index = super.parse(seq);

        Asn1Object o = seq.get(index++);
        if (o instanceof AsnUtf8String) {
            localeLanguageCode = o.toString();
        } else {
            throw new ParseException("Parameter 'localeLanguageCode' is not of type ASNUTF8String", 0);
        }
        return index;
    }

    @Override
    public void encode(AsnSequence seq) throws java.text.ParseException {
        super.encode(seq);
        seq.add(new AsnUtf8String(localeLanguageCode));
    }

    /**
     * Protected, so subclasses can read or assign it. It is null until parse or a subclass sets
     * it, and encode writes it unconditionally.
     */
    protected String localeLanguageCode;
}
