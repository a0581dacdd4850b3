/*
 * Session message carrying one user profile, which parse reads and encode writes after the session
 * fields, so both must keep that order. parse throws ParseException when the element after the
 * session fields is not a sequence, and otherwise returns the index just past the profile.
 */
package seltato;

import java.text.ParseException;

public class UpdateSecSignIdDetailsMsg extends SessionMessage {

	private UserProfile detail;

	public UpdateSecSignIdDetailsMsg(int messageNumber, int messageVersionNumber) {
		super(messageNumber, messageVersionNumber);
	}

	@Override
	public String getMessageName() {
		return "UpdateSecSignIDDetailsMsg";
	}

	@Override
	public int parse(final AsnSequence seq) throws ParseException {
		
		int seqNdx = super.parse(seq);

		Asn1Object d0 = seq.get(seqNdx++);
		if (!(d0 instanceof AsnSequence)) {
			throw(new ParseException("Parameter 'detail' is not of type ASNSequenceOrSet", 0));
		}
		else {
			detail = decodeUserProfile((AsnSequence) d0);
		}

		return seqNdx;
	}

	@Override
	public void encode(final AsnSequence seq) throws ParseException {

		super.encode(seq);

		seq.add(encodeUserProfile(detail));
	}

	public UserProfile getDetail() {
		return detail;
	}
}
