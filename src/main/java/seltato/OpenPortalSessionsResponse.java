/*
 * Response with tag 40, version 1, whose base result code may be followed by a sequence of sign
 * IDs that have open portal sessions.
 */
package seltato;

import java.text.ParseException;
import java.util.Arrays;

public class OpenPortalSessionsResponse extends BaseResponse {


    private String[] openPortalSignIds;


    public OpenPortalSessionsResponse(int resultCode, String[] openPortalSignIds) {
        super(40, 1, resultCode);
        this.openPortalSignIds = openPortalSignIds;
    }

    @Override
    public int parse(AsnSequence seq) throws ParseException {
        int i = super.parse(seq);

        // The list is optional; when it is absent, the array keeps the value given to the
        // constructor.
        if (i < seq.size()) {
            Asn1Object o = seq.get(i++);
            if (!(o instanceof AsnSequence)) {
                throw new ParseException("Parameter 'secSignIDsWithOpenPortalSessions' is not of type ASNSequenceOrSet", 0);
            }
            AsnSequence sidSeq = (AsnSequence)o;
            openPortalSignIds = new String[sidSeq.size()];
            // Each element is converted through toString without checking that it is a UTF-8
            // string.
            Arrays.setAll(openPortalSignIds, j -> sidSeq.get(j).toString());
        }
        return i;
    }


    @Override
    public void encode(AsnSequence seq) throws ParseException {
        super.encode(seq);
        // A null array is omitted entirely, while an empty array encodes as an empty sequence,
        // which parse turns back into an empty array. The two cases stay distinct.
        if (null != openPortalSignIds) {
            AsnSequence sidSeq = new AsnSequence(true);
            for (String openPortalSignId : this.openPortalSignIds){
                sidSeq.add(new AsnUtf8String(openPortalSignId));
            }
            seq.add(sidSeq);
        }
    }
}
