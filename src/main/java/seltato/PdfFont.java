package seltato;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The encoding of a PDF font with a single-byte encoding: text is written to a content stream as
 * a literal string or as hex digits of its bytes.
 */
public class PdfFont {
    private final String name;
    private final Charset charset;

    public PdfFont(String name) {
        this(name, StandardCharsets.ISO_8859_1);
    }

    public PdfFont(String name, Charset charset) {
        this.name = name;
        this.charset = charset;
    }

    public String getName() {
        return this.name;
    }

    public String encodeLiteral(String text) {
        return new String(text.getBytes(this.charset), StandardCharsets.ISO_8859_1);
    }

    public String encodeHex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(this.charset)) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
