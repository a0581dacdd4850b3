package seltato;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A value that can be written in its ASN.1 DER form.
 */
public interface Asn1Encodable {

    /**
     * Writes the complete DER encoding (tag, length and content).
     */
    void encode(OutputStream out) throws IOException;

    /**
     * Returns the complete DER encoding.
     */
    byte[] getEncoded() throws IOException;
}
