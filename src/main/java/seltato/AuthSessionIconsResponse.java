/*
 * Carries an authentication session reply with five body fields after the base message fields: a
 * numeric id, an expiration time, a byte array and two strings. decode lets the base class read
 * its own leading elements, then reads the five fields in fixed order from the index it returns,
 * checking the ASN.1 type of the first three. encode writes the base fields and then the same five
 * fields in the same order, so a body written by encode lines up with what decode expects. The
 * setters supply the values that encode writes.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class AuthSessionIconsResponse extends BaseMessageWithId
{

// members

  private long authSessionId;
  private Date expirationDate;
  private byte passIcons[];
  private String sessionOwner;
  private String sessionLabel;


  public AuthSessionIconsResponse (final int sessionId)
  {
    super (3001, 1, sessionId);
  } // AuthSessionIconsResponse


  /**
   * decoding of message body
   */
  @Override
  public int decode (AsnSequence seq)
  throws ParseException
  {
    Asn1Object obj;
    int i = 0;


    // The base decode returns the index of the first element after its own fields, so the body
    // fields are read from there.
    i = super.decode(seq);

    // retrieve authSessionID
    obj = seq.get (i++);

    if (false == (obj instanceof Asn1Integer))
    { throw new ParseException ("Parameter 'authSessionID' is not of type ASNInteger", 0); }

    this.authSessionId = ( (Asn1Integer) obj).getValue().longValue();

    // retrieve expirationDate
    obj = seq.get(i++);

    if (false == (obj instanceof ASNGeneralizedTime))
    { throw new ParseException ("Parameter 'expirationDate' is not of type ASNTime", 0); }

    this.expirationDate = ((ASNGeneralizedTime) obj).getDate();

    // retrieve passIcons
    obj = seq.get(i++);

    if (false == (obj instanceof Asn1OctetString))
    { throw new ParseException ("Parameter 'passIcons' is not of type ASNOctetString", 0); }

    // getOctets can throw IOException; it is logged and rethrown as ParseException so callers
    // handle a single failure type.
    try
    {
      passIcons = ((Asn1OctetString) obj).getOctets();
    }
    catch (final IOException e)
    {
      Log.error (e);
      throw new ParseException ("Could not read PassIcons value: " + e.getMessage(), 0);
    }

    // retrieve sessionOwner
    obj = seq.get(i++);
    // sessionOwner and sessionLabel are taken through toString with no instanceof check, unlike
    // the three fields before them.
    this.sessionOwner = obj.toString();

    // retrieve sessionLabel
    obj = seq.get(i++);
    this.sessionLabel = obj.toString();

    // Returns the index just past sessionLabel, telling the caller how many elements were
    // consumed.
    return (i);
  } // decode


  /**
   * encoding of message body
   */
  @Override
  public void encode (AsnSequence seq)
  throws ParseException
  {
    // The adds must keep decode's order: id, expiration date, icons, owner, label.
    super.encode (seq);
    seq.add (new Asn1Integer (BigInteger.valueOf(authSessionId)));
    seq.add (new ASNGeneralizedTime (this.expirationDate, true));
    seq.add (new Asn1OctetString (this.passIcons));
    final Asn1Object obj = new AsnUtf8String (sessionOwner);
    seq.add (obj);
    seq.add (new AsnUtf8String (sessionLabel));

  } // encode


// setters

  public void setAuthSessionId (final long authSessionId)
  {
    this.authSessionId = authSessionId;
  } // setAuthSessionId


  public void setExpirationDate (final Date d)
  {
    this.expirationDate = d;
  } // setExpirationDate


  public void setPassIcons (final byte[] pi)
  {
    this.passIcons = pi;
  } // setPassIcons


  public void setSessionOwner (final String id)
  {
    this.sessionOwner = id;
  } // setSessionOwner


  public void setSessionLabel (final String label)
  {
    this.sessionLabel = label;
  } // setSessionLabel


} // class AuthSessionIconsResponse
