/*
 * Requests a small document by a long document ID, the single field after the AbstractMsg fields;
 * parse fills it, encode writes it back, and getDocId exposes it.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message for downloading a small document.
 */
public class DownloadSmallDocMsg extends AbstractMsg {
	private long docId;
	
	/**
	 * Constructor taking the protocol version number and the session number.
	 */
	public DownloadSmallDocMsg(int versionNumber, int sessionNumber) {
		super(versionNumber, sessionNumber);
	}

	@Override
	public String getMessageName() {
		return "DownloadSmallDocMsg";
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int pos = super.parse(seq);
		Asn1Object objDocId = seq.get(pos++);
		if(objDocId instanceof Asn1Integer)
			docId = ((Asn1Integer) objDocId).getValue().longValue();
		else throw new ParseException("Parameter 'docId' is not of type ASNInteger", 0);
		return pos;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		// A docId never set by parse is encoded as 0, its field default.
		seq.add(new Asn1Integer(BigInteger.valueOf(docId)));
	}

	public long getDocId() {
		return docId;
	}
}
