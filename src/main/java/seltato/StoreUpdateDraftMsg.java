/*
 * Session request that carries the content of a draft: recipients, subject, text note, document
 * ids, a message id and a draft id. parse reads these six parameters in a fixed order after the
 * SessionMessage fields and encode writes them in the same order, with the message id and draft id
 * last. The two lists are created in the constructor, refilled by parse and returned as they are
 * by the getters.
 */
package seltato;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class StoreUpdateDraftMsg extends SessionMessage {

	private long draftId;
	private long messageId;
	private List<String> recipients;
	private List<Long> docIds;
	private String subject;
	/**
	 * Kept as UTF-8 bytes: parse converts the received string to bytes and encode turns them back
	 * into a string.
	 */
	private byte[] textNote;
	
	public StoreUpdateDraftMsg(int classtag, int functag) {
		super(classtag, functag);		
		// Creating the lists here lets parse clear them and encode iterate them without null
		// checks.
		this.recipients = new LinkedList<String>();
		this.docIds = new LinkedList<Long>();
	}
	
	@Override
	public String getMessageName() {
		return "StoreUpdateDraftMsg";
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);
		
			Asn1Object rcvSeqParam = sq.get(pos++);
			if(rcvSeqParam instanceof AsnSequence == false) {
				throw new ParseException("Parameter 'rcvSeq' is not of type ASNSequenceOrSet", 0);
			}
			AsnSequence rcvSeq = (AsnSequence)rcvSeqParam;
			// Clearing first keeps a repeated parse from appending to earlier recipients; a
			// wrongly typed element leaves the list partly filled.
			recipients.clear();
			for(int innerSqCnt_0 = 0; innerSqCnt_0 < rcvSeq.size(); innerSqCnt_0++) {
				Asn1Object rcvSeqParamparam = rcvSeq.get(innerSqCnt_0);
				if(rcvSeqParamparam instanceof AsnUtf8String == false) {
					throw new ParseException("Parameter 'rcvSeqParam' is not of type ASNUTF8String", 0);
				}
				recipients.add(rcvSeqParamparam.toString());
			}
			
			Asn1Object subjectParam = sq.get(pos++);
			if(subjectParam instanceof AsnUtf8String == false) {
				throw new ParseException("Parameter 'subject' is not of type ASNUTF8String", 0);
			}
			subject = subjectParam.toString();
			
			Asn1Object textNoteParam = sq.get(pos++);
			if(textNoteParam instanceof AsnUtf8String == false) {
				throw new ParseException("Parameter 'textNote' is not of type ASNUTF8String", 0);
			}
			textNote = textNoteParam.toString().getBytes(StandardCharsets.UTF_8);
			
			Asn1Object docIdsSeqParam = sq.get(pos++);
			if(docIdsSeqParam instanceof AsnSequence == false) {
				throw new ParseException("Parameter 'docIdsSeq' is not of type ASNSequenceOrSet", 0);
			}
			AsnSequence docIdsSeq = (AsnSequence)docIdsSeqParam;
			// The document id list is cleared and refilled the same way.
			docIds.clear();
			for(int innerSqCnt_0 = 0; innerSqCnt_0 < docIdsSeq.size(); innerSqCnt_0++) {
				Asn1Object docSeqParamparam = docIdsSeq.get(innerSqCnt_0);
				if(docSeqParamparam instanceof Asn1Integer == false) {
					throw new ParseException("Parameter 'docSeqParam' is not of type ASNInteger", 0);
				}
				docIds.add(((Asn1Integer)docSeqParamparam).getValue().longValue());
			}
			
			Asn1Object messageIdParam = sq.get(pos++);
			if(messageIdParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'messageId' is not of type ASNInteger", 0);
			}
			// Unlike the reply reference in SendMessageMsg, no value is mapped to null here; the
			// id is stored as received, reduced to 64 bits by longValue.
			messageId = ((Asn1Integer)messageIdParam).getValue().longValue();
			
			Asn1Object draftIdParam = sq.get(pos++);
			if(draftIdParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);
			}
			draftId = ((Asn1Integer)draftIdParam).getValue().longValue();			
		
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
			AsnSequence rcvSeq = new AsnSequence(true);
			sq.add(rcvSeq);
			for(String rcvSeqitem : recipients) {
				rcvSeq.add(new AsnUtf8String(rcvSeqitem));
			}
			sq.add(new AsnUtf8String(subject));
			// textNote must be non-null here, since new String rejects a null byte array; in this
			// class only parse sets it.
			sq.add(new AsnUtf8String(new String(textNote, StandardCharsets.UTF_8)));
			AsnSequence docIdsSeq = new AsnSequence(true);
			sq.add(docIdsSeq);
			for(Long docIdsitem : docIds) {
				docIdsSeq.add(new Asn1Integer(BigInteger.valueOf(docIdsitem)));
			}
			sq.add(new Asn1Integer(BigInteger.valueOf(messageId)));
			sq.add(new Asn1Integer(BigInteger.valueOf(draftId)));
	}

	public long getDraftId() {
		return draftId;
	}

	public long getMessageId() {
		return messageId;
	}

	public List<String> getRecipients() {
		return recipients;
	}

	public List<Long> getDocIds() {
		return docIds;
	}

	public String getSubject() {
		return subject;
	}

	public byte[] getTextNote() {
		return textNote;
	}

}
