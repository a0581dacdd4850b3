/*
 * Carries a single folder as a nested sequence after the base fields, decoded with decodeFolder
 * and written with encodeFolder.
 */
package seltato;

import java.text.ParseException;

import welroren.mobile.portal.bo.Folder;

public class UpdateFolderMsg extends BaseMessageWithId{
	
	private Folder folder;

	public UpdateFolderMsg(int sessionId) {
		super(2014, 1, sessionId);
	}
	
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'folder' is not of type ASNSequenceOrSet", 0);
		AsnSequence folderSeq = (AsnSequence)obj;
		folder = decodeFolder(folderSeq);
		
		return idx;
	}
	
	/**
	 * When folder is null nothing is added, so the message holds only the base fields.
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		if(folder != null){
			seq.add(encodeFolder(folder));
		}
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}
}
