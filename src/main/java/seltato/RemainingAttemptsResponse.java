/*
 * A response that writes a remaining-attempts integer after the fields BaseResponse encodes, and
 * on parse reads it from the element right after those fields.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * 
 * RemainingAttemptsResponse ::=SEQUENCE {
 *   status        Status,
 *   message       SecPKIMessage OPTIONAL,
 *   remainingAttempts
 * }
 *
 */
public class RemainingAttemptsResponse extends BaseResponse
{
 private int remainingAttempts;

     
 public RemainingAttemptsResponse(int statusCode, int remainingAttempts)
  {
   super(24, 1, statusCode);
   this.remainingAttempts = remainingAttempts;
  }

 public RemainingAttemptsResponse(int statusCode)
  {
   // Uses -1 as the count when none is given, so encode still writes an integer.
   this(statusCode, -1);
  }

 @Override
 public int parse(AsnSequence seq) throws ParseException 
  {
   // super.parse returns the index just past the base fields, and the count must sit at that
   // index.
   int i = super.parse(seq);
   Asn1Object o = seq.getElement(i++);
   if(o instanceof Asn1Integer)
    {
     // intValue keeps only the low 32 bits, so a larger encoded integer wraps.
     remainingAttempts = ((Asn1Integer) o).getValue().intValue();
    }
   else
    {
     throw new ParseException("Parameter 'remainingAttempts' is not of type ASNInteger", 0);
    }
   // Returns the index past the count for any further parsing.
   return i;
  }

 @Override
 public void encode(AsnSequence seq) throws ParseException 
  {
   super.encode(seq);
   seq.addElement(new Asn1Integer(BigInteger.valueOf(remainingAttempts)));
  }
}
