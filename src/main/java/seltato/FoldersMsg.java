/*
 * Sends the folders of a user as a single nested sequence that follows the typed header; each
 * folder is one inner sequence built or read by the inherited encodeFolder and decodeFolder, in
 * list order.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;

/**
 * Message containing the folders of a user.
 */
public class FoldersMsg extends AbstractTypedMsg {
	/**
	 * setFolders stores the caller's list by reference; readBody clears and refills it, and
	 * writeBody iterates it, so it must not be null when writing.
	 */
	private List<Folder> folders = new LinkedList<Folder>();
	
	public FoldersMsg(int versionNumber) {
		// message type and subtype
		super(2048, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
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
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		// An empty folder list produces an empty nested sequence.
		AsnSequence foldersSeq = new AsnSequence(true);
		seq.add(foldersSeq);
		for(Folder folder : folders)
			foldersSeq.add(encodeFolder(folder));
	}
	
	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}
}
