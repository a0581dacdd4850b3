/*
 * Response holding two mandatory integers, a result code and a count of missing shares, under
 * fixed tag 1003, version 1. parse and encode handle them in the same order directly after the
 * ProtocolElement fields. If either one has another type, parse aborts.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class MissingSharesResponse extends ProtocolElement {

    private int resultCode;

    private int missingShareCount;


    public MissingSharesResponse(int resultCode, int missingShareCount) {
        super(1003, 1);
        this.resultCode = resultCode;
        this.missingShareCount = missingShareCount;
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int i = super.parse(seq);
        // The count is read only after the result code has been confirmed as an integer.
        Asn1Object o = seq.get(i++);
        if (o instanceof Asn1Integer) {
            resultCode = ((Asn1Integer)o).getValue().intValue();
            o = seq.get(i++);
            if (o instanceof Asn1Integer) {
                // intValue keeps only the low 32 bits of a larger count.
                missingShareCount = ((Asn1Integer)o).getValue().intValue();
            } else {
                throw new ParseException("Parameter 'missingShareCount' is not of type ASNInteger", 0);
            }
        } else {
            throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
        }
        return i;
    }

    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        seq.add(new Asn1Integer(BigInteger.valueOf(resultCode)));
        seq.add(new Asn1Integer(BigInteger.valueOf(missingShareCount)));
    }
}
