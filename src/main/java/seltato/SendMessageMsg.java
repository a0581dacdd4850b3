/*
 * Session request to send a message: recipients, subject, text note, attached document ids, an
 * optional reply reference, a draft id and the number of file uploads that follow. parse reads
 * these seven parameters in a fixed order after the SessionMessage fields and encode writes them
 * in the same order, so the two methods must change together. The recipient and document id lists
 * are created in the constructor and refilled by parse; the getters return the stored objects
 * themselves.
 */
package seltato;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class SendMessageMsg extends SessionMessage {

	private List<String> recipients;
	private String subject;
	/**
	 * Held as UTF-8 bytes: parse converts the received string to bytes and encode decodes them
	 * back into a string.
	 */
	private byte[] textNote;
	private List<Long> docIds;
	/**
	 * Null when there is no reply reference; parse maps a received 0 or -1 to null and encode
	 * sends null as 0.
	 */
	private Long inReplyToMsgId;
	private long draftId;
	private int noOfFollowingFileUploads;
	
	public SendMessageMsg(int classtag, int functag) {
		super(classtag, functag);
		this.recipients = new LinkedList<String>();
		this.docIds = new LinkedList<Long>();
	}

	@Override
	public String getMessageName() {
		return "SendMessageMsg";
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);
		
			Asn1Object rcvSeqParam = sq.get(pos++);
			if(rcvSeqParam instanceof AsnSequence == false) {
				throw new ParseException("Parameter 'rcvSeq' is not of type ASNSequenceOrSet", 0);
			}
			AsnSequence rcvSeq = (AsnSequence)rcvSeqParam;
			// Clearing before filling keeps a repeated parse from appending to earlier recipients;
			// the document id list is handled the same way.
			this.recipients.clear();
			for(int innerSqCnt_0 = 0; innerSqCnt_0 < rcvSeq.size(); innerSqCnt_0++) {
				Asn1Object rcvSeqParamparam = rcvSeq.get(innerSqCnt_0);
				if(rcvSeqParamparam instanceof AsnUtf8String == false) {
					throw new ParseException("Parameter 'rcvSeqParam' is not of type ASNUTF8String", 0);
				}
				this.recipients.add(rcvSeqParamparam.toString());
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
			this.textNote = textNoteParam.toString().getBytes(StandardCharsets.UTF_8);
			Asn1Object docIdsSeqParam = sq.get(pos++);
			if(docIdsSeqParam instanceof AsnSequence == false) {
				throw new ParseException("Parameter 'docIdsSeq' is not of type ASNSequenceOrSet", 0);
			}
			AsnSequence docIdsSeq = (AsnSequence)docIdsSeqParam;
			this.docIds.clear();
			for(int innerSqCnt_0 = 0; innerSqCnt_0 < docIdsSeq.size(); innerSqCnt_0++) {
				Asn1Object docSeqParamparam = docIdsSeq.get(innerSqCnt_0);
				if(docSeqParamparam instanceof Asn1Integer == false) {
					throw new ParseException("Parameter 'docSeqParam' is not of type ASNInteger", 0);
				}
				this.docIds.add(((Asn1Integer)docSeqParamparam).getValue().longValue());
			}
			Asn1Object inReplyToMsgIdParam = sq.get(pos++);
			if(inReplyToMsgIdParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'inReplyToMsgId' is not of type ASNInteger", 0);
			}
			inReplyToMsgId = ((Asn1Integer)inReplyToMsgIdParam).getValue().longValue();
			// Both 0 and -1 mean no reply; since encode writes null as 0, a received -1 goes out
			// again as 0.
			if(inReplyToMsgId == 0 || inReplyToMsgId == -1) {
				inReplyToMsgId = null;
			}
			Asn1Object draftIdParam = sq.get(pos++);
			if(draftIdParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);
			}
			draftId = ((Asn1Integer)draftIdParam).getValue().longValue();
			Asn1Object noOfFollowingFileUploadsParam = sq.get(pos++);
			if(noOfFollowingFileUploadsParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'noOfFollowingFileUploads' is not of type ASNInteger", 0);
			}
			// intValue keeps only the low 32 bits of the encoded integer.
			noOfFollowingFileUploads = ((Asn1Integer)noOfFollowingFileUploadsParam).getValue().intValue();
		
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
			// A null reply reference goes out as 0, which parse reads back as null.
			sq.add(new Asn1Integer(BigInteger.valueOf(inReplyToMsgId == null ? 0L : inReplyToMsgId)));
			sq.add(new Asn1Integer(BigInteger.valueOf(draftId)));
			sq.add(new Asn1Integer(BigInteger.valueOf(noOfFollowingFileUploads)));
	}

	public List<String> getRecipients() {
		return recipients;
	}

	public String getSubject() {
		return subject;
	}

	public byte[] getTextNote() {
		return textNote;
	}

	public List<Long> getDocIds() {
		return docIds;
	}

	public Long getInReplyToMsgId() {
		return inReplyToMsgId;
	}

	public long getDraftId() {
		return draftId;
	}

	public int getNoOfFollowingFileUploads() {
		return noOfFollowingFileUploads;
	}	
}
