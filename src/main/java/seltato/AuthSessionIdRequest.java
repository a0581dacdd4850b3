package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request structure carrying an authSessionID for the ID authentication.
 * This class parses the following ASN encoded message:
 * AuthSessionIDRequest {
 *   clientVersion         ClientVersionInfoSequence,
 *   authSessionID         AuthSessionID,
 *   ...
 * }
 */
public class AuthSessionIdRequest extends ClientVersionInfoSequence
{
 private long authSessionId;     
     
 /**
  * The authSessionID follows the base-class fields; parse and encode must keep that position.
  */
 public AuthSessionIdRequest(int prefix, int tag)
  {
   super(prefix, tag);
  }

 @Override
 public int parse(AsnSequence seq) throws ParseException 
  {
   int i = super.parse(seq);
   Asn1Object o = seq.getElement(i++);
   if(o instanceof Asn1Integer)
    {
     // Values outside the long range keep only their low 64 bits.
     authSessionId = ((Asn1Integer) o).getValue().longValue();
    }
   else
    {
     throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
    }
   return i;
  }

 @Override
 public void encode(AsnSequence seq) throws ParseException 
  {
   super.encode(seq);
   // Written as an integer, the type parse expects.
   seq.addElement(new Asn1Integer(BigInteger.valueOf(authSessionId)));
  }

/**
 * Returns the authSessionId 
 * @return long
 */
public long getAuthSessionId() 
 {
  return authSessionId;
 }
}
