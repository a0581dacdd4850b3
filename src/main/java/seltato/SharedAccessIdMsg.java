/*
 * Returns a shared access ID as one long integer after the typed header; setSharedAccessId fills
 * it for writeBody and readBody restores it from the same position.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message containing a shared access ID.
 */
public class SharedAccessIdMsg extends AbstractTypedMsg {
	private long sharedAccessId;
	
	public SharedAccessIdMsg(int versionNumber) {
		// message type and subtype
		super(2032, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
		Asn1Object objSharedAccessId = seq.get(pos++);
		if(objSharedAccessId instanceof Asn1Integer)
			sharedAccessId = ((Asn1Integer) objSharedAccessId).getValue().longValue();
		else throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		// If the setter was never called, the ID is encoded as 0, the field default.
		seq.add(new Asn1Integer(BigInteger.valueOf(sharedAccessId)));
	}
	
	public void setSharedAccessId(long sharedAccessId) {
		this.sharedAccessId = sharedAccessId;
	}
}
