package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * A class which parses the following ASN encoded message:
 * SessionIdRequest {
 *   clientVersion         ClientVersionInfoSequence,
 *   sessionID             SessionID,
 *   ...
 * }
 */
public class SessionIdRequest extends ClientVersionInfoSequence
{
  private long sessionId;

  /**
   * Fields are read after those of the base class, so parse and encode must both call super first
   * and keep the same order.
   */
  public SessionIdRequest(int prefix, int tag)
   {
    super(prefix, tag);
   }

    @Override
    public int parse(AsnSequence seq) throws ParseException
     {
      int i = super.parse(seq);
      Asn1Object o = seq.getElement(i++);
      if(o instanceof Asn1Integer) {
        // Values outside the long range keep only their low 64 bits.
        sessionId = ((Asn1Integer) o).getValue().longValue();
      }else{
        throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
      }
      return i;
     }

    @Override
    public void encode(AsnSequence seq) throws ParseException
     {
      super.encode(seq);
      seq.addElement(new Asn1Integer(BigInteger.valueOf(sessionId)));
     }

  /**
   * Get the sessionId parsed from the asn1 request.
   *
   * @return sessionId
   */
  public long getSessionId() {
    return sessionId;
  }
}
