/*
 * Carries a list of documents as one nested sequence after the typed header, each document an
 * inner sequence converted by the inherited decodeSdeDocument and encodeSdeDocument. Documents are
 * added one at a time through addDocument and written in insertion order; readBody replaces the
 * whole list with what it decodes.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;

import welroren.mobile.portal.bo.SdeDocument;

/**
 * Message containing a list of documents.
 */
public class DocumentsListMsg extends AbstractTypedMsg {
	private LinkedList<SdeDocument> documents = new LinkedList<SdeDocument>();
	
	public DocumentsListMsg(int versionNumber) {
		// message type and subtype
		super(2104, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
	
		Asn1Object objSeq = seq.get(pos++);
		if(objSeq instanceof AsnSequence) {
			AsnSequence docSeq = (AsnSequence) objSeq;
			// Cleared only after the outer element checks out; documents added earlier through
			// addDocument are discarded, and a failing inner element leaves a partial list.
			documents.clear();
			for(int i = 0; i < docSeq.size(); i++) {
				Asn1Object objSeqParam = docSeq.get(i);
				if(objSeqParam instanceof AsnSequence)
					documents.add(decodeSdeDocument((AsnSequence) objSeqParam));
				else throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
			}
		} else throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		AsnSequence docSeq = new AsnSequence(true);
		for(SdeDocument doc : documents)
			docSeq.add(encodeSdeDocument(doc));
		seq.add(docSeq);
	}
	
	public void addDocument(SdeDocument document) {
		documents.add(document);
	}
}
