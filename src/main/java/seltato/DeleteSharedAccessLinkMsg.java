/*
 * Identifies a shared access link to remove by a single long ID, read and written right after the
 * fields handled by AbstractMsg.parse and encode. parse fills sharedAccessId and getSharedAccessId
 * returns it; with no setter, the ID stays at its default 0 until parse sets it.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message for removing a shared access link.
 */
public class DeleteSharedAccessLinkMsg extends AbstractMsg {
	private long sharedAccessId;
	
	/**
	 * Constructor taking the protocol version number and the session number.
	 */
	public DeleteSharedAccessLinkMsg(int versionNumber, int sessionNumber) {
		super(versionNumber, sessionNumber);
	}

	@Override
	public String getMessageName() {
		return "DeleteSharedAccessLinkMsg";
	}
	
	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int pos = super.parse(seq);
		// longValue keeps the low 64 bits, so an out-of-range integer is read as a different
		// number rather than rejected.
		Asn1Object objSharedAccessId = seq.get(pos++);
		if(objSharedAccessId instanceof Asn1Integer)
			sharedAccessId = ((Asn1Integer) objSharedAccessId).getValue().longValue();
		else throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
		return pos;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		seq.add(new Asn1Integer(BigInteger.valueOf(sharedAccessId)));
	}
	
	public long getSharedAccessId() {
		return sharedAccessId;
	}
}
