/*
 * Carries the user names that matched a search as a nested sequence of UTF-8 strings after the
 * AbstractMsg fields. parse rebuilds the list from that sequence and encode writes it back in
 * order; getSecSignIdMatches hands out the list object itself.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Message to check which user names match a search string.
 */
public class FindSecSignIdLikeMatchMsg extends AbstractMsg {
	/**
	 * The field is never reassigned, so a list returned by the getter is the one the next parse
	 * clears and refills, and changes made through it are what encode writes.
	 */
	private List<String> secSignIdMatches = new LinkedList<String>();
	
	/**
	 * Constructor taking the protocol version number and the session number.
	 */
	public FindSecSignIdLikeMatchMsg(int versionNumber, int sessionNumber) {
		super(versionNumber, sessionNumber);
	}
	
	@Override
	public String getMessageName() {
		return "FindSecSignIdLikeMatchMsg";
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int pos = super.parse(seq);
		
		Asn1Object objSeq = seq.get(pos++);
		if(objSeq instanceof AsnSequence) {
			AsnSequence matchSeq = (AsnSequence) objSeq;
			secSignIdMatches.clear();
			for(int i = 0; i < matchSeq.size(); i++) {
				Asn1Object objSeqParam = matchSeq.get(i);
				if(objSeqParam instanceof AsnUtf8String)
					secSignIdMatches.add(objSeqParam.toString());
				else throw new ParseException("Parameter 'seqParam' is not of type ASNSequenceOrSet", 0);
			}
		} else throw new ParseException("Parameter 'seq' is not of type ASNSequenceOrSet", 0);
		return pos;
	}
	
	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);
		AsnSequence matchSeq = new AsnSequence(true);
		for(String secSignIdMatch : secSignIdMatches)
			matchSeq.add(new AsnUtf8String(secSignIdMatch));
		seq.add(matchSeq);
	}
	
	public List<String> getSecSignIdMatches() {
		return secSignIdMatches;
	}
}
