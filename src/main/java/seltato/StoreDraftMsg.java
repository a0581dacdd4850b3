/*
 * Message that carries one message draft, encoded as a nested sequence by the inherited
 * encodeMessageDraft after the fields of BaseMessageWithId; parse rebuilds it with
 * decodeMessageDraft.
 */
package seltato;

import java.text.ParseException;

import welroren.mobile.portal.bo.MessageDraft;

public class StoreDraftMsg extends BaseMessageWithId {

	private MessageDraft draft;
	
	public void setDraft(MessageDraft draft) {
		this.draft = draft;
	}
	
	public StoreDraftMsg (int messageId) {
		super(2068, 1, messageId);
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {

		int pos = super.parse(sq);
		
			Asn1Object draftParam = sq.get(pos++);
			if(draftParam instanceof AsnSequence == false) {
				throw new ParseException("Parameter 'draft' is not of type ASNSequenceOrSet", 0);
			}
			draft = decodeMessageDraft((AsnSequence)draftParam);
			
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
		// The draft follows the base fields directly, matching the position parse reads it from.
		sq.add(encodeMessageDraft(draft));
	}
}
