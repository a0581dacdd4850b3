/*
 * Result holding quota information as one nested sequence after the base fields, converted by
 * decodeUserLimits and encodeUserLimits.
 */
package seltato;

import java.text.ParseException;

public class GetQuotaResultMsg extends BaseMessageWithId{

	private QuotaInfo quota;
	
	public GetQuotaResultMsg(int sessionId) {
		super(2078, 1, sessionId);
	}

	/**
	 * Requires a sequence at the next position, or ParseException is thrown; returns the index
	 * past it.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof AsnSequence))
			throw new ParseException("Parameter 'quota' is not of type ASNSequenceOrSet", 0);
		AsnSequence subSeq = (AsnSequence)obj;
		quota = decodeUserLimits(subSeq);
		
		return idx;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(encodeUserLimits(quota));
	}
	
	public void setQuota(QuotaInfo quota){
		this.quota = quota;
	}
}
