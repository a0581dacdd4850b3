package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Generic optionally encrypted data.
 * 
 * 
 * <pre>
 *       ContentInfo ::= SEQUENCE {
 *       contentType       ContentType,
 *       content           [0] EXPLICIT ANY DEFINED BY contentType }
 * 
 *    ContentType ::= OBJECT IDENTIFIER
 * 
 *    The fields of type ContentInfo have the following meanings:
 * 
 *    contentType indicates the type of the associated content.  It is an
 *            object identifier; it is a unique string of integers assigned by
 *            an authority that defines the content type.
 * 
 *    content is the associated content.  The type of content can be
 *            determined uniquely by contentType.
 * </pre>
 * 
 */
public class ContentInfo extends Asn1Object implements Asn1Encodable {

    protected AsnSequence sequence;
    private Asn1ObjectId contentType;
    private Asn1Object content;
    private Asn1Object typedContent;
    private boolean definite;

    /**
     * Create the encapsulated content from the object id for the content type and the respective content. This uses definite length representation by
     * default!
     * 
     * @param contentType
     *            the given object id
     * @param content
     *            the given content
     */
    public ContentInfo(Asn1ObjectId contentType, final Asn1Object content) {
        this(contentType, content, true);
    }

    private ContentInfo(Asn1ObjectId contentType, final Asn1Object content, boolean definite) {
        sequence = new AsnSequence(true);
        this.contentType = contentType;
        this.content = content;
        this.definite = definite;
        sequence.add(this.contentType);
        if (this.content != null)
            sequence.add(new Asn1TaggedObject(this.content, 0, !definite));
        resolveContent();
    }

    /**
     * Create a content info based on an encoded sequence. The sequence is the underlying representation.
     * 
     * @param sequence
     *            the given ASN.1 sequence
     * @throws ParseException
     */
    public ContentInfo(final AsnSequence sequence) throws ParseException {
        setFromSequence(sequence, true);
    }

    /**
     * Create the content info from its ASN.1 encoding and keep track of the type of length encoding. The given sequence is the underlying
     * representation used for encoding.
     * 
     * @param encoded
     *            the ASN.1 encoded sequence
     * @param definite
     *            has definite length encoding
     * @throws ParseException
     */
    protected ContentInfo(AsnSequence encoded, boolean definite) throws ParseException {
        setFromSequence(encoded, definite);
    }

    /**
     * Create the content info from its encoding on an input stream. Assume definite length encoding.
     * 
     * @param in
     *            the given input stream
     * @throws ParseException
     * @throws IOException
     */
    public ContentInfo(final InputStream in) throws ParseException, IOException {
        this(in, true);
    }

    private ContentInfo(final InputStream in, boolean definite) throws ParseException, IOException {
        final Asn1Object seq = Asn1Parser.readObject(in);
        if (!(seq instanceof AsnSequence))
            throw new ParseException("Invalid ContInfo class: " + seq.getClass().getName(), 0);
        setFromSequence((AsnSequence) seq, definite);
    }

    private final void setFromSequence(AsnSequence sequence, boolean definite) throws ParseException {
        this.sequence = sequence;
        this.definite = definite;
        parseContent();
    }

    /**
     * Return the length encoding of this data structure.
     * 
     * @return true if is definite encoding
     */
    public boolean isDefinite() {
        return definite;
    }

    /**
     * (re-)Parse the underlying sequence to retrieve the content type and the content.
     * 
     * @throws ParseException
     */
    public void parseContent() throws ParseException {
        contentType = (Asn1ObjectId) sequence.get(0);
        if (getSequenceSize() > 1)
            if (definite)
                content = ((Asn1TaggedObject) sequence.get(1)).getObject();
            else
                // 16 is the universal SEQUENCE tag
                content = ((Asn1TaggedObject) sequence.get(1)).getObjectAs(16);
        resolveContent();
    }

    private final void resolveContent() {
        if (content == null)
            return;
        try {
            if (contentType.matches(Asn1ObjectId.SIGNED_DATA)) {
                if (content instanceof SignedData)
                    typedContent = content;
                else if (content instanceof StreamingSignedData)
                    typedContent = content;
                else {
                    typedContent = new SignedData((AsnSequence) content, definite);
                    ((SignedData) typedContent).parse();
                }
            }
            else if (contentType.matches(Asn1ObjectId.ENVELOPED_DATA)) {
                if (content instanceof MultiRecipientData)
                    typedContent = content;
                else
                    typedContent = new MultiRecipientData((AsnSequence) content);
            }
            else if (contentType.matches(Asn1ObjectId.ENCRYPTED_DATA)) {
                if (content instanceof PasswordEncryptedContent)
                    typedContent = content;
                else
                    typedContent = new PasswordEncryptedContent((AsnSequence) content);
            }
            else if (contentType.matches(Asn1ObjectId.TST_INFO))
                typedContent = new TimeStampInfo(content.getEncoded());
            else
                // unknown content type
                typedContent = content;
        }
        catch (Exception ex) {
            Log.exception(ex);
            typedContent = content;
        }
    }

    /**
     * Retrieve the content type from an instance of a {@link ContentInfo}.
     * 
     * @return the object id for the content type
     */
    public Asn1ObjectId getContentType() {
        return contentType;
    }

    /**
     * Return the content from a content type.
     * 
     * @return the retrieved content
     */
    public Asn1Object getContentObject() {
        return content;
    }

    /**
     * Returns the content as a byte array. This includes the cases where the content needs to be extracted from, for example,
     * {@link Asn1OctetString}.
     * 
     * @return the content as byte array
     * @throws IOException
     */
    public byte[] getContentBytes() throws IOException {
        if (content == null)
            return null;
        else if (content instanceof Asn1OctetString)
            return ((Asn1OctetString) content).getOctets();
        else
            return content.getEncoded();
    }

    /**
     * Return the content mapped to typed data.
     * 
     * @return the typed content
     */
    public Asn1Object getTypedContent() {
        return typedContent;
    }

    private final int getSequenceSize() {
        return sequence.size();
    }

    /**
     * Return the encoded value of the underlying sequence.
     * 
     * @return the encoding
     */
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
    public String toIndentString(final String ind, boolean newLine) throws ParseException {
        return toIndentStringDetailed(ind, newLine, true);
    }

    /**
     * Displays the content of this ContentInfo.
     * 
     * @param ind
     *            indent level
     * @param newLine
     *            indent even first line
     * @param contentOnly
     *            display content only
     * @return string representation
     * @throws ParseException
     */
    public String toIndentStringDetailed(final String ind, boolean newLine, boolean contentOnly) throws ParseException {
        final String ind_plus = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine)
            sb.append(ind);
        sb.append("{\n");
        sb.append(ind_plus + "content type = " + getContentType().toString() + '\n');
        if (getContentObject() != null) {
            sb.append(ind_plus + "content =\n");
            if (getTypedContent() instanceof Asn1OctetString)
                sb.append(((Asn1OctetString) getTypedContent()).toIndentStringDetailed(ind + "        ", true, contentOnly) + '\n');
            else if (getTypedContent() instanceof SignedData)
                sb.append(((SignedData) getTypedContent()).toIndentStringDetailed(ind_plus, true, contentOnly) + '\n');
            else
                sb.append(getTypedContent().toIndentString(ind_plus, true) + '\n');
        }
        sb.append(ind);
        sb.append("}");
        return sb.toString();
    }
}
