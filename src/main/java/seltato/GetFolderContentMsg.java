/*
 * Session request for one folder's content. The folder id is a mandatory integer after the
 * SessionMessage fields, while the timed flag travels only as an optional element tagged 0. decode
 * sets folderId and handleTagged sets timed; encode and encodeOptional write them back.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class GetFolderContentMsg extends SessionMessage {
	
	private long folderId;
	private boolean timed;

	public GetFolderContentMsg(int sessionId, int secsignId) {
		super(sessionId, secsignId);
	}

	@Override
	public String getMessageName() {
		return "GetFolderContentMsg";
	}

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
	
	/**
	 * Tag 0 unwraps its object with getObject(1) and casts it to AsnBoolean. Other tags go to the
	 * superclass so its own optional fields still decode.
	 */
	@Override
	public void handleTagged(Asn1TaggedObject tagged) throws ParseException{
		switch(tagged.getTagNumber()){
		case (0):
			timed = ((AsnBoolean)tagged.getObject(1)).booleanValue();
			break;
		default:
			super.handleTagged(tagged);
		}
	}
	
	/**
	 * The flag is written only when true, so false and absent look the same on the wire and timed
	 * stays false by default.
	 */
	@Override
	public void encodeOptional(AsnSequence seq){
		super.encodeOptional(seq);
		
		if(timed)
			seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(timed), 0, true));
	}
	
	public long getFolderId(){
		return folderId;
	}
	
	public boolean getTimed(){
		return timed;
	}
}
