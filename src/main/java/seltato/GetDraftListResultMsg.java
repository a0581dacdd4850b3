/*
 * Response that carries a list of message drafts after the fields of BaseMessageWithId. The drafts
 * travel as one nested sequence with one inner sequence per draft, converted by the inherited
 * decodeMessageDraft and encodeMessageDraft.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.MessageDraft;

public class GetDraftListResultMsg extends BaseMessageWithId {

	private MessageDraft[] drafts;
	
	public void setDrafts(MessageDraft[] drafts) {
		this.drafts = drafts;
	}
	
	public GetDraftListResultMsg(int messageId) {
		super(2066, 1, messageId);
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);
		
			// The draft list must be the next element after the base fields, and each of its
			// elements must be a sequence; otherwise parsing stops with a ParseException and
			// drafts keeps its earlier value.
			Asn1Object draftsSeqParam = sq.get(pos++);
			if(draftsSeqParam instanceof AsnSequence == false) {
				throw new ParseException("Parameter 'draftsSeq' is not of type ASNSequenceOrSet", 0);
			}
			AsnSequence draftsSeq = (AsnSequence)draftsSeqParam;
			List<MessageDraft> draftList_0 = new LinkedList<MessageDraft>();
			for(int innerSqCnt_0 = 0; innerSqCnt_0 < draftsSeq.size(); innerSqCnt_0++) {
				Asn1Object draftSeqParamparam = draftsSeq.get(innerSqCnt_0);
				if(draftSeqParamparam instanceof AsnSequence == false) {
					throw new ParseException("Parameter 'draftSeqParam' is not of type ASNSequenceOrSet", 0);
				}
				AsnSequence draftSeqParam = (AsnSequence)draftSeqParamparam;
				MessageDraft draftobject_1 = decodeMessageDraft(draftSeqParam);
				draftList_0.add(draftobject_1);
			}
			// An empty sequence yields an empty array, not null.
			drafts = draftList_0.toArray(new MessageDraft[0]);
		
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
		AsnSequence draftsSeq = new AsnSequence(true);
		
			// A null drafts array is encoded as an empty sequence, so the receiver cannot tell it
			// from an empty list.
			if(drafts != null) {
				for(MessageDraft draftitem_0 : drafts) {
					draftsSeq.add(encodeMessageDraft(draftitem_0));
				}
			}
		
		sq.add(draftsSeq);
	}
	
}
