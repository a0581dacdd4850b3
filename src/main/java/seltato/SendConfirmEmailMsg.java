/*
 * Carries a request to send a confirmation email to one address, which parse reads as a UTF-8
 * string after the session header and encode appends in the same position.
 */
package seltato;

import java.text.ParseException;

public class SendConfirmEmailMsg extends SessionMessage
{
// members
  private String email;

  public SendConfirmEmailMsg (int sessionId, int versionNumber)
  {
    super (sessionId, versionNumber);

  } // SendConfirmEmailMsg


  @Override
  public String getMessageName()
  {
    return ("SendConfirmEmailMsg");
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

    // getEMail
    {
      obj = seq.get (i++);
      if (false == (obj instanceof AsnUtf8String))
      { throw new ParseException ("Parameter 'email' is not of type ASNUTF8String", 0); }

      email = obj.toString();

      
    }

    // Returns the index past the address, telling the caller how many elements were consumed.
    return (i);
  } // parse

  @Override
  public void encode (AsnSequence seq)
  throws ParseException
  {
    super.encode (seq);
    seq.add(new AsnUtf8String (email));
  } // encode


  // getters
  public String getEmail()
  {
    return (this.email);
  }


} // class SendConfirmEmailMsg
