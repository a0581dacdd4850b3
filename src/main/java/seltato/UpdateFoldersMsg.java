/*
 * Carries a list of folders as one nested sequence after the base fields. decode clears the list
 * and refills it from that sequence, and encode writes the current list back. An empty list
 * therefore still produces an empty sequence.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;

public class UpdateFoldersMsg extends BaseMessageWithId{
	
	private List<Folder> folders = new LinkedList<Folder>();

	public UpdateFoldersMsg(int sessionId) {
		super(2076, 1, sessionId);
	}
	
	/**
	 * Each element of the nested sequence must itself be a sequence, or ParseException is thrown.
	 * Returns the index past the single outer element consumed.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
		AsnSequence folderSeq = (AsnSequence)obj;
		
		folders.clear();
		for(int i = 0; i < folderSeq.size(); i++){
			obj = folderSeq.get(i);
			if(!(obj instanceof AsnSequence))
				throw new ParseException("Parameter 'folderSeqParam' is not of type ASNSequenceOrSet", 0);
			AsnSequence seqParam = (AsnSequence)obj;
			folders.add(decodeFolder(seqParam));
		}
		
		return idx;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		AsnSequence folderSeq = new AsnSequence(true);
		for(Folder folder : folders){
			folderSeq.add(encodeFolder(folder));
		}
		seq.add(folderSeq);
	}

	/**
	 * Keeps the caller's list as given, so changes the caller makes after this call show up in
	 * encode.
	 */
	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}
}
