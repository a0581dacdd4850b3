/*
 * Parses the DER bytes of a TSTInfo once, at construction, into its policy, message imprint,
 * serial number and generation time. The version at position 0 and the optional trailing fields
 * are not read. The expiry time does not come from these bytes; code in the same package sets it
 * afterwards. encode writes back the parsed sequence, and toIndentString prints the read fields as
 * an indented block.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * The content of a time stamp token (RFC 3161): TSTInfo ::= SEQUENCE { version, policy, messageImprint, serialNumber,
 * genTime GeneralizedTime, accuracy OPTIONAL, ordering OPTIONAL, nonce OPTIONAL, tsa [0] OPTIONAL, extensions [1]
 * OPTIONAL }.
 */
public class TimeStampInfo extends Asn1Object {

    private final AsnSequence sequence;
    private final Asn1ObjectId policy;
    private final MessageImprint messageImprint;
    private final BigInteger serialNumber;
    private final Date generationTime;
    private Date expiryTime;

    public TimeStampInfo(byte[] der) throws ParseException {
        try {
            sequence = (AsnSequence) Asn1Parser.parse(der);
            // Fields are read by position: policy at 1, imprint at 2, serial at 3 and time at 4. A
            // sequence too short or with another type at a position ends in the catch below.
            policy = (Asn1ObjectId) sequence.get(1);
            messageImprint = new MessageImprint((AsnSequence) sequence.get(2));
            // The imprint's own fields are parsed now, at construction, not on first use.
            messageImprint.parseFields();
            serialNumber = ((Asn1Integer) sequence.get(3)).getValue();
            generationTime = ((ASNGeneralizedTime) sequence.get(4)).getDate();
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            // A wrong element type or a missing position both become a ParseException at offset 0,
            // because the failing byte offset is not known here.
            throw new ParseException("Invalid TSTInfo: " + e, 0);
        }
    }

    public Asn1ObjectId getPolicy() {
        return policy;
    }

    public MessageImprint getMessageImprint() {
        return messageImprint;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Date getGenerationTime() {
        return generationTime;
    }

    /**
     * Returns the end of the validity of the time stamp unit's certificate, null if the token did not carry it.
     */
    public Date getExpiryTime() {
        return expiryTime;
    }

    /**
     * Package-private, so only code in this package can set it. Until then, getExpiryTime returns
     * null.
     */
    void setExpiryTime(Date expiryTime) {
        this.expiryTime = expiryTime;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        // Writes the sequence as parsed, so the output repeats the input's elements, including the
        // unread optional fields.
        sequence.encode(out);
    }

    @Override
    public String toIndentString(String ind, boolean newLine) throws ParseException {
        String more = ind + "    ";
        StringBuilder sb = new StringBuilder(newLine ? ind : "").append("{\n");
        sb.append(more).append("policy = ").append(policy.toIndentString(more, false)).append('\n');
        // The serial is printed in hexadecimal, so 255 shows as "ff".
        sb.append(more).append("serialNumber = ").append(serialNumber.toString(16)).append('\n');
        sb.append(more).append("genTime = ").append(generationTime).append('\n');
        // The imprint is passed newLine true, so it starts on its own line at the deeper
        // indentation.
        sb.append(more).append("messageImprint =\n").append(messageImprint.toIndentString(more, true)).append('\n');
        return sb.append(ind).append('}').toString();
    }
}
