package seltato;

/**
 * A SignedData that is written as it is produced, in the BER indefinite length form.
 */
public class StreamingSignedData extends SignedData {

    public StreamingSignedData(AsnSequence sequence) {
        super(sequence, false);
    }
}
