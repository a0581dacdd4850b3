/*
 * Message that carries one object key, encoded as a UTF-8 string after the fields of
 * BaseMessageWithId; setObjectKey fills it for encode and parse reads it back.
 */
package seltato;

import java.text.ParseException;

public class ObjectKeyMsg extends BaseMessageWithId {

	private String objectKey;
	
	public ObjectKeyMsg(int messageId) {
		super(2064, 1, messageId);
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);

			Asn1Object objectKeyParam = sq.get(pos++);
			if(objectKeyParam instanceof AsnUtf8String == false) {
				throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
			}
			// The key text is taken from the element's toString.
			objectKey = objectKeyParam.toString();
		
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);

			sq.add(new AsnUtf8String(objectKey));
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}		
}
