package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Wraps an ASN.1 sequence holding an optional forward certificate and an optional reverse
 * certificate.
 */
public class CrossCertificatePair extends Asn1Object implements Asn1Encodable {

    private AsnSequence sequence;
    private CertificateParser forward;
    private CertificateParser reverse;
    /**
     * Parsing is deferred until one of the two certificates is first requested.
     */
    private boolean needsParse;

    public CrossCertificatePair(AsnSequence sequence) {
        this.sequence = sequence;
        this.needsParse = true;
    }

    /**
     * Parses the tagged forward (tag 0) and reverse (tag 1) certificates.
     *
     * @throws ParseException In case of an invalid certificate format.
     */
    public void parse() throws ParseException {
        for (int i = 0; i < this.size(); i++) {
            // Every element must be a tagged object holding a sequence. Anything else fails with a
            // ClassCastException.
            Asn1TaggedObject element = (Asn1TaggedObject) sequence.get(i);
            switch (element.getTagNumber()) {
                case 0:
                    forward = new CertificateParser((AsnSequence) element.getObject());
                    break;
                case 1:
                    reverse = new CertificateParser((AsnSequence) element.getObject());
                    break;
                // Unknown tags are ignored. A repeated tag keeps the last certificate parsed.
                default:
                    break;
            }
        }
        // Set only after every element was parsed, so a failed parse is retried on the next
        // access.
        needsParse = false;
    }

    /**
     * Returns the forward certificate, parsing the pair on first access.
     *
     * @return CertificateParser
     * @throws ParseException In case of an invalid certificate format.
     */
    public CertificateParser getForward() throws ParseException {
        if (needsParse) {
            parse();
        }
        return forward;
    }

    /**
     * Returns the reverse certificate, parsing the pair on first access.
     *
     * @return CertificateParser
     * @throws ParseException In case of an invalid certificate format.
     */
    public CertificateParser getReverse() throws ParseException {
        if (needsParse) {
            parse();
        }
        return reverse;
    }

    /**
     * Number of elements in the underlying sequence.
     *
     * @return int
     */
    public int size() {
        return sequence.size();
    }

    @Override
    public byte[] getEncoded() {
        // Encoding uses the stored sequence, so parsing never changes the output bytes.
        return this.sequence.getEncoded();
    }

    @Override
    public void encode(OutputStream out)
            throws IOException {
        this.sequence.encodeTo(out);
    }

    @Override
    public long getLength() {
        return this.sequence.getContentLength();
    }

    @Override
    public long getHeaderLength() {
        return this.sequence.getHeaderLength();
    }


    @Override
    public String toIndentString(String indent, boolean onFirstLine) throws ParseException {
        // Nested certificates are indented four spaces deeper. A missing half is left out.
        String indent0 = indent + "    ";
        StringBuilder output = new StringBuilder();
        if (onFirstLine) {
            output.append(indent);
        }
        output.append("{\n");

        if (getForward() != null) {
            output.append(indent0 + "[forward]\n");
            output.append(getForward().toStringIndented(indent0, true) + '\n');
        }
        if (getReverse() != null) {
            output.append(indent0 + "[reverse]\n");
            output.append(getReverse().toStringIndented(indent0, true) + '\n');
        }
        output.append(indent);
        output.append("}");

        return output.toString();
    }
}
