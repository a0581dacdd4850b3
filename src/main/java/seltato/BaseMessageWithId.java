package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Base of the portal replies that answer one request: after the header of AbstractMsg the body
 * starts with the messageId INTEGER that names the request. A subclass reads its fields in parse
 * or in decode: parse runs decode.
 */
public abstract class BaseMessageWithId extends AbstractMsg {

	private int messageId;

	protected BaseMessageWithId(int messageType, int messageVersion, int messageId) {
		super(messageType, messageVersion);
		this.messageId = messageId;
	}

	public int getMessageId() {
		return messageId;
	}

	@Override
	public String getMessageName() {
		return getClass().getSimpleName();
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		return decode(seq);
	}

	/**
	 * Reads the header and the messageId; a subclass reads its fields after them.
	 *
	 * @return the next free index in the sequence
	 */
	public int decode(AsnSequence seq) throws ParseException {
		int pos = super.parse(seq);
		Asn1Object obj = seq.get(pos++);
		if (!(obj instanceof Asn1Integer))
			throw new ParseException("Parameter 'messageId' is not of type ASNInteger", 0);
		messageId = ((Asn1Integer) obj).getValue().intValue();
		return pos;
	}

	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		seq.add(new Asn1Integer(BigInteger.valueOf(messageId)));
	}
}
