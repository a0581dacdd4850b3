/*
 * Acknowledgement message whose body carries only the message id. It passes 2052 and 1 to the base
 * constructor and leaves all parsing and encoding to the base class.
 */
package seltato;

import java.text.ParseException;

/**
 * PlainAckMsg ::= SEQUENCE {
 *     messageId							INTEGER
 * }
 */
public class PlainAckMsg extends BaseMessageWithId {
	// MessageType type = 2052
	
	public PlainAckMsg(int messageId) {
		super(2052, 1, messageId);
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		return super.parse(seq);
	}

	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
	}

}
