/*
 * Carries one address book entry as a nested sequence after the base message fields, decoding it
 * into entry and writing it back at the same position in encode.
 */
package seltato;

import java.text.ParseException;

import welroren.mobile.portal.bo.AddressBookEntry;

public class AddressBookEntryMsg2 extends BaseMessageWithId{
	
	private AddressBookEntry entry;

	public AddressBookEntryMsg2(int sessionId) {
		super(2082, 1, sessionId);
	}
	
	/**
	 * Reads the element right after the base fields; anything other than a sequence fails with
	 * ParseException at offset 0, and the returned index points one past the entry.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'entry' is not of type ASNSequenceOrSet", 0);
		AsnSequence entrySeq = (AsnSequence)obj;
		entry = decodeAddressBookEntry(entrySeq);
		
		return idx;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(encodeAddressBookEntry(entry));
	}

	public void setEntry(AddressBookEntry entry) {
		this.entry = entry;
	}
}
