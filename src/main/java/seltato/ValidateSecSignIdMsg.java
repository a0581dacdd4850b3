/*
 * Reads and writes a session message whose only body element is the ID string to validate. The
 * string follows the base class's elements, and parse returns the index after it.
 */
package seltato;

import java.text.ParseException;

/**
 * ValidateSecSignIdMsg ::= SEQUENCE {
 *     secSignId							UTF8String
 * }
 * 
 * Validate if a SecSign ID is valid.
 */
public class ValidateSecSignIdMsg extends SessionMessage {
	private String secSignId;

	public ValidateSecSignIdMsg(int messageId, int version) {
		super(messageId, version);
	}

	@Override
	public String getMessageName() {
		return "ValidateSecSignIdMsg";
	}

	@Override
	public int parse(AsnSequence seq) throws ParseException {
		int idx = super.parse(seq);
		
		// A non-string element at this position throws ParseException with error offset 0.
		Asn1Object o = seq.get(idx++);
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

		seq.add(new AsnUtf8String(secSignId));
	}

	public String getSecSignId() {
		return secSignId;
	}
	
}
