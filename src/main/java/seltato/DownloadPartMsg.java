/*
 * Requests one numbered part of an object by its string key; after the AbstractMsg fields the key
 * comes first and the part number second, and parse and encode keep that order. Only getters
 * exist, so the fields are filled by parse.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message for downloading a part of an object.
 */
public class DownloadPartMsg extends AbstractMsg {
	private String objectKey;
	private int partNo;
	
	/**
	 * Constructor taking the protocol version number and the session number.
	 */
	public DownloadPartMsg(int versionNumber, int sessionNumber) {
		super(versionNumber, sessionNumber);
	}

	@Override
	public String getMessageName() {
		return "DownloadPartMsg";
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int pos = super.parse(seq);
		Asn1Object objObjectKey = seq.get(pos++);
		if(objObjectKey instanceof AsnUtf8String)
			objectKey = objObjectKey.toString();
		else throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
		// The part number is read only after the key passed its type check; intValue keeps the low
		// 32 bits of larger integers.
		Asn1Object objPartNo = seq.get(pos++);
		if(objPartNo instanceof Asn1Integer)
			partNo = ((Asn1Integer) objPartNo).getValue().intValue();
		else throw new ParseException("Parameter 'partNo' is not of type ASNInteger", 0);
		return pos;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		seq.add(new AsnUtf8String(objectKey));
		seq.add(new Asn1Integer(BigInteger.valueOf(partNo)));
	}

	public String getObjectKey() {
		return objectKey;
	}
	
	public int getPartNo() {
		return partNo;
	}
}
