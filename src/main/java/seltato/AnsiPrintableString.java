/*
 * Stores the text's ISO-8859-1 bytes under universal tag 19, reusing the UTF-8 string type's
 * encoding.
 */
package seltato;

import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 PrintableString.
 */
public class AnsiPrintableString extends AsnUtf8String {

    public AnsiPrintableString(String value) {
        super(value.getBytes(StandardCharsets.ISO_8859_1), 19);
    }

    AnsiPrintableString(byte[] content) {
        super(content, 19);
    }
}
