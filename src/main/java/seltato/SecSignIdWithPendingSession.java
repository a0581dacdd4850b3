/*
 * Response that carries at most one optional id string after the parent's fields. encode appends
 * it only when non-null and parse reads it only when an element remains, so both the absent and
 * the present form read back as written.
 */
package seltato;

import java.text.ParseException;

public class SecSignIdWithPendingSession extends BaseResponse {
	private String pendingSessionSecSignId;

	public SecSignIdWithPendingSession(int version, String aSecSignIdWithPendingSession) {
		// The parent receives the fixed values 62 and 1 along with the caller's version.
		super(62, 1, version);
		pendingSessionSecSignId = aSecSignIdWithPendingSession;
	}

	@Override
	public int parse(AsnSequence ASNInput) throws ParseException {
		int index = super.parse(ASNInput);

		// the id is optional and only read if the sequence still has an element
		if (index < ASNInput.size()) {
			Asn1Object secSignIdWithPendingSessionObject = ASNInput.get(index++);
			if (secSignIdWithPendingSessionObject instanceof AsnUtf8String) {
				pendingSessionSecSignId = ((AsnUtf8String) secSignIdWithPendingSessionObject).toString();
			} else {
				throw new ParseException("Parameter 'secSignIDWithPendingSession' is not of type ASNUTF8String", 0);
			}
		}
		// When the id is absent, index comes back unchanged from the parent's value.
		return index;
	}

	@Override
	public void encode(AsnSequence ASNoutput) throws ParseException {
		super.encode(ASNoutput);
		if (pendingSessionSecSignId != null) {
			ASNoutput.add(new AsnUtf8String(pendingSessionSecSignId));
		}
	}
}
