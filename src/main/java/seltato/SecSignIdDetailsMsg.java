/*
 * Message carrying one user profile after the base fields of a message with an id; the constructor
 * fixes message number 2090 and version 1. decode reads the base fields and then requires the next
 * element to be a sequence, and encode writes them in the same order.
 */
package seltato;

import java.text.ParseException;

public class SecSignIdDetailsMsg extends BaseMessageWithId {

	private UserProfile detail;

	public SecSignIdDetailsMsg(int id) {
		super(2090, 1, id);
	}

	@Override
	public int decode(final AsnSequence seq) throws ParseException {

		int seqNdx = super.decode(seq);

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

	public void setDetail(UserProfile detail) {
		this.detail = detail;
	}
}
