/*
 * Carries a request to give a folder, identified by a numeric id, a new name. decode reads the id
 * and then the name after the base fields, requiring an integer followed by a UTF-8 string and
 * throwing ParseException otherwise. encode writes the two back in the same order, following the
 * layout in the SEQUENCE comment, and the getters and setters hold the values in between.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

public class RenameFolderMsg extends BaseMessageWithId
{
// members
  private long folderId;

  private String newName;


// c'tors
  public RenameFolderMsg (final int sessionId)
  {
    super (2018, 1, sessionId);

  } // RenameFolderMsg


  /** decoding of message body */
  @Override
  public int decode (AsnSequence seq)
  throws ParseException
  {
    Asn1Object obj = null;
    int i = 0;

    // The base decode returns the index where the folder id starts.
    i = super.decode(seq);

    // retrieve folderID
    obj = seq.get (i++);

    if (false == (obj instanceof Asn1Integer))
    { throw new ParseException ("Parameter 'folderId' is not of type ASNInteger", 0); }

    this.folderId = ((Asn1Integer) obj).getValue().longValue();

    // retrieve newName
    obj = seq.get(i++);

    if (false == (obj instanceof AsnUtf8String))
    { throw new ParseException ("Parameter 'newName' is not of type ASNUTF8String", 0); }

    this.newName = obj.toString();


    // Returns the index past newName, telling the caller how many elements were consumed.
    return (i);
  } // decode


/*
SEQUENCE {
 &BaseMessageWithId
 ASNInteger,                                -- folder id
 ASNUTF8String                              -- name of folder
}
*/
  /**
   * encoding of message body
   */
  @Override
  public void encode (AsnSequence seq)
  throws ParseException
  {
    super.encode (seq);
    seq.add (new Asn1Integer (BigInteger.valueOf(folderId)));
    seq.add (new AsnUtf8String (newName));

  } // encode


// setters

  public long getFolderId ()
  {
    return folderId;
  }

  public String getNewName ()
  {
    return newName;
  }

  public void setFolderId (final long folderId)
  {
    this.folderId = folderId;
  }


  public void setNewName (final String newName)
  {
    this.newName = newName;
  }

} // class RenameFolderMsg
