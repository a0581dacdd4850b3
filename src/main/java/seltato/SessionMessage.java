package seltato;

import java.text.ParseException;

/**
 * Base of the portal requests that a client sends within its session (the header of AbstractMsg
 * carries the session id). A subclass reads its fields in parse or in decode: parse runs decode.
 */
public abstract class SessionMessage extends AbstractMsg {

	protected SessionMessage(int tagClass, int tagNumber) {
		super(tagClass, tagNumber);
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		return decode(seq);
	}

	/**
	 * Reads the header; a subclass reads its fields after it.
	 *
	 * @return the next free index in the sequence
	 */
	public int decode(AsnSequence seq) throws ParseException {
		return super.parse(seq);
	}
}
