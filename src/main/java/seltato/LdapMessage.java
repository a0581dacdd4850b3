package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * This is the base class for all LDAP messages.<br>
 * Defined in RFC 4511.<br>
 * <br>
 * LDAP messages between client and server are defined like this (RFC 4511):<br>
 * <pre>
 * LDAPMessage ::= SEQUENCE {
 *     messageID       MessageID,
 *     protocolOp      CHOICE {
 *             ...
 * }
 * </pre>
 */
public abstract class LdapMessage
{
	/**
	 * Reads the result code from an LDAP message from the given input stream.
	 * @param inputStream the stream to read from.
	 * @return the LDAP result code in the LDAP message from the stream
	 * @throws LdapException if the input stream data cannot be parsed
	 * @throws IOException if stream reading fails
	 */
	public static int readResultCode(InputStream inputStream) throws LdapException, IOException
	{
		try
		{
			Asn1Object asn1 = Asn1Parser.parse(inputStream);
			AsnSequence toplevelSeq = (AsnSequence)asn1;

			if (Log.getInstance().getLevel() >= 60)
			{
				Log.debug("Received LDAP response message: " + asn1);
				Log.debug("Received LDAP response message DER: " + HexEncoder.encode(asn1.getEncoded()));
			}

			return ((Asn1TaggedObject)toplevelSeq.get(1)).getTagNumber(); // tag number of the protocolOp
		}
		catch (ParseException e)
		{
			Log.logException(e);
			throw new LdapException("LDAP message from input stream cannot be parsed: " + e.getMessage());
		}
	}

	/**
	 * Reads an LDAP message from the given input stream.
	 * @param inputStream the stream to read from.
	 * @return a specific LDAP message depending on the information from the stream
	 * @throws LdapException if the input stream data cannot be parsed
	 * @throws IOException if stream reading fails
	 */
	@SuppressWarnings("unused")
	public static LdapMessage readMessage(InputStream inputStream) throws LdapException, IOException
	{
		AsnSequence toplevelSeq;
		try
		{
			Asn1Object asn1 = Asn1Parser.parse(inputStream);

			if (Log.getInstance().getLevel() >= 60)
			{
				Log.debug("Received LDAP response message: " + asn1);
				Log.debug("Received LDAP response message DER: " + HexEncoder.encode(asn1.getEncoded()));
			}
			
			toplevelSeq = (AsnSequence)asn1;
		}
		catch (ParseException e)
		{
			Log.logException(e);
			throw new LdapException("LDAP message from input stream cannot be parsed: " + e.getMessage());
		}
		
		int messageId = ((Asn1Integer) toplevelSeq.get(0)).getValue().intValue();
		Asn1TaggedObject protocolOpCont = (Asn1TaggedObject)toplevelSeq.get(1);
		int taggedNumber = protocolOpCont.getTagNumber();
		AsnSequence protocolOp = null;
		try
		{
			protocolOp = (AsnSequence)protocolOpCont.getObject(16); // SEQUENCE
		}
		catch (ParseException e)
		{
			throw new LdapException("protocolOp in LDAP message from input stream cannot be parsed: " + e.getMessage());
		}
		
		// the tag numbers are the protocolOp choices defined in RFC 4511
		switch (taggedNumber)
		{
		case 0:
			Log.info("LDAP: incoming bind request");
			return new BindRequest(messageId, protocolOp);
		case 1:
			Log.debug("LDAP: incoming bind response");
			return new BindResponse(messageId, protocolOp);
		case 2:
			Log.info("LDAP: incoming unbind request");
			return new UnbindRequest(messageId, protocolOp);
		case 3:
			Log.info("LDAP: incoming search request");
			return new SearchRequest(messageId, protocolOp);
		case 4:
			Log.debug("LDAP: incoming search response entry");
			return new SearchResultEntry(messageId, protocolOp);
		case 5:
			Log.debug("LDAP: incoming search result done");
			return new SearchResultDone(messageId, protocolOp);
		case 7:
			Log.debug("LDAP: incoming modify response");
			return new ModifyResponse(messageId, protocolOp);
		case 19:
			Log.debug("LDAP: incoming SearchResultReference response");
			return new SearchResultReference(messageId, protocolOp);
		case 23:
			Log.debug("LDAP: incoming extended request");
			return new ExtendedRequest(messageId, protocolOp);
		case 24:
			Log.debug("LDAP: incoming extended response");
			return new ExtendedResponse(messageId, protocolOp);
		default:
			throw new LdapException("Unknown incoming LDAP message: type " + taggedNumber + ". Content=" + protocolOp);
		}
	}
	
	private int messageId;
	
	protected LdapMessage(int messageId)
	{
		this.messageId = messageId;
	}
	
	/**
	 * Creates the ASN1 structure for the message (see RFC 4511) and writes it to the given stream.
	 * @param outputStream the stream to write the message to.
	 * @throws LdapException in case of errors
	 */
	public void write(OutputStream outputStream) throws LdapException
	{
		AsnSequence toplevelSeq = new AsnSequence(true);
		toplevelSeq.add(new Asn1Integer(BigInteger.valueOf(messageId)));
		toplevelSeq.add(encodeProtocolOp());
		try
		{
			toplevelSeq.encode(outputStream);
		}
		catch (IOException e)
		{
			Log.logException(e);
			throw new LdapException("IO error when encoding the LDAP message: " + e);
		}
	}

	/**
	 * Handler for appropriate encoding depending on the subclass of the LDAP message.
	 * A subclass should just return the encoded part that is stored in
	 * <code>LDAPMessage.protocolOp</code>.<br> So if the LDAP message
	 * is a bind request, then only the encoding of the <code>BindRequest</code>
	 * (not the <code>LDAPMessage</code>) should be returned.
	 *
	 * @return an ASN1 tagged object which is filled with protocol info of the
	 * corresponding LDAP message
	 * @throws LdapException in case of errors
	 */
	protected abstract Asn1TaggedObject encodeProtocolOp() throws LdapException;
}
