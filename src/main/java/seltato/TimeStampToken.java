package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * A time stamp token (RFC 3161): a ContentInfo holding a SignedData whose content is the TSTInfo
 * ::= SEQUENCE { version, policy, messageImprint, serialNumber, genTime GeneralizedTime, ... }.
 */
public class TimeStampToken {

    private final Asn1ObjectId policy;
    private final MessageImprint messageImprint;
    private final BigInteger serialNumber;
    private final Date generationTime;

    public TimeStampToken(AsnSequence contentInfo) throws IOException, ParseException {
        try {
            if (!((Asn1ObjectId) contentInfo.get(0)).matches(Asn1ObjectId.SIGNED_DATA)) {
                throw new ParseException("A time stamp token holds a SignedData", 0);
            }
            AsnSequence signedData = (AsnSequence) ((Asn1TaggedObject) contentInfo.get(1)).getObject();
            AsnSequence encapsulated = (AsnSequence) signedData.get(2);
            if (!((Asn1ObjectId) encapsulated.get(0)).matches(Asn1ObjectId.TST_INFO)) {
                throw new ParseException("The SignedData of a time stamp token holds a TSTInfo", 0);
            }
            byte[] tstInfoDer = ((Asn1OctetString) ((Asn1TaggedObject) encapsulated.get(1)).getObject()).getOctets();
            AsnSequence tstInfo = (AsnSequence) Asn1Parser.parse(tstInfoDer);
            policy = (Asn1ObjectId) tstInfo.get(1);
            messageImprint = new MessageImprint((AsnSequence) tstInfo.get(2));
            serialNumber = ((Asn1Integer) tstInfo.get(3)).getValue();
            generationTime = ((ASNGeneralizedTime) tstInfo.get(4)).getDate();
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Invalid time stamp token: " + e, 0);
        }
    }

    public String toIndentString(String ind, boolean newLine) throws ParseException {
        String more = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine) {
            sb.append(ind);
        }
        sb.append("{\n");
        sb.append(more).append("policy = ").append(policy.toIndentString(more, false)).append('\n');
        sb.append(more).append("serialNumber = ").append(serialNumber.toString(16)).append('\n');
        sb.append(more).append("genTime = ").append(generationTime).append('\n');
        sb.append(more).append("messageImprint =\n").append(messageImprint.toIndentString(more, true)).append('\n');
        return sb.append(ind).append('}').toString();
    }
}
