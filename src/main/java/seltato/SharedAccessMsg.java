/*
 * Carries one shared access as a nested sequence after the base fields, decoded with
 * decodeSharedAccess and written with encodeSharedAccess at the same position.
 */
package seltato;

import java.text.ParseException;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessMsg extends BaseMessageWithId {
	
	private SharedAccess sharedAccess;

	public SharedAccessMsg(int sessionId) {
		super(2030, 1, sessionId);
	}

	@Override
	public int decode(AsnSequence seq) throws ParseException {
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'sharedAccess' is not of type ASNSequenceOrSet", 0);
		AsnSequence sharedAccessSeq = (AsnSequence)obj;
		// Any exception from decodeSharedAccess is rethrown as ParseException at offset 0 with the
		// original message appended, so a bad entry surfaces as a parse failure.
		try{
			sharedAccess = decodeSharedAccess(sharedAccessSeq);
		}catch(Exception ex){
			throw new ParseException("Could not decode a donored shared access: "+ex.getMessage(), 0);
		}
		
		return idx;
	}

	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		
		seq.add(encodeSharedAccess(sharedAccess));
	}

	public void setSharedAccess(SharedAccess sharedAccess) {
		this.sharedAccess = sharedAccess;
	}

}
