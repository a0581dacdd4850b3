/*
 * Message that carries one draft id after the fields of BaseMessageWithId; encode appends it as an
 * integer and parse reads it from the position the base parse returned.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class DraftIdMsg extends BaseMessageWithId {

	private long draftId;
	
	public DraftIdMsg(int messageId) {
		super(2070, 1, messageId);
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {

		int pos = super.parse(sq);
		
		Asn1Object draftParam = sq.get(pos++);
		if(draftParam instanceof Asn1Integer == false) {
			throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);
		}
		// BigInteger.longValue keeps only the low 64 bits, so a larger encoded value wraps.
		draftId = ((Asn1Integer)draftParam).getValue().longValue();
			
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
		sq.add(new Asn1Integer(BigInteger.valueOf(draftId)));
	}

	public void setDraftId(long draftId) {
		this.draftId = draftId;
	}
}
