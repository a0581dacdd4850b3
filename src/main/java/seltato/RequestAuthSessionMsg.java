/*
 * Carries a request for an authentication session for one user id, which parse reads as a UTF-8
 * string after the session header and encode appends in the same position.
 */
package seltato;

import java.text.ParseException;

public class RequestAuthSessionMsg extends SessionMessage
{
// members
  private String userId;

  public RequestAuthSessionMsg (int sessionId, int versionNumber)
  {
    super (sessionId, versionNumber);

  } // RequestAuthSessionMsg


  @Override
  public String getMessageName()
  {
    return ("RequestAuthSessionMsg");
  }

  /**
   * parsing of decoded ASN.1 structure
   */
  @Override
  public int parse (AsnSequence seq)
  throws ParseException
  {
    int i;
    Asn1Object obj;
 
    i = super.parse (seq);

    obj = seq.get(i++);
    if (false == (obj instanceof AsnUtf8String))
    {
      throw new ParseException
	("Parameter 'userID' is not of type ASNUTF8String", 0);
    }

    userId = obj.toString();

    // Returns the index past userId, telling the caller how many elements were consumed.
    return (i);
  } // parse

  @Override
  public void encode (AsnSequence seq)
  throws ParseException
  {
    super.encode (seq);
    seq.add( new AsnUtf8String(userId));
  } // encode


  public String getUserId()
  {
    return (this.userId);
  }


} // class RequestAuthSessionMsg
