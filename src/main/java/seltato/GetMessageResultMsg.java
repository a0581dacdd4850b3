/*
 * Result carrying one message as a nested sequence after the base fields; decode builds it with
 * decodeSdeMessage and encode writes it back with encodeSdeMessage at the same position.
 */
package seltato;

import java.text.ParseException;

import welroren.mobile.portal.bo.SdeMessage;

public class GetMessageResultMsg extends BaseMessageWithId{
	
	private SdeMessage message;

	public GetMessageResultMsg(int sessionId) {
		super(2046, 1, sessionId);
	}
	
	/**
	 * Fails with ParseException when the element is not a sequence, and returns the index past it.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'message' is not of type ASNSequenceOrSet", 0);
		AsnSequence messageSeq = (AsnSequence)obj;
		message = decodeSdeMessage(messageSeq);
		
		return idx;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(encodeSdeMessage(message));
	}
	
	public void setMessage(SdeMessage message){
		this.message = message;
	}

}
