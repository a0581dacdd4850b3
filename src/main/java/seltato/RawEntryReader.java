package seltato;

import java.text.ParseException;

/**
 * Reads a raw signature: a bare CMS SignedData that no ContentInfo wraps. Its content is given apart from it.
 */
public class RawEntryReader extends CmsSignatureData {

    private final SignedData signedData;

    public RawEntryReader(byte[] data) throws ParseException {
        this(data, new SignedData(data));
    }

    private RawEntryReader(byte[] data, SignedData signedData) {
        super(data, signedData);
        this.signedData = signedData;
    }

    /**
     * The structure of the signature as text.
     *
     * @param contentOnly whether only the content is shown, without signers and certificates
     */
    public String toDisplayString(String ind, boolean newLine, boolean contentOnly) {
        try {
            return signedData.toIndentStringDetailed(ind, newLine, contentOnly);
        } catch (ParseException e) {
            return "Unreadable signature: " + e.getMessage();
        }
    }
}
