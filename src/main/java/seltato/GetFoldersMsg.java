/*
 * Session request whose only payload is an optional integer filter under tag 0; no mandatory
 * fields follow the SessionMessage ones.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class GetFoldersMsg extends SessionMessage {
	
	/**
	 * Null means no filter was given, and encodeOptional then leaves the tag out.
	 */
	private Integer filter;

	public GetFoldersMsg(int sessionId, int secsignId) {
		super(sessionId, secsignId);
	}
	
	@Override
	public String getMessageName() {
		return "GetFoldersMsg";
	}
	
	public Integer getFilter(){
		return filter;
	}

	/**
	 * Tag 0 reads an integer through getObject(2) into filter; other tags fall through to the
	 * superclass.
	 */
	@Override
	public void handleTagged(Asn1TaggedObject tagged) throws ParseException{
		switch(tagged.getTagNumber()){
		case(0):
			filter = ((Asn1Integer)tagged.getObject(2)).getValue().intValue();
			break;
		default:
			super.handleTagged(tagged);
		}
	}
	
	@Override
	public void encodeOptional(AsnSequence seq){
		super.encodeOptional(seq);
		
		if(filter != null)
			seq.add(new Asn1TaggedObject(new Asn1Integer(BigInteger.valueOf(filter.intValue())), 0, true));
	}
}
