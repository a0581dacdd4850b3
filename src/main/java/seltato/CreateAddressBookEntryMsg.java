/*
 * Session request holding two UTF-8 strings, a described id and then a note, which decode reads
 * and encode writes in that fixed order after the SessionMessage fields.
 */
package seltato;

import java.text.ParseException;

public class CreateAddressBookEntryMsg extends SessionMessage {
	
	private String describedSecSignId;
	private String note;
	
	public CreateAddressBookEntryMsg(int sessionId, int secsignId) {
		super(sessionId, secsignId);
	}

	@Override
	public String getMessageName() {
		return "CreateUpdateAddressBookEntryMsg";
	}
	
	/**
	 * Each element is type-checked before use, so a missing or reordered string raises
	 * ParseException; if super.decode returns 3, elements 3 and 4 are read and 5 is returned.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof AsnUtf8String))
			throw new ParseException("Parameter 'describedSecSignId' is not of type ASNUTF8String", 0);
		describedSecSignId = obj.toString();
		
		obj = seq.get(idx++);
		if(!(obj instanceof AsnUtf8String))
			throw new ParseException("Parameter 'note' is not of type ASNUTF8String", 0);
		note = obj.toString();
		
		return idx;
	}
	
	/**
	 * Writes in the same order decode reads; swapping the two adds would make decode put each
	 * value in the other field.
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(new AsnUtf8String(describedSecSignId));
		seq.add(new AsnUtf8String(note));
	}
	
	public String getDescribedSecSignId(){
		return describedSecSignId;
	}
	
	public String getNote(){
		return note;
	}
}
