/*
 * Finds each /ByteRange in the raw PDF bytes and takes the hex string between its two ranges as
 * one signature's CMS container. For each signature it keeps four parallel lists: the SignedData,
 * its encoded bytes, the two signed chunks and the signature dictionary. The CmsSignatureData
 * hooks then serve a signature by its index in file order. All parsing happens in the constructor,
 * and a malformed range or /Contents fails the whole object with a ParseException.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the signatures embedded in a PDF: each signature dictionary with a /ByteRange is one entry, whose
 * /Contents is a detached CMS SignedData over the bytes that the byte range names.
 */
public class PdfSignatureData extends CmsSignatureData {

    /**
     * Four decimal numbers: the offset and length of the first range, then the offset and length
     * of the second.
     */
    private static final Pattern BYTE_RANGE =
            Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]");

    /**
     * These lists share one index per signature and are filled together in the constructor.
     */
    private final List<SignedData> signatures = new ArrayList<>();
    private final List<byte[]> encoded = new ArrayList<>();
    private final List<byte[][]> chunks = new ArrayList<>();
    private final List<PdfDictionary> dictionaries = new ArrayList<>();

    public PdfSignatureData(byte[] data) throws ParseException {
        super(data, null);
        // ISO-8859-1 maps each byte to exactly one char, so match offsets in text are also byte
        // offsets in data.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Matcher m = BYTE_RANGE.matcher(text);
        while (m.find()) {
            int start1 = Integer.parseInt(m.group(1)), length1 = Integer.parseInt(m.group(2));
            int start2 = Integer.parseInt(m.group(3)), length2 = Integer.parseInt(m.group(4));
            // the gap between the two ranges is the hex string <...> of /Contents
            if (start1 + length1 + 2 > start2 || start2 + length2 > data.length || data[start1 + length1] != '<') {
                // The index named is the one this signature would have received.
                throw new ParseException("Invalid byte range of signature " + signatures.size(), m.start());
            }
            // Skips the '<' and the one byte before start2. For example, with [0 100 300 50],
            // bytes 101 to 298 are read as hex, and bytes 0-99 and 300-349 are the signed chunks.
            String hex = new String(data, start1 + length1 + 1, start2 - start1 - length1 - 2, StandardCharsets.ISO_8859_1);
            byte[] cms;
            try {
                // Whitespace inside the hex string is dropped first. An odd length or a non-hex
                // character makes parseHex throw IllegalArgumentException, which is reported with
                // the signature's index.
                cms = Asn1Parser.decode(HexFormat.of().parseHex(hex.replaceAll("\\s", ""))).getEncoded();
            } catch (IllegalArgumentException | java.io.IOException e) {
                throw new ParseException("Invalid /Contents of signature " + signatures.size() + ": " + e.getMessage(), m.start());
            }
            signatures.add(new SignedData(cms));
            encoded.add(cms);
            chunks.add(new byte[][] { slice(data, start1, length1), slice(data, start2, length2) });
            // The dictionary is read from the text at the offset where this /ByteRange was found.
            dictionaries.add(new PdfDictionary(text, m.start()));
        }
    }

    private static byte[] slice(byte[] data, int start, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, start, part, 0, length);
        return part;
    }

    @Override
    public int getCount() {
        return signatures.size();
    }

    @Override
    protected SignedData signedData(int idx) throws ParseException {
        if (idx < 0 || idx >= signatures.size()) {
            throw new ParseException("The PDF has no signature " + idx, 0);
        }
        return signatures.get(idx);
    }

    @Override
    protected int signer(int idx) {
        // Each PDF signature has its own SignedData and is read as its signer 0.
        return 0;
    }

    /** The bytes of the PDF that the byte range of signature idx covers. */
    @Override
    protected byte[] content(int idx) throws ParseException {
        checkIndex(idx);
        // The signed content is both chunks in order, that is, the file without the /Contents hex
        // string.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : chunks.get(idx)) {
            out.writeBytes(chunk);
        }
        return out.toByteArray();
    }

    @Override
    protected byte[] container(int idx) throws ParseException {
        checkIndex(idx);
        return encoded.get(idx);
    }

    @Override
    public byte[][] getChunks(int idx) {
        // Unlike content and container, an unknown index gives an empty array rather than an
        // exception. The stored array itself is returned, not a copy.
        return idx >= 0 && idx < chunks.size() ? chunks.get(idx) : new byte[0][];
    }

    /** The signature dictionary of signature idx. */
    public PdfDictionary getDictionary(int idx) throws ParseException {
        checkIndex(idx);
        return dictionaries.get(idx);
    }

    @Override
    public String getSignatureReason(int idx) throws ParseException {
        return getDictionary(idx).getEntry("Reason", "ISO-8859-1");
    }

    @Override
    public String getSignatureLocation(int idx) throws ParseException {
        return getDictionary(idx).getEntry("Location", "ISO-8859-1");
    }

    @Override
    public String getSignatureContactInfo(int idx) throws ParseException {
        return getDictionary(idx).getEntry("ContactInfo", "ISO-8859-1");
    }
}
