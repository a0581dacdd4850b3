package seltato;

import java.text.ParseException;

/**
 * The commitment type indication is used to indicate the purpose or meaning of the commitment of the signer.
 * 
 * <pre>
 * CommitmentTypeIndicationSyntax ::= SEQUENCE {
 *         commitmentType CommitmentTypeIdentifier,
 *         commitmentTypeQualifier SEQUENCE SIZE (1..MAX) OF CommitmentTypeQualifier OPTIONAL }
 * 
 * CommitmentTypeIdentifier ::= OBJECT IDENTIFIER
 * 
 * CommitmentTypeQualifier ::= SEQUENCE { commitmentTypeIdentifier <CommitmentTypeIdentifier>, qualifier <ANY DEFINED BY commitmentTypeIdentifier> OPTIONAL }
 * </pre>
 * 
 */
public class CommitmentTypeIndication extends Attribute {

    private Asn1ObjectId commitmentType;
    private Asn1ObjectId qualifierId;
    private Asn1Object qualifier;

    /**
     * Create the commitment type indication from the ASN.1 sequence of its encoding.
     * 
     * @param values
     *            the given ASN.1 sequence
     * @throws ParseException
     */
    protected CommitmentTypeIndication(AsnSequence values) throws ParseException {
        super(Asn1ObjectId.copy(Asn1ObjectId.COMMITMENT_TYPE_INDICATION), values);
        if (values.size() > 1) {
            Log.error(values.toString());
            throw new ParseException("CommitmentTypeIndication set shall have only one component.", 0);
        }
        AsnSequence tmp = (AsnSequence) values.get(0);
        commitmentType = (Asn1ObjectId) tmp.get(0);
        if (tmp.size() > 1) {
            tmp = (AsnSequence) tmp.get(1);
            if (tmp.get(0) instanceof AsnSequence)
                tmp = (AsnSequence) tmp.get(0);
            qualifierId = (Asn1ObjectId) tmp.get(0);
            if (tmp.size() > 1)
                qualifier = tmp.get(1);
        }
    }

    /**
     * Return a string representation for display in an end user interface.
     * 
     * @return a display string
     */
    public String toDisplayString() {
        StringBuilder sb = new StringBuilder();
        sb.append(commitmentType);
        if (null != qualifierId) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(qualifierId);
        }
        if (null != qualifier) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(qualifier);
        }
        return sb.toString();
    }

    @Override
    public String toIndentString(String ind, boolean newLine) {
        final String ind_plus = ind + "    ";
        StringBuilder sb = new StringBuilder();
        if (newLine)
            sb.append(ind);
        sb.append("{\n");
        sb.append(getType().toIndentString(ind_plus, true) + '\n');
        sb.append(ind_plus + "commitment type ID = " + commitmentType + '\n');
        if (null != qualifierId)
            sb.append(ind_plus + "commitment qualifier ID = " + qualifierId + '\n');
        if (null != qualifier)
            sb.append(ind_plus + "qualifier = " + qualifier + '\n');
        sb.append(ind + "}");
        return sb.toString();
    }
}
