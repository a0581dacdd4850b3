package seltato;

import java.text.ParseException;

/**
 * Base of the portal messages whose body a subclass reads and writes either in parse and encode
 * or in readBody and writeBody: parse runs readBody and encode runs writeBody, so both forms
 * follow the message header of AbstractMsg.
 */
public abstract class AbstractTypedMsg extends AbstractMsg {

	private final int protocolVersion;

	/**
	 * @param messageType
	 *            the message's type number
	 * @param messageVersion
	 *            the version of the message type
	 * @param protocolVersion
	 *            the protocol version of the client the message belongs to
	 */
	protected AbstractTypedMsg(int messageType, int messageVersion, int protocolVersion) {
		super(messageType, messageVersion);
		this.protocolVersion = protocolVersion;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public String getMessageName() {
		return getClass().getSimpleName();
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		return readBody(seq);
	}

	@Override
	public void encode(AsnSequence seq) throws ParseException {
		writeBody(seq);
	}

	/**
	 * Reads the header; a subclass reads its fields after it.
	 *
	 * @return the next free index in the sequence
	 */
	public int readBody(AsnSequence seq) throws ParseException {
		return super.parse(seq);
	}

	/**
	 * Writes the header; a subclass writes its fields after it.
	 */
	public void writeBody(AsnSequence seq) throws ParseException {
		super.encode(seq);
	}
}
