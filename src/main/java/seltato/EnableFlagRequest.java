package seltato;

import java.text.ParseException;

/**
 * Parser for a request carrying an enable flag. This class
 * parses following ASN encoded message:
 * EnableRequest {
 *   clientVersion CVIS,
 *   sessionID     SessionID,
 *   enable        {1,0},
 *   ...
 * }
 */
public class EnableFlagRequest extends ClientVersionInfoSequence 
{
  private boolean enabled;

  public EnableFlagRequest(int prefix, int tag) 
   {
    super(prefix, tag);
   }

    @Override
    public int parse(AsnSequence seq) throws ParseException
     {
      int i = super.parse(seq);

      try
      {
       // Any exception here, including the type mismatch below, is rethrown as a ParseException
       // whose message starts with 'Could not decode required parameter: '.
       Asn1Object o = seq.getElement(i++);
       if(o instanceof AsnBoolean)
        {
         enabled = ((AsnBoolean) o).getValue();
        }
       else
        {
         throw new ParseException("Parameter 'enable' is not of type ASNBoolean", 0);
        }
      }
     catch(Exception e)    
      {
       throw new ParseException("Could not decode required parameter: "+e.getMessage(), 0);
      }

      return i;
     }

    @Override
    public void encode(AsnSequence seq) throws ParseException
     {
      super.encode(seq);
      // Written after the base-class fields, at the position parse reads it from.
      seq.addElement(AsnBoolean.valueOf(enabled));
     }


  /**
   * Returns the value of the enable flag.
   *
   * @return true if enabled, false if disabled
   */
  public boolean isEnabled() 
   {
    return enabled;
   }
}
