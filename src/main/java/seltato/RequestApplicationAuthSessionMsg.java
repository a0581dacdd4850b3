/*
 * Carries a request for an authentication session on behalf of an application, holding a user id,
 * an application id and an application name. parse reads the three in that order after the base
 * fields, requires each to be a UTF-8 string and throws ParseException otherwise. encode appends
 * them in the same order, so its output lines up with what parse reads, and the getters expose the
 * parsed values.
 */
package seltato;

import java.text.ParseException;

public class RequestApplicationAuthSessionMsg extends SessionMessage
{
// members
  private String userId;
  private String applicationId;
  private String applicationName;

// c'tors
  public RequestApplicationAuthSessionMsg (int sessionId, int versionNumber)
  {
    super (sessionId, versionNumber);

  } // RequestApplicationAuthSessionMsg


  @Override
  public String getMessageName()
  {
    return ("RequestApplicationAuthSessionMsg");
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
 
    // super.parse reads the session header and returns the index where userId starts.
    i = super.parse (seq);

    // getUserId
    {
      obj = seq.get (i++);
      if (false == (obj instanceof AsnUtf8String))
      { throw new ParseException ("Parameter 'userID' is not of type ASNUTF8String", 0); }

      userId = obj.toString();

      
    }
    // getApplicationId
    {
      obj = seq.get (i++);
      if (false == (obj instanceof AsnUtf8String))
      { throw new ParseException ("Parameter 'applicationID' is not of type ASNUTF8String", 0); }

      applicationId = obj.toString();

      
    }
    // getApplicationName
    {
      obj = seq.get (i++);
      if (false == (obj instanceof AsnUtf8String))
      { throw new ParseException ("Parameter 'applicationName' is not of type ASNUTF8String", 0); }

      applicationName = obj.toString();

      
    }

    // Returns the index past applicationName, telling the caller how many elements were consumed.
    return (i);
  } // parse

  @Override
  public void encode (AsnSequence seq)
  throws ParseException
  {
    super.encode (seq);
    seq.add(new AsnUtf8String (userId));
    seq.add(new AsnUtf8String (applicationId));
    seq.add(new AsnUtf8String (applicationName));
  } // encode


  // getters
  public String getUserId()
  {
    return (this.userId);
  }


  public String getApplicationId()
  {
    return (this.applicationId);
  }


  public String getApplicationName()
  {
    return (this.applicationName);
  }


} // class RequestApplicationAuthSessionMsg
