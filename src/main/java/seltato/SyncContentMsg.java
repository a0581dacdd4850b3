/*
 * Bundles documents, messages and folders for a content sync as three nested sequences after the
 * typed header, always in that order. Each list element is one inner sequence converted by the
 * matching inherited decode and encode helper, and readBody walks the three sequences in the same
 * order writeBody emits them. The setters store the caller's lists, which readBody then clears and
 * refills in place.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

/**
 * Message to perform a content sync.
 */
public class SyncContentMsg extends AbstractTypedMsg {
	private List<SdeDocument> documents = new LinkedList<SdeDocument>();
	private List<SdeMessage> messages = new LinkedList<SdeMessage>();
	private List<Folder> folders = new LinkedList<Folder>();
	
	public SyncContentMsg(int versionNumber) {
		// message type and subtype
		super(2026, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
		// Each list is cleared just before it is decoded, so if the messages sequence fails,
		// documents already hold the new data while folders still hold the old.
		Asn1Object documentsSeqObj = seq.get(pos++);
		if(documentsSeqObj instanceof AsnSequence) {
			AsnSequence documentsSeq = (AsnSequence) documentsSeqObj;
			documents.clear();
			for(int i = 0; i < documentsSeq.size(); i++) {
				Asn1Object docSeqObj = documentsSeq.get(i);
				if(docSeqObj instanceof AsnSequence) {
					AsnSequence docSeq = (AsnSequence) docSeqObj;
					documents.add(decodeSdeDocument(docSeq));
				} else throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
			}
		} else throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);

		Asn1Object messagesSeqObj = seq.get(pos++);
		if(messagesSeqObj instanceof AsnSequence) {
			AsnSequence messagesSeq = (AsnSequence) messagesSeqObj;
			messages.clear();
			for(int i = 0; i < messagesSeq.size(); i++) {
				Asn1Object msgSeqObj = messagesSeq.get(i);
				if(msgSeqObj instanceof AsnSequence) {
					AsnSequence msgSeq = (AsnSequence) msgSeqObj;
					messages.add(decodeSdeMessage(msgSeq));
				} else throw new ParseException("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0);
			}
		} else throw new ParseException("Parameter 'messagesSeq' is not of type ASNSequenceOrSet", 0);

		Asn1Object foldersSeqObj = seq.get(pos++);
		if(foldersSeqObj instanceof AsnSequence) {
			AsnSequence foldersSeq = (AsnSequence) foldersSeqObj;
			folders.clear();
			for(int i = 0; i < foldersSeq.size(); i++) {
				Asn1Object folderSeqObj = foldersSeq.get(i);
				if(folderSeqObj instanceof AsnSequence) {
					AsnSequence folderSeq = (AsnSequence) folderSeqObj;
					folders.add(decodeFolder(folderSeq));
				} else throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
			}
		} else throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
		// The returned pos is the index just past the folder sequence, the last element this class
		// reads.
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		// All three sequences are written even when a list is empty, so the reader always finds
		// three elements; a null list from a setter makes the loop throw NullPointerException.
		AsnSequence documentsSeq = new AsnSequence(true);
		for(SdeDocument document : documents)
			documentsSeq.add(encodeSdeDocument(document));
		seq.add(documentsSeq);
		
		AsnSequence messagesSeq = new AsnSequence(true);
		for(SdeMessage message : messages)
			messagesSeq.add(encodeSdeMessage(message));
		seq.add(messagesSeq);
		
		AsnSequence foldersSeq = new AsnSequence(true);
		for(Folder folder : folders)
			foldersSeq.add(encodeFolder(folder));
		seq.add(foldersSeq);
	}
	
	public void setDocuments(List<SdeDocument> documents) {
		this.documents = documents;
	}
	
	public void setMessages(List<SdeMessage> messages) {
		this.messages = messages;
	}
	
	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}
}
