/*
 * Requests the user's deleted items with no fields of its own: parse and encode only delegate to
 * AbstractMsg, and the name string identifies the message.
 */
package seltato;

import java.text.ParseException;

/**
 * Message to fetch the user's deleted items.
 */
public class GetDeletedItemsMsg extends AbstractMsg {
	public GetDeletedItemsMsg(int versionNumber, int sessionNumber) {
		super(versionNumber, sessionNumber);
	}

	@Override
	public String getMessageName() {
		return "GetDeletedItemsMsg";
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
