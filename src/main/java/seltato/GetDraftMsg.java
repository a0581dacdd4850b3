/*
 * Session request for one draft, identified by a draft id that follows the SessionMessage fields;
 * parse fills draftId for getDraftId and encode writes it back as an integer.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class GetDraftMsg extends SessionMessage {

	private long draftId;
	
	public GetDraftMsg(int classtag, int functag) {
		super(classtag, functag);
	}

	@Override
	public String getMessageName() {
		return "GetDraftMsg";
	}

	public long getDraftId() {
		return draftId;
	}
	
	@Override
	public int parse(AsnSequence sq) throws ParseException {
		
		int pos = super.parse(sq);
		
			// A non-integer element here aborts parsing; the id is narrowed to a long with
			// BigInteger.longValue.
			Asn1Object draftIDparam = sq.get(pos++);
			if(draftIDparam instanceof Asn1Integer == false) {
				throw new ParseException("Parameter 'draftID' is not of type ASNInteger", 0);
			}
			draftId = ((Asn1Integer)draftIDparam).getValue().longValue();
		
		return pos;
	}
	
	@Override
	public void encode(AsnSequence sq) throws ParseException {
		
		super.encode(sq);
		
			sq.add(new Asn1Integer(BigInteger.valueOf(draftId)));
		
	}	
}
