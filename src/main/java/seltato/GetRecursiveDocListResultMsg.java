/*
 * Result of a recursive document listing: a folder id, a sequence of documents and a sequence of
 * folders, in that order after the base fields. decode clears and refills both lists. addDocument,
 * setFolders and getDocuments let callers shape the lists before encode writes the same layout.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

public class GetRecursiveDocListResultMsg extends BaseMessageWithId{
	
	private List<SdeDocument> documents = new LinkedList<SdeDocument>();
	private List<Folder> folders = new LinkedList<Folder>();
	private long folderId;

	public GetRecursiveDocListResultMsg(int sessionId) {
		super(2074, 1, sessionId);
	}
	
	/**
	 * Consumes three outer elements, so base index 3 returns 6. Every inner element of both lists
	 * must be a sequence; the first one that is not stops decoding with ParseException and leaves
	 * that list partly filled.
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
		
		obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
		AsnSequence folderSeq = (AsnSequence)obj;
		
		folders.clear();
		for(int i = 0; i < folderSeq.size(); i++){
			obj = folderSeq.get(i);
			if(!(obj instanceof AsnSequence))
				throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
			AsnSequence docSeq = (AsnSequence)obj;
			
			folders.add(decodeFolder(docSeq));
		}
		
		return idx;
	}
	
	/**
	 * Each nested sequence is filled and then added; the order folderId, documents, folders
	 * matches decode.
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(new Asn1Integer(BigInteger.valueOf(folderId)));
		
		AsnSequence documentsSeq = new AsnSequence(true);
		for(SdeDocument doc : documents){
			documentsSeq.add(encodeSdeDocument(doc));
		}
		seq.add(documentsSeq);
		
		AsnSequence folderSeq = new AsnSequence(true);
		for(Folder folder : folders){
			folderSeq.add(encodeFolder(folder));
		}
		seq.add(folderSeq);
	}
	
	public void addDocument(SdeDocument doc){
		documents.add(doc);
	}
	
	/**
	 * Keeps the caller's list itself, so later changes the caller makes show up in encode.
	 */
	public void setFolders(List<Folder> folders){
		this.folders = folders;
	}
	
	/**
	 * Returns the list held by the message, so changes made through it change what encode writes.
	 */
	public List<SdeDocument> getDocuments(){
		return documents;
	}
	
	public void setFolderId(long folderId){
		this.folderId = folderId;
	}
}
