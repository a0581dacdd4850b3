package seltato;

/**
 * A PDF produced by signing or sealing, by its file name.
 */
public class PdfDocument extends SignedDocument {

    public PdfDocument(String fileName, byte[] content) {
        super(fileName, content);
    }

    public String getFileName() {
        return getName();
    }

    public byte[] getContent() {
        return getBytes();
    }
}
