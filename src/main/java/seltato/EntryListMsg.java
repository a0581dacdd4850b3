/*
 * Carries a list of UserProfile entries as one nested sequence after the typed header, each entry
 * an inner sequence handled by the inherited decodeUserProfile and encodeUserProfile. Entries are
 * written and read back in list order.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Message containing a list of user entries.
 */
public class EntryListMsg extends AbstractTypedMsg {
	/**
	 * setEntries stores the caller's list, which readBody then clears and refills in place;
	 * writeBody needs it non-null.
	 */
	private List<UserProfile> entries = new LinkedList<UserProfile>();
	
	public EntryListMsg(int versionNumber) {
		// message type and subtype
		super(2086, 1, versionNumber);
	}
	
	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
		Asn1Object objSeq = seq.get(pos++);
		if(objSeq instanceof AsnSequence) {
			AsnSequence entriesSeq = (AsnSequence) objSeq;
			entries.clear();
			for(int i = 0; i < entriesSeq.size(); i++) {
				Asn1Object objSeqParam = entriesSeq.get(i);
				if(objSeqParam instanceof AsnSequence)
					entries.add(decodeUserProfile((AsnSequence) objSeqParam));
				else throw new ParseException("Parameter 'seqParam' is not of type ASNSequenceOrSet", 0);
			}
		} else throw new ParseException("Parameter 'seq' is not of type ASNSequenceOrSet", 0);
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		// An empty list still yields an empty nested sequence, which readBody accepts as zero
		// entries.
		AsnSequence entriesSeq = new AsnSequence(true);
		for(UserProfile entry : entries)
			entriesSeq.add(encodeUserProfile(entry));
		seq.add(entriesSeq);
	}
	
	public void setEntries(List<UserProfile> entries) {
		this.entries = entries;
	}
}
