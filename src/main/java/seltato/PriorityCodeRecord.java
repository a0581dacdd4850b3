/*
 * Encodes and decodes a priority-code response: BaseResponse handles the status and message, and
 * this class adds an optional priority code carried as a UTF8String under tag 10010.
 */
package seltato;

import java.text.ParseException;

/**
 * 
 * PriorityCodeRecord ::=SEQUENCE {
 *   status        Status,
 *   message       SecPKIMessage OPTIONAL,
 *   priorityCode
 * }
 *
 */
public class PriorityCodeRecord extends BaseResponse
{
 private String priorityCode;

 public PriorityCodeRecord()
  {
   super(32, 1, 38);
  }

 @Override
 public void handleTagged(Asn1TaggedObject taggedElement) throws ParseException
  {
   // Only tag 10010 is handled here; any other tagged element goes to BaseResponse, so status and
   // message still parse.
   if (taggedElement.getTagNo() == 10010)
    {
     // 12 is the UTF8String tag
     AsnUtf8String prioCodeStr = (AsnUtf8String) taggedElement.getObject(12);
     // A missing string is logged, not thrown, so priorityCode keeps its previous value, which is
     // null if it was never set.
     if (prioCodeStr!=null)
      {
       priorityCode = prioCodeStr.toString();
      }
     else
      {
       Log.error("Could not parse parameter tagged as 'priorityCode'.");
      }
    }
   else
    {
     super.handleTagged(taggedElement);
    }
  }

 @Override
 public void encodeOptional(AsnSequence seq)
  {
   // Encode status
   super.encodeOptional(seq);

   // A null code is left out of the encoding.
   if(priorityCode != null)
    {
     seq.addElement(new Asn1TaggedObject(new AsnUtf8String(priorityCode), 10010, true)); // method must be "value-is-constructed" (true)!
    }
  }

 public void setPriorityCode(String priorityCode){this.priorityCode = priorityCode;}
}
