/*
 * Session request naming a parent folder id and a new folder name, sent as an ASN.1 integer and
 * then a UTF-8 string after the SessionMessage fields.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class CreateFolderMsg extends SessionMessage {
	
	private long parentFolderId;
	private String folderName;
	
	public CreateFolderMsg(int sessionId, int secsignId) {
		super(sessionId, secsignId);
	}

	@Override
	public String getMessageName() {
		return "CreateFolderMsg";
	}
	
	/**
	 * The integer is narrowed with longValue, so a value wider than 64 bits keeps only its
	 * low-order 64 bits. A wrong element type at either position raises ParseException.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof Asn1Integer))
			throw new ParseException("Parameter 'parentFolderId' is not of type ASNInteger", 0);
		parentFolderId = ((Asn1Integer)obj).getValue().longValue();
		
		obj = seq.get(idx++);
		if(!(obj instanceof AsnUtf8String))
			throw new ParseException("Parameter 'folderName' is not of type ASNUTF8String", 0);
		folderName = obj.toString();
		
		return idx;
	}
	
	/**
	 * BigInteger.valueOf widens the long without loss; the add order must match decode.
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(new Asn1Integer(BigInteger.valueOf(parentFolderId)));
		seq.add(new AsnUtf8String(folderName));
	}
	
	public long getParentFolderId(){
		return parentFolderId;
	}
	
	public String getFolderName(){
		return folderName;
	}
}
