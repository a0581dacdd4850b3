/*
 * Session request that carries a list of string ids after the SessionMessage fields, sent as one
 * nested sequence of UTF-8 strings. parse fills the list and encode writes it back in the same
 * order.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class GetEncryptionCertificatesMsg extends SessionMessage {

	/**
	 * Starts empty so encode works before any parse; getSecSignIds returns this same list, so
	 * changes made through it are what encode sends.
	 */
	private List<String> secSignIds = new LinkedList<String>();
	
	public GetEncryptionCertificatesMsg(int classtag, int functag) {
		super(classtag, functag);
	}
	
	@Override
	public String getMessageName() {
		return "GetEncryptionCertificatesMsg";
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);
		
			Asn1Object secSignIdsSeqParam = sq.get(pos++);
			if(secSignIdsSeqParam instanceof AsnSequence == false) {
				throw new ParseException("Parameter 'secSignIdsSeq' is not of type ASNSequenceOrSet", 0);
			}
			AsnSequence secSignIdsSeq = (AsnSequence)secSignIdsSeqParam;
			// Clearing first keeps a repeated parse from appending to ids left by an earlier one;
			// a wrongly typed element leaves the list partly filled.
			secSignIds.clear();
			for(int innerSqCnt_0 = 0; innerSqCnt_0 < secSignIdsSeq.size(); innerSqCnt_0++) {
				Asn1Object seqParamparam = secSignIdsSeq.get(innerSqCnt_0);
				if(seqParamparam instanceof AsnUtf8String == false) {
					throw new ParseException("Parameter 'seqParam' is not of type ASNUTF8String", 0);
				}
				secSignIds.add(seqParamparam.toString());
			}
		
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
		AsnSequence secSignIdsSeq = new AsnSequence(true);
		for(String secSignIds_0item : secSignIds) {
			secSignIdsSeq.add(new AsnUtf8String(secSignIds_0item));
		}
		sq.add(secSignIdsSeq);
	}

	public List<String> getSecSignIds() {
		return secSignIds;
	}

}
