/*
 * Result of a folder content query. It holds a folder id, then one wrapper sequence that contains
 * a documents sequence and a messages sequence; subfolders travel as an optional element tagged 0.
 * decode fills documents and messages, handleTagged fills folders, and encode and encodeOptional
 * write the same layout back. Each list is cleared before it is decoded, and the add methods
 * append to the lists that encode later reads.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

public class GetFolderContentResultMsg extends BaseMessageWithId{
	
	private LinkedList<SdeDocument> documents = new LinkedList<SdeDocument>();
	private LinkedList<SdeMessage> messages = new LinkedList<SdeMessage>();
	private LinkedList<Folder> folders = new LinkedList<Folder>();
	private long folderId;

	public GetFolderContentResultMsg(int sessionId) {
		super(2012, 1, sessionId);
	}
	
	/**
	 * Only two outer elements are consumed, folderId and the content wrapper, so base index 3
	 * returns 5. Inside the wrapper, jdx picks position 0 for documents and 1 for messages.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof Asn1Integer))
			throw new ParseException("Parameter 'folderID' is not of type ASNInteger", 0);
		folderId = ((Asn1Integer)obj).getValue().longValue();
		
		obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'folderContentSeq' is not of type ASNSequenceOrSet", 0);
		AsnSequence folderContentSeq = (AsnSequence)obj;
		
		int jdx = 0;
		obj = folderContentSeq.get(jdx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
		AsnSequence documentsSeq = (AsnSequence)obj;
		
		documents.clear();
		for(int i = 0; i < documentsSeq.size(); i++){
			obj = documentsSeq.get(i);
			if(!(obj instanceof AsnSequence))
				throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
			AsnSequence docSeq = (AsnSequence)obj;
			
			documents.add(decodeSdeDocument(docSeq));
		}
		
		// jdx is already 1 from the post-increment above, so this reads the wrapper's second
		// element.
		obj = folderContentSeq.get(jdx);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'messagesSeq' is not of type ASNSequenceOrSet", 0);
		AsnSequence messagesSeq = (AsnSequence)obj;
		
		messages.clear();
		for(int i = 0; i < messagesSeq.size(); i++){
			obj = messagesSeq.get(i);
			if(!(obj instanceof AsnSequence))
				throw new ParseException("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0);
			AsnSequence msgSeq = (AsnSequence)obj;
			
			messages.add(decodeSdeMessage(msgSeq));
		}
		
		return idx;
	}
	
	/**
	 * Builds the wrapper with documents at position 0 and messages at 1, matching decode, and adds
	 * it after folderId.
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(new Asn1Integer(BigInteger.valueOf(folderId)));
		
		AsnSequence folderContentSeq = new AsnSequence(true);
		
		AsnSequence documentsSeq = new AsnSequence(true);
		folderContentSeq.add(documentsSeq);
		for(SdeDocument doc : documents){
			documentsSeq.add(encodeSdeDocument(doc));
		}
		
		AsnSequence messagesSeq = new AsnSequence(true);
		folderContentSeq.add(messagesSeq);
		for(SdeMessage msg : messages){
			messagesSeq.add(encodeSdeMessage(msg));
		}
		
		seq.add(folderContentSeq);
	}
	
	/**
	 * Tag 0 carries the subfolders, fetched with getObject(16) and cast to a sequence; each of its
	 * elements must itself be a sequence that decodeFolder turns into a Folder.
	 */
	@Override
	public void handleTagged(Asn1TaggedObject tagged) throws ParseException{
		switch(tagged.getTagNumber()){
		case(0):
			Asn1Object obj = tagged.getObject(16);
			AsnSequence folderSeq = (AsnSequence)obj;
			
			folders.clear();
			for(int i = 0; i < folderSeq.size(); i++){
				obj = folderSeq.get(i);
				if(!(obj instanceof AsnSequence))
					throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
				AsnSequence seqParam = (AsnSequence)obj;
				folders.add(decodeFolder(seqParam));
			}
			break;
		default:
			super.handleTagged(tagged);
		}
	}
	
	/**
	 * The tagged folder list is written only when at least one folder exists. Because this method
	 * cannot throw ParseException, a folder that fails to encode is logged and skipped, and the
	 * other folders are still sent.
	 */
	@Override
	public void encodeOptional(AsnSequence seq){
		super.encodeOptional(seq);
		
		if(!folders.isEmpty()){
			AsnSequence foldersSeq = new AsnSequence(true);
			for(Folder folder : folders){
				try{
					foldersSeq.add(encodeFolder(folder));
				}catch(ParseException ex){
					Log.error(ex);
				}
			}
			seq.add(new Asn1TaggedObject(foldersSeq, 0, true));
		}
	}
	
	public void addDocument(SdeDocument doc){
		documents.add(doc);
	}
	
	public void addMessage(SdeMessage msg){
		messages.add(msg);
	}
	
	public void addFolder(Folder folder){
		folders.add(folder);
	}
	
	public void setFolderId(long folderId){
		this.folderId = folderId;
	}
}
