/*
 * Carries a user's folders as one nested sequence after the typed header, each folder an inner
 * sequence converted by the inherited decodeFolder and encodeFolder. Its layout and code match
 * FoldersMsg; the two differ only in the message type passed to the constructor.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;

/**
 * Message containing a list of a user's folders.
 */
public class FolderListMsg extends AbstractTypedMsg {
  private List<Folder> folders = new LinkedList<Folder>();
	
	public FolderListMsg(int versionNumber) {
		// message type and subtype
		super(2096, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
	  int pos = super.readBody(seq);
    
    Asn1Object foldersSeqObj = seq.get(pos++);
    if(foldersSeqObj instanceof AsnSequence) {
      AsnSequence foldersSeq = (AsnSequence) foldersSeqObj;
      // Cleared only once the outer element is known to be a sequence; a bad inner element stops
      // the loop with the folders decoded so far kept.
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
		AsnSequence foldersSeq = new AsnSequence(true);
		seq.add(foldersSeq);
		for(Folder folder : folders)
			foldersSeq.add(encodeFolder(folder));
	}
	
	public void setFolders(List<Folder> folders) {
	  this.folders = folders;
	}
}
