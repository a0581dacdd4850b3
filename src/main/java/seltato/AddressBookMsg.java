/*
 * Carries a user's address book entries as one nested sequence after the typed header that
 * AbstractTypedMsg reads and writes. readBody and writeBody mirror each other: each entry is one
 * inner sequence, converted by the inherited decode and encode helpers, and entries keep their
 * list order.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.AddressBookEntry;

/**
 * Message with the entries of an user's address book.
 */
public class AddressBookMsg extends AbstractTypedMsg {
	/**
	 * setAddressBookEntries stores the caller's list itself, so a later readBody clears and
	 * refills that same list, and writeBody needs it to be non-null.
	 */
	private List<AddressBookEntry> addressBookEntries = new LinkedList<AddressBookEntry>();
	
	public AddressBookMsg(int versionNumber) {
		// message type and subtype
		super(2080, 1, versionNumber);
	}
	
	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
		Asn1Object objSeq = seq.get(pos++);
		if(objSeq instanceof AsnSequence) {
			AsnSequence entriesSeq = (AsnSequence) objSeq;
			// The list is cleared only after the outer element proved to be a sequence; if an
			// inner element fails, the list keeps the entries decoded before it.
			addressBookEntries.clear();
			for(int i = 0; i < entriesSeq.size(); i++) {
				Asn1Object objSeqParam = entriesSeq.get(i);
				if(objSeqParam instanceof AsnSequence)
					addressBookEntries.add(decodeAddressBookEntry((AsnSequence) objSeqParam));
				else throw new ParseException("Parameter 'seqParam' is not of type ASNSequenceOrSet", 0);
			}
		} else throw new ParseException("Parameter 'seq' is not of type ASNSequenceOrSet", 0);
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		AsnSequence entriesSeq = new AsnSequence(true);
		for(AddressBookEntry entry : addressBookEntries)
			entriesSeq.add(encodeAddressBookEntry(entry));
		seq.add(entriesSeq);
	}
	
	public void setAddressBookEntries(List<AddressBookEntry> addressBookEntries) {
		this.addressBookEntries = addressBookEntries;
	}
}
