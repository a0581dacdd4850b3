/*
 * Session request for the draft list; it has no parameters, so parse and encode pass straight
 * through to SessionMessage.
 */
package seltato;

import java.text.ParseException;

public class GetDraftListMsg extends SessionMessage {

	public GetDraftListMsg(int classtag, int functag) {
		super(classtag, functag);
	}
	
	@Override
	public String getMessageName() {
		return "GetDraftListMsg";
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
