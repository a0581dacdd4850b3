/*
 * Session request for a single message, carrying only the message id as an ASN.1 integer after the
 * SessionMessage fields.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class GetMessageMsg extends SessionMessage {
	
	private long msgId;

	public GetMessageMsg(int sessionId, int secsignId) {
		super(sessionId, secsignId);
	}
	
	@Override
	public String getMessageName() {
		return "GetMessageMsg";
	}

	/**
	 * Reads one integer, narrowed by longValue, and returns the index past it, e.g. 3 becomes 4; a
	 * non-integer element raises ParseException.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof Asn1Integer))
			throw new ParseException("Parameter 'msgId' is not of type ASNInteger", 0);
		msgId = ((Asn1Integer)obj).getValue().longValue();
		
		return idx;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(new Asn1Integer(BigInteger.valueOf(msgId)));
	}
	
	public long getMsgId(){
		return msgId;
	}
}
