/*
 * Request that may end with a sequence of claim strings after the base request fields. A missing
 * sequence leaves claims null, and encode then omits the sequence. So a null list and an empty
 * list encode differently: no element versus an empty sequence.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ClaimsMessage extends AbstractSecSignIdRequest {

    private List<String> claims;

    public ClaimsMessage(int tag, int v) {
        super(tag, v);
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int index = super.parse(seq);

        if (index < seq.size()) {
            Asn1Object o = seq.get(index++);
            if (!(o instanceof AsnSequence)) {
                throw new ParseException("Parameter 'claims' is not of type ASNSequenceOrSet", 0);
            }
            AsnSequence s = (AsnSequence) o;
            claims = new ArrayList<>(s.size());
            for (int i = 0; i < s.size(); ++i) {
                Asn1Object elem = s.get(i);
                // Elements are taken through toString without a type check, so non-string entries
                // are accepted in whatever text form their class produces.
                claims.add(elem.toString());
            }
        }
        return index;
    }

    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        if (null != claims) {
            AsnSequence subSeq = new AsnSequence(true);
            for (String claim : claims){
                subSeq.add(new AsnUtf8String(claim));
            }
            seq.add(subSeq);
        }
    }

    /**
     * Returns the internal list itself, or null when no claims sequence was parsed.
     */
    public List<String> getClaims() {
        return claims;
    }
}
