/*
 * Confirmation message that carries nothing beyond what BaseMessageWithId parses and encodes.
 */
package seltato;

import java.text.ParseException;

public class ConfirmMsg extends BaseMessageWithId {

	public ConfirmMsg(int messageId) {
		super(2063, 1, messageId);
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
