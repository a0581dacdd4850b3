/*
 * Session request that sets or clears a deleted flag on one item. After the SessionMessage fields
 * it carries an item id, the flag and an integer type, in that order; parse reads them for the
 * getters and encode writes them in the same order.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class SetDeletedFlagMsg extends SessionMessage {

	private long itemId;
	private boolean deleted;
	private int type;
	
	public SetDeletedFlagMsg(int classtag, int functag) {
		super(classtag, functag);
	}

	@Override
	public String getMessageName() {
		return "SetDeletedFlagMsg";
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);
		
			Asn1Object itemIdParam = sq.get(pos++);
			if(itemIdParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'itemId' is not of type ASNInteger", 0);
			}
			// Each parameter must have the expected ASN.1 type at its position, otherwise parsing
			// stops with a ParseException; fields read before the failure keep their new values.
			itemId = ((Asn1Integer)itemIdParam).getValue().longValue();
			Asn1Object deletedParam = sq.get(pos++);
			if(deletedParam instanceof AsnBoolean == false) {
				throw new ParseException("Parameter 'newName' is not of type ASNBoolean", 0);
			}
			deleted = ((AsnBoolean)deletedParam).getValue();
			Asn1Object typeParam = sq.get(pos++);
			if(typeParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'type' is not of type ASNInteger", 0);
			}
			// intValue keeps only the low 32 bits of the encoded type.
			type = ((Asn1Integer)typeParam).getValue().intValue();
		
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
			sq.add(new Asn1Integer(BigInteger.valueOf(itemId)));
			sq.add(AsnBoolean.valueOf(deleted));
			sq.add(new Asn1Integer(BigInteger.valueOf(type)));
	}

	public long getItemId() {
		return itemId;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public int getType() {
		return type;
	}	
}
