/*
 * Result listing folders and shared accesses as two nested sequences after the base fields,
 * folders first. decode clears and refills both lists, and the add methods append to them. encode
 * writes them back in the same order, so an empty list still produces an empty sequence.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SharedAccess;

public class GetFoldersResultMsg extends BaseMessageWithId{
	
	private List<Folder> folders = new LinkedList<Folder>();
	private List<SharedAccess> sharedAccesses = new LinkedList<SharedAccess>();

	public GetFoldersResultMsg(int sessionId) {
		super(2010, 1, sessionId);
	}
	
	/**
	 * Every element of each nested sequence must be a sequence, or ParseException is thrown. Two
	 * outer elements are consumed, so base index 3 returns 5.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
		AsnSequence folderSeq = (AsnSequence)obj;
		
		folders.clear();
		for(int i = 0; i < folderSeq.size(); i++){
			obj = folderSeq.get(i);
			if(!(obj instanceof AsnSequence))
				throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
			AsnSequence seqParam = (AsnSequence)obj;
			folders.add(decodeFolder(seqParam));
		}
		
		obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'donoredSharedAccessSeq' is not of type ASNSequenceOrSet", 0);
		AsnSequence daSeq = (AsnSequence)obj;
		
		sharedAccesses.clear();
		for(int i = 0; i < daSeq.size(); i++){
			obj = daSeq.get(i);
			if(!(obj instanceof AsnSequence))
				throw new ParseException("Parameter 'donoredSharedAccessSeqParam' is not of type ASNSequenceOrSet", 0);
			AsnSequence seqParam = (AsnSequence)obj;
			// Any exception from decodeSharedAccess, checked or not, is rethrown as ParseException
			// at offset 0 so callers see one failure type. Entries decoded before the failure stay
			// in sharedAccesses.
			try{
				sharedAccesses.add(decodeSharedAccess(seqParam));
			}catch(Exception ex){
				throw new ParseException("Could not decode a donored shared access: "+ex.getMessage(), 0);
			}
		}
		
		return idx;
	}
	
	/**
	 * Writes folders and then shared accesses, in the order decode reads them.
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		AsnSequence folderSeq = new AsnSequence(true);
		seq.add(folderSeq);
		
		for(Folder folder : folders){
			folderSeq.add(encodeFolder(folder));
		}
		
		AsnSequence daSeq = new AsnSequence(true);
		seq.add(daSeq);
		
		for(SharedAccess da : sharedAccesses){
			daSeq.add(encodeSharedAccess(da));
		}
	}
	
	public void addFolder(Folder folder){
		folders.add(folder);
	}
	
	public void addSharedAccess(SharedAccess sa){
		sharedAccesses.add(sa);
	}

}
