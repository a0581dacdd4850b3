/*
 * Message that sets a flag on one item. After the fields of BaseMessageWithId it carries an item
 * id, a boolean flag and an integer type; the setters fill them for encode, and parse reads them
 * back in the same order.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class SetItemFlagMsg extends BaseMessageWithId {

	/**
	 * itemId, flag and type default to 0, false and 0 until they are set or parsed.
	 */
	private long itemId;
	private boolean flag;
	private int type;

	public SetItemFlagMsg(int messageId) {
		super(2024, 1, messageId);
	}

	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);
		
			Asn1Object itemIdParam = sq.get(pos++);
			if(itemIdParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'itemId' is not of type ASNInteger", 0);
			}
			// A parameter of the wrong ASN.1 type at its position stops parsing with a
			// ParseException; values read before it stay set.
			itemId = ((Asn1Integer)itemIdParam).getValue().longValue();
			
			Asn1Object newNameParam = sq.get(pos++);
			if(newNameParam instanceof AsnBoolean == false) {
				throw new ParseException("Parameter 'newName' is not of type ASNBoolean", 0);
			}
			flag = ((AsnBoolean)newNameParam).getValue();
			
			Asn1Object typeParam = sq.get(pos++);
			if(typeParam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'type' is not of type ASNInteger", 0);
			}
			type = ((Asn1Integer)typeParam).getValue().intValue();
			
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
			sq.add(new Asn1Integer(BigInteger.valueOf(itemId)));
			sq.add(AsnBoolean.valueOf(flag));
			sq.add(new Asn1Integer(BigInteger.valueOf(type)));
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setType(int type) {
		this.type = type;
	}
}
