/*
 * Holds a decoded response payload together with the message number and version read from its
 * header. The fields never change after construction.
 */
package seltato;

class ParsedResponse {
	private AsnSequence payload;
	private int messageId;
	private int version;

	public ParsedResponse(AsnSequence payload, int messageId, int version) {
		this.payload = payload;
		this.messageId = messageId;
		this.version = version;
	}

	public AsnSequence getPayload() {
		return payload;
	}

	public int getMessageId() {
		return messageId;
	}
}
