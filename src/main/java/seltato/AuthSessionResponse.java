/*
 * Carries an authentication session reply with a numeric id, an expiration time and a byte array,
 * placed after the base message fields. decode reads the three in that order from the index the
 * base decode returns and rejects any element of the wrong ASN.1 type with a ParseException.
 * encode appends them in the same order, so a body written by encode lines up with what decode
 * reads. The setters supply the values that encode writes.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class AuthSessionResponse extends BaseMessageWithId
{

// members
  private long authSessionId;
  private Date expirationDate;
  private byte passIcons[];

  public AuthSessionResponse (final int sessionId)
  {
    super (2001, 1, sessionId);
  } // AuthSessionResponse


  /**
   * decoding of message body
   */
  @Override
  public int decode (AsnSequence seq)
  throws ParseException
  {
    Asn1Object obj;
    int i;

    i = super.decode(seq);

    // retrieve authSessionID
    obj = seq.get(i++);

    if (false == (obj instanceof Asn1Integer))
    { throw new ParseException ("Parameter 'authSessionID' is not of type ASNInteger", 0); }

    this.authSessionId = ((Asn1Integer) obj).getValue().longValue();

    // retrieve expirationDate
    obj = seq.get(i++);

    if (false == (obj instanceof ASNGeneralizedTime))
    { throw new ParseException ("Parameter 'expirationDate' is not of type ASNTime", 0); }

    this.expirationDate = ( (ASNGeneralizedTime) obj).getDate();

    // retrieve passIcons
    obj = seq.get (i++);

    if (false == (obj instanceof Asn1OctetString))
    { throw new ParseException ("Parameter 'passIcons' is not of type ASNOctetString", 0); }

    try
    {
      // An IOException from getOctets is logged and rethrown as ParseException, so callers see a
      // single failure type.
      passIcons = ((Asn1OctetString) obj).getOctets();
    }
    catch (final IOException e)
    {
      Log.error (e);
      throw new ParseException ("Could not read PassIcons value: " + e.getMessage(), 0);
    }

    // Returns the index just past passIcons, telling the caller how many elements were consumed.
    return (i);
  } // decode


  /**
   * encoding of message body
   */
  @Override
  public void encode (AsnSequence seq)
  throws ParseException
  {
    super.encode (seq);
    seq.add (new Asn1Integer (BigInteger.valueOf (authSessionId)));
    seq.add (new ASNGeneralizedTime (this.expirationDate, true));
    seq.add (new Asn1OctetString (passIcons));
  } // encode


// setters
  public void setAuthSessionId (final long authSessionId)
  {
    this.authSessionId = authSessionId;
  } // setAuthSessionId


  public void setExpirationDate (final Date date)
  {
    this.expirationDate = date;
  }


  public void setPassIcons (final byte[] bytes)
  {
    this.passIcons = bytes;
  }


} // class AuthSessionResponse
