package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 */
public class AlgorithmIdentifier extends Asn1Object {

    private final AsnSequence sequence;
    private final Asn1ObjectId algorithm;
    private final Asn1Object parameters;

    /**
     * @param parameters the parameters, null when absent
     */
    public AlgorithmIdentifier(Asn1ObjectId algorithm, Asn1Object parameters) {
        this.algorithm = algorithm;
        this.parameters = parameters;
        sequence = new AsnSequence(true);
        sequence.add(algorithm);
        if (parameters != null) {
            sequence.add(parameters);
        }
    }

    public AlgorithmIdentifier(AsnSequence sequence) throws ParseException {
        if (sequence.size() < 1 || sequence.size() > 2 || !(sequence.get(0) instanceof Asn1ObjectId)) {
            throw new ParseException("Invalid AlgorithmIdentifier", 0);
        }
        this.sequence = sequence;
        this.algorithm = (Asn1ObjectId) sequence.get(0);
        this.parameters = sequence.size() > 1 ? sequence.get(1) : null;
    }

    public Asn1ObjectId getAlgorithm() {
        return algorithm;
    }

    public Asn1ObjectId getAlgorithmOid() {
        return algorithm;
    }

    /**
     * Returns the parameters, null when absent.
     */
    public Asn1Object getParameters() {
        return parameters;
    }

    @Override
    public byte[] getContent() {
        return sequence.getContent();
    }

    @Override
    public byte[] getEncoded() {
        return sequence.getEncoded();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        sequence.encode(out);
    }

    @Override
    public long getLength() {
        return sequence.getLength();
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        StringBuilder sb = new StringBuilder();
        if (newLine) {
            sb.append(ind);
        }
        sb.append(algorithm.toIndentString(ind, false));
        if (parameters != null && parameters != Asn1Null.INSTANCE) {
            sb.append('\n').append(parameters.toIndentString(ind + "    ", true));
        }
        return sb.toString();
    }
}
