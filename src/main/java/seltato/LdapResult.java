/*
 * Base for LDAP responses that begin with the standard result triple. Its constructor reads the
 * result code, matched DN and diagnostic message from the first three elements of the sequence.
 * Subclasses call it before doing any parsing of their own, and ExtendedResponse reads its extras
 * from index 3 onward.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class LdapResult extends LdapMessage {
	private int resultCode;
	private String matchedDn;
	private String diagnosticMessage;
	
	protected LdapResult(int messageId, AsnSequence sequence) throws LdapException {
		super(messageId);
		// Requires at least three elements with an Asn1Integer first; only IOException is turned
		// into LdapException.
		try {
			// standard results
			this.resultCode = ((Asn1Integer) sequence.getElement(0)).getValue().intValue();
			this.matchedDn = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
			this.diagnosticMessage = new String(sequence.getElement(2).getContent(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new LdapException("Could not parse LDAP result: " + e);
		}
	}
	
	/**
	 * @return Returns the resultCode.
	 */
	public int getResultCode() {
		return this.resultCode;
	}
	
	/**
	 * @return Returns the diagnosticMessage.
	 */
	public String getDiagnosticMessage() {
		return this.diagnosticMessage;
	}
	
	@Override
	public String toString() {
		// E.g. "LDAP result 0 for DN= cn=x: ok"; unlike BindResponse, the code is printed as a
		// bare number.
		return "LDAP result " + this.resultCode + " for DN= " + this.matchedDn + ": " + this.diagnosticMessage;
	}
}
