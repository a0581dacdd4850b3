/*
 * Wraps a CMS EncryptedData sequence that has already been parsed. It reads the content type and
 * the encryption algorithm from its encryptedContentInfo, and keeps the whole sequence for
 * encoding. Subclasses whose structure puts encryptedContentInfo at another position pass that
 * index.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * CMS EncryptedData (RFC 5652, 8): SEQUENCE { version, encryptedContentInfo SEQUENCE { contentType,
 * contentEncryptionAlgorithm, encryptedContent [0] IMPLICIT OPTIONAL }, unprotectedAttrs [1] OPTIONAL }, whose key
 * comes from a password.
 */
public class PasswordEncryptedContent extends Asn1Object {

    /**
     * Kept so that encode writes the parsed structure itself, including parts this class does not
     * read, such as unprotectedAttrs.
     */
    private final AsnSequence sequence;
    protected final Asn1ObjectId contentType;
    protected final AlgorithmIdentifier encryptionAlgorithm;

    public PasswordEncryptedContent(AsnSequence sequence) throws ParseException {
        // Index 1 skips the version, which sits at position 0.
        this(sequence, 1);
    }

    /**
     * @param index the position of the encryptedContentInfo in the sequence
     */
    protected PasswordEncryptedContent(AsnSequence sequence, int index) throws ParseException {
        this.sequence = sequence;
        try {
            AsnSequence info = (AsnSequence) sequence.get(index);
            contentType = (Asn1ObjectId) info.get(0);
            encryptionAlgorithm = new AlgorithmIdentifier((AsnSequence) info.get(1));
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid " + getClass().getSimpleName() + ": " + e, 0);
        }
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        sequence.encode(out);
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        return (newLine ? ind : "") + "encrypted " + contentType.toIndentString(ind, false) + " with "
                + encryptionAlgorithm.getAlgorithm().toIndentString(ind, false);
    }
}
