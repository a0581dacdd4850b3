/*
 * Session request describing a shared access link, made of an item id, an item type, a password
 * and a retention period. These are exchanged as integer, integer, UTF-8 string, integer in that
 * order after the SessionMessage fields. decode and encode mirror each other, so a message
 * round-trips through them.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class CreateSharedAccessLinkMsg extends SessionMessage{
	
	private long itemId;
	private int typeOfItem;
	private String password;
	private int retentionPeriod;

	public CreateSharedAccessLinkMsg(int sessionId, int secsignId) {
		super(sessionId, secsignId);
	}

	@Override
	public String getMessageName() {
		return "CreateSharedAccessLinkMsg";
	}
	
	/**
	 * Consumes four elements past the base fields, so a base index of 3 returns 7. typeOfItem and
	 * retentionPeriod use intValue, which keeps only the low 32 bits of a larger integer, while
	 * itemId keeps the low 64.
	 */
	@Override
	public int decode(AsnSequence seq) throws ParseException{
		int idx = super.decode(seq);
		
		Asn1Object obj = seq.get(idx++);
		if(!(obj instanceof Asn1Integer))
			throw new ParseException("Parameter 'itemId' is not of type ASNInteger", 0);
		itemId = ((Asn1Integer)obj).getValue().longValue();
		
		obj = seq.get(idx++);
		if(!(obj instanceof Asn1Integer))
			throw new ParseException("Parameter 'typeOfItem' is not of type ASNInteger", 0);
		typeOfItem = ((Asn1Integer)obj).getValue().intValue();
		
		obj = seq.get(idx++);
		if(!(obj instanceof AsnUtf8String))
			throw new ParseException("Parameter 'password' is not of type ASNUTF8String", 0);
		password = obj.toString();
		
		obj = seq.get(idx++);
		if(!(obj instanceof Asn1Integer))
			throw new ParseException("Parameter 'retentionPeriod' is not of type ASNInteger", 0);
		retentionPeriod = ((Asn1Integer)obj).getValue().intValue();
		
		return idx;
	}
	
	/**
	 * Appends the four fields in the exact order decode expects, with each int or long widened to
	 * BigInteger without loss.
	 */
	@Override
	public void encode(AsnSequence seq) throws ParseException{
		super.encode(seq);
		
		seq.add(new Asn1Integer(BigInteger.valueOf(itemId)));
		seq.add(new Asn1Integer(BigInteger.valueOf(typeOfItem)));
		seq.add(new AsnUtf8String(password));
		seq.add(new Asn1Integer(BigInteger.valueOf(retentionPeriod)));
	}
	
	public long getItemId(){
		return itemId;
	}
	
	public int getTypeOfItem(){
		return typeOfItem;
	}
	
	public String getPassword(){
		return password;
	}
	
	public int getRetentionPeriod(){
		return retentionPeriod;
	}
}
