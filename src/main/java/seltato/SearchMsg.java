/*
 * Carries a search request made of a list of keywords. parse reads them from a single nested
 * sequence placed after the session header, and each entry must be a UTF-8 string. encode wraps
 * the current list in a new nested sequence in the same position.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class SearchMsg extends SessionMessage
{
// members
  /** list of keywords */
  private List<String> keyWords = new LinkedList<String>();


  public SearchMsg (final int sessionId, final int versionNumber)
  {
    super (sessionId, versionNumber);
  }


  @Override
  public String getMessageName()
  {
    return ("SearchMsg");
  }

  /**
   * parsing of decoded ASN.1 structure
   */
  @Override
  public int parse (final AsnSequence seq)
  throws ParseException
  {
    AsnSequence keyWordsSeq;
    Asn1Object obj;
    int i;


    i = super.parse (seq);

    // retrieve List of keywords
    obj = seq.get (i++);

    if (false == (obj instanceof AsnSequence))
    {
      throw new ParseException
        ("Parameter 'keyWordsSeq' is not of type ASNSequenceOrSet", 0);
    }

    keyWordsSeq = (AsnSequence) obj;

    // Clearing first makes a repeated parse replace the keywords instead of appending to them.
    keyWords.clear();

    for (int k = 0; k < keyWordsSeq.size(); k++)
    {
      obj = keyWordsSeq.get (k);
      if (false == (obj instanceof AsnUtf8String))
      {
	throw new ParseException
	  ("Parameter 'keyWordsSeqParam' is not of type ASNUTF8String", 0);
      }

      keyWords.add (obj.toString());

    }

    // The nested sequence counts as one element, so the index moves by one however many keywords
    // it holds.
    return (i);
  } // parse


  @Override
  public void encode (final AsnSequence seq)
  throws ParseException
  {
    super.encode (seq);
    final AsnSequence keyWordsSeq = new AsnSequence (true);

    for (final String keyWord : keyWords)
    {
      keyWordsSeq.add (new AsnUtf8String (keyWord));
    }

    seq.add (keyWordsSeq);

  } // encode


// getters

  public List<String> getKeyWords()
  {
    // Returns the internal list itself, so changes made by a caller also change what encode
    // writes.
    return (this.keyWords);
  }


} // class SearchMsg
