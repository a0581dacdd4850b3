/*
 * Acknowledgement message that adds no fields of its own; parse and encode only delegate to
 * BaseMessageWithId.
 */
package seltato;

import java.text.ParseException;

public class AckMsg extends BaseMessageWithId {

	public AckMsg(int messageId) {
		super(2042, 1, messageId);
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);
		
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
	}
}
