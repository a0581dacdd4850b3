/*
 * Carries a list of ids, each with an optional label, and marks itself with tag 64. encode writes
 * one outer sequence holding, for each id, an inner sequence of the id and, when present, its
 * label. parse rebuilds the two parallel arrays from that shape, leaving a label null where its
 * inner sequence lacks a second element.
 */
package seltato;

import java.text.ParseException;

public class SecSignIdList extends BaseResponse {
    private String[] secSignIds;
    private String[] secSignIdLabels;

    public SecSignIdList(int version, String[] secSignIds, String[] secSignIdLabels) {
        super(version);
        setTag(64);
        this.secSignIds = secSignIds;
        this.secSignIdLabels = secSignIdLabels;
    }

    @Override
    public void encode(AsnSequence ASNoutput) throws ParseException {
        super.encode(ASNoutput);
        AsnSequence secsignidSequence = new AsnSequence(true);
        // A null or empty id array still writes an empty outer sequence, so a reader always finds
        // this element.
        if (null != secSignIds && secSignIds.length > 0) {
            for (int i = 0; i < secSignIds.length; i++) {
                AsnSequence secSignId = new AsnSequence(true);
                secSignId.add(new AsnUtf8String(secSignIds[i]));
                // Labels are indexed alongside ids, so the label array must be non-null and at
                // least as long as the id array.
                if (secSignIdLabels[i] != null) secSignId.add(new AsnUtf8String(secSignIdLabels[i]));
                secsignidSequence.add(secSignId);
            }
        }
        ASNoutput.add(secsignidSequence);
    }

	@Override
	public int parse(AsnSequence ASNInput) throws ParseException {

		int index = super.parse(ASNInput);

		Asn1Object secSignIDsInput = ASNInput.get(index++);
		if (secSignIDsInput instanceof AsnSequence) {
			// Both arrays get the outer sequence's size; label slots default to null until filled.
			secSignIds = new String[ ((AsnSequence)secSignIDsInput).size() ];
			secSignIdLabels = new String[ ((AsnSequence)secSignIDsInput).size() ];
			for (int i = 0; i < ((AsnSequence)secSignIDsInput).size(); i++ ) {
                // Each element is cast to a sequence; any other type fails with ClassCastException
                // rather than ParseException.
                AsnSequence secSignIdPair = (AsnSequence) ((AsnSequence)secSignIDsInput).get(i);
                secSignIds[i] = secSignIdPair.get(0).toString();
                // Only an inner sequence of exactly two elements sets a label; one with one
                // element, or with three, leaves it null.
                if (secSignIdPair.size() == 2) {
                    secSignIdLabels[i] = secSignIdPair.get(1).toString();
                }

			}
		} else {
			throw new ParseException("Parameter 'secSignIdsSeq' is not of type ASNSequenceOrSet", 0);
		}

		return index;
	}
}
