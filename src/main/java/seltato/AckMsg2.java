package seltato;

import java.text.ParseException;

/**
 * No body fields of its own. decode and encode handle only the base fields, and decode returns the
 * base's index.
 */
public class AckMsg2 extends  BaseMessageWithId
{


  public AckMsg2 (final int sessionId)
  {
    super (2092, 1, sessionId);
  } // AckMsg2()


  /**
   * decodes message body
   */
  @Override
  public int decode (AsnSequence m_OSeq)
  throws ParseException
  {
    int i;
    i = super.decode (m_OSeq);
    return (i);
  } // decode


  /**
   * encodes message body
   */
  @Override
  public void encode (AsnSequence m_OSeq)
  throws ParseException
  {
    super.encode (m_OSeq);
  } // encode



} // class AckMsg2
