/*
 * Reply that reports whether an ID is valid and repeats the ID string. It passes 2044 and 1 to the
 * base constructor together with the message id. The caller sets both fields before calling
 * encode, which appends the boolean and then the string after the base class's elements. parse
 * reads them back in that same order.
 */
package seltato;

import java.text.ParseException;

/**
 * ValidateSecSignIdResponse ::= SEQUENCE {
 *     messageId, 
 *     valid								BOOLEAN,
 *     secSignId							UTF8String
 * }
 */
public class ValidateSecSignIdResponse extends BaseMessageWithId {
	// MessageType type = 2044
	private boolean valid;
	private String secSignId;
	
	
	public ValidateSecSignIdResponse(int messageId) {
		super(2044, 1, messageId);
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int idx = super.parse(seq);
		
		Asn1Object o = seq.get(idx++);
		if (!(o instanceof AsnBoolean)) {
			throw new ParseException("Parameter 'valid' is not of type ASNBoolean", 0);
		} else {
			// Each element's type is checked before the cast, so a misordered body fails with
			// ParseException instead of a cast error.
			valid = ((AsnBoolean)o).getValue();
		}
		
		o = seq.get(idx++);
		if (!(o instanceof AsnUtf8String)) {
			throw new ParseException("Parameter 'secSignId' is not of type ASNUTF8String", 0);
		} else {
			secSignId = o.toString();
		}
		
		return idx;
	}

	@Override
	public void encode(AsnSequence seq) throws ParseException {
		super.encode(seq);

		// The boolean must come before the string, because parse reads them in that order.
		seq.add(AsnBoolean.valueOf(valid));
		seq.add(new AsnUtf8String(secSignId));
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}
}
