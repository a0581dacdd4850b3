package seltato;

import java.text.ParseException;
import java.util.LinkedList;

/**
 * The counter-signature attribute. Each of its values is a signer info of one counter signature.
 * 
 */
public class CounterSignatureAttribute extends Attribute {

    private CounterSignature[] counterSignatures;

    /**
     * Create the attribute for the counter signatures from the ASN.1 sequence.
     * 
     * @param values
     *            the ASN.1 sequence of values available
     * @throws ParseException
     */
    protected CounterSignatureAttribute(AsnSequence values) throws ParseException {
        super(Asn1ObjectId.copy(Asn1ObjectId.COUNTER_SIGNATURE), values);
        // each value is the signer info of one counter signature
        LinkedList<CounterSignature> list = new LinkedList<CounterSignature>();
        for (int i = 0; i < values.size(); i++) {
            AsnSequence signerInfo = (AsnSequence) values.get(i);
            list.add(new CounterSignature(signerInfo, true));
        }
        counterSignatures = list.toArray(new CounterSignature[0]);
    }

    /**
     * Return the countersignatures as sequence that came from the ASN.1 encoding.
     * 
     * @return the countersignatures
     */
    public CounterSignature[] getCounterSignatures() {
        return this.counterSignatures;
    }

    @Override
    public String toIndentString(final String ind, boolean newLine) throws ParseException {
        final String ind_plus = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine)
            sb.append(ind);
        sb.append("{\n");
        sb.append(getType().toIndentString(ind_plus, true) + '\n');
        for (final CounterSignature cs : counterSignatures) {
            sb.append(ind_plus + "counter signature = " + '\n');
            sb.append(cs.toIndentString(ind_plus, true) + "\n");
        }
        sb.append(ind + "}");
        return sb.toString();
    }
}
