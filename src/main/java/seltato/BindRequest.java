/*
 * Represents an LDAP bind request, either parsed from an already decoded ASN.1 sequence or built
 * through the setters and then encoded by encodeProtocolOp. The parse reads the version, an
 * optional name and an optional authentication choice, whose tag selects simple or SASL credential
 * parsing. Encoding supports only simple authentication (type 0), so a request parsed with SASL
 * credentials cannot be written back. The static bind method uses the encode side end to end: it
 * fills a request, writes it, reads one reply and checks that reply's result code.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class BindRequest extends LdapMessage {
	/**
	 * -1 until parsed or set; encodeProtocolOp writes whatever value is here, so setVersion must
	 * come before write.
	 */
	private int version = -1;
	/**
	 * Holds the context tag of the authentication choice, 0 for simple and 3 for SASL as used by
	 * readFields; -1 means no choice was read or set.
	 */
	private int authenticationType = -1;
	private String name;
	
	// simple credential
	private String password;
	
    // sasl credentials
	private String saslMechanism = "";
	/**
	 * Both SASL fields start empty and change only in readSaslCredentials.
	 */
	private String saslCredentials = "";
	
	/**
	 * Parses the whole request immediately, so a malformed sequence fails construction.
	 */
	public BindRequest(int messageId, AsnSequence sequence) throws LdapException {
		super(messageId);
		this.readFields(sequence);
	}
	
	/**
	 * Builder form: version, name, authentication type and password must be set before write,
	 * since encoding rejects any type but 0 and a null password.
	 */
	public BindRequest(int messageId) {
		super(messageId);
	}
	
	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return this.version;
	}
	
	/**
	 * @param version The version to set.
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	
	/**
	 * @return Returns the authenticationType.
	 */
	public int getAuthenticationType() {
		return this.authenticationType;
	}
	
	/**
	 * @param authenticationType The authenticationType to set.
	 */
	public void setAuthenticationType(int authenticationType) {
		this.authenticationType = authenticationType;
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * @param password The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	private final void readFields(AsnSequence sequence) throws LdapException {
		try {
			// Only IOException is mapped to LdapException below; a first element that is not an
			// Asn1Integer fails with a ClassCastException.
			this.version = ((Asn1Integer) sequence.getElement(0)).getValue().intValue();
			// A missing name becomes an empty string, so name is never null after parsing.
			if (sequence.size() > 1) {
				this.name = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
			} else {
				this.name = "";
			}
			// Tags other than 0 and 3 are kept in authenticationType but read no credentials.
			if (sequence.size() > 2) {
				this.authenticationType = ((Asn1TaggedObject) sequence.getElement(2)).getTag();
				switch (this.authenticationType) {
					case 0:
						this.readSimpleCredentials(sequence);
						break;
					case 3:
						this.readSaslCredentials(sequence);
						break;
				}
			}
		} catch (IOException e) {
			throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
		}
	}
	
	private final void readSimpleCredentials(AsnSequence sequence) throws LdapException {
		try {
			// The simple choice's content bytes are the password itself, decoded as UTF-8.
			this.password = new String(sequence.getElement(2).getContent(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
		}
	}
	
	private final void readSaslCredentials(AsnSequence sequence) throws LdapException {
		try {
			// The SASL choice's content is parsed again as a nested sequence: the mechanism, then
			// credentials read only when exactly two elements are present.
			AsnSequence sasl = new AsnSequence(sequence.getElement(2).getContent(), true);
			this.saslMechanism = new String(sasl.getElement(0).getContent(), StandardCharsets.UTF_8);
			if (sasl.size() == 2) {
				this.saslCredentials = new String(sasl.getElement(1).getContent(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new LdapException("Fehler beim Empfangen der Anforderung: " + e);
		} catch (ParseException e) {
			throw new LdapException("Fehler beim Parsen der Anforderung: " + e);
		}
	}
	
	/* (non-Javadoc)
	 * @see LdapMessage#encodeProtocolOp()
	 * protocolOp::bindRequest	[APPLICATION 0] SEQUENCE {
	 *   version          INTEGER (1 .. 127),
	 *   name             LDAPDN,
	 *   authentication   AuthenticationChoice }

	 */
	@Override
	protected AsnTaggedElement encodeProtocolOp() throws LdapException {
		AsnSequence seqVN = new AsnSequence(true);
		seqVN.add(new Asn1Integer(Integer.valueOf(this.getVersion())));
		// A null name goes out as an empty octet string rather than failing.
		if (this.getName() == null) {
			seqVN.add(new Asn1OctetString(new byte[0]));
		} else {
			seqVN.add(new Asn1OctetString(this.getName().getBytes(StandardCharsets.UTF_8)));
		}
		// Any type other than 0, including the default -1, ends in the SASL exception below; a
		// null password is rejected before anything is added.
		if (this.getAuthenticationType() == 0) {
			String pw = this.getPassword();
			if (null == pw) {
				throw new LdapException("Password not set for BIND.");
			}
			// taggedValue    [0] OCTET STRING,
			seqVN.add(new AsnTaggedElement(new Asn1OctetString(pw.getBytes(StandardCharsets.UTF_8)), this.getAuthenticationType(), true));
		} else {
			throw new LdapException("SASL BIND not supported.");
		}
		// Wraps the sequence under tag 0, the bindRequest protocol op in the comment above.
		return new AsnTaggedElement(seqVN, 0, true, false, true);
	}
	
	/**
	 * Performs a complete LDAP v3 simple bind over the given streams and blocks for one reply. Any
	 * failure is logged and rethrown as ServiceException, including an unexpected reply type or a
	 * non-zero result code.
	 */
	public static void bind(String username, String password, InputStream inputStream, OutputStream outputStream, int messageId) throws ServiceException {
		try {
			BindRequest request = new BindRequest(messageId);
			request.setName(username);
			request.setPassword(password);
			// Fixed to protocol version 3 with simple authentication.
			request.setVersion(3);
			request.setAuthenticationType(0);
			request.write(outputStream);
			// Takes the next message on the stream as the reply; its message id is not compared
			// with the request's.
			LdapMessage response = LdapMessage.readMessage(inputStream);
			if (!(response instanceof BindResponse)) {
				throw new LdapException("Received LDAP response message type " + response
						                + ", but expected a BIND Response");
			}
			BindResponse bindResponse = (BindResponse) response;
			int resultCode = bindResponse.getResultCode();
			Log.debug("Got result code " + resultCode + " from bind request.");
			// Any non-zero code fails; e.g. code 49 yields a message containing "'invalid
			// credentials' (49)" via BindResponse.toString.
			if (resultCode != 0) {
				throw new LdapException("LDAP login failed: " + bindResponse);
			}
		} catch (Exception e) {
			// This catch also receives the LdapExceptions thrown above, so callers only ever see
			// ServiceException.
			Log.error(e);
			throw new ServiceException("Error binding to LDAP server: " + e, e);
		}
	}
	
}
