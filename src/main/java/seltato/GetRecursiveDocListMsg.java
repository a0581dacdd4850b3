/*
 * Session request naming one folder by id for a recursive document listing; the id is the only
 * field after the SessionMessage fields.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class GetRecursiveDocListMsg extends SessionMessage {
	
	private long folderId;

	public GetRecursiveDocListMsg(int sessionId, int secsignId) {
		super(sessionId, secsignId);
	}

	@Override
	public String getMessageName() {
		return "GetRecursiveDocListMsg";
	}
	
	/**
	 * Reads one integer as a long and returns the next index; a non-integer element raises
	 * ParseException.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof Asn1Integer))
			throw new ParseException("Parameter 'folderID' is not of type ASNInteger", 0);
		folderId = ((Asn1Integer)obj).getValue().longValue();
		
		return idx;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(new Asn1Integer(BigInteger.valueOf(folderId)));
	}
	
	public long getFolderId(){
		return folderId;
	}

}
