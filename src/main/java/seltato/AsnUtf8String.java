package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 character string: a UTF8String, or another string type kept with its universal tag number.
 */
public class AsnUtf8String extends Asn1Object {

    private final int tag;

    public AsnUtf8String(String value) {
        this(value.getBytes(StandardCharsets.UTF_8), 12);
    }

    /**
     * From the content octets of the string type with universal tag number tag.
     */
    protected AsnUtf8String(byte[] content, int tag) {
        this.tag = tag;
        setBytes(content);
    }

    private Charset charset() {
        switch (tag) {
        case 12:
            return StandardCharsets.UTF_8;
        case 28:
            return Charset.forName("UTF-32BE");
        default:
            return StandardCharsets.ISO_8859_1;
        }
    }

    @Override
    public boolean isCharacterString() {
        return true;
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

    @Override
    public String toIndentString(String ind, boolean newLine) {
        return (newLine ? ind : "") + this;
    }

    /**
     * Returns the string value.
     */
    @Override
    public String toString() {
        return new String(bytes, charset());
    }
}
