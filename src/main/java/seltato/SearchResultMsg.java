/*
 * Carries search results: the keywords searched for, then lists of folders, documents and
 * messages. The body holds four nested sequences in that fixed order. decode checks each one,
 * clears the matching list and refills it, converting folder, document and message entries through
 * decodeFolder, decodeSdeDocument and decodeSdeMessage. encode builds the four sequences from the
 * current lists with the matching encode helpers, so decode's order has to stay in step with
 * encode's. The setters replace whole lists rather than copying their contents.
 */
package seltato;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

public class SearchResultMsg extends BaseMessageWithId
{

// members

  private List<String> keyWords = new LinkedList<String>();
  private List<Folder> folders = new LinkedList<Folder>();
  private List<SdeDocument> documents = new LinkedList<SdeDocument>();
  private List<SdeMessage> messages = new LinkedList<SdeMessage>();


  public SearchResultMsg (final int sessionId)
  {
    super (2108, 1, sessionId);
  }


  /**
   * decoding of message body
   */
  @Override
  public int decode (AsnSequence seq)
  throws ParseException
  {
    Asn1Object obj;
    AsnSequence seq1;
    AsnSequence seq2;
    int i = 0;

    // The base decode returns the index where the keyword sequence starts.
    i = super.decode (seq);

    // retrieve List of keywords
    obj = seq.get(i++);

    if (false == (obj instanceof AsnSequence))
    { throw new ParseException ("Parameter 'keyWordsSeq' is not of type ASNSequenceOrSet", 0); }

    seq1 = (AsnSequence) obj;

    // The list is cleared before refilling, so decoding twice does not duplicate entries; if a
    // setter installed a caller's list, that same list object is emptied and refilled.
    keyWords.clear();
    for (int m = 0; m < seq1.size(); m++)
    {
      obj = seq1.get (m);

      if (false == (obj instanceof AsnUtf8String))
      { throw new ParseException ("Parameter 'keyWordsSeqParam' is not of type ASNUTF8String", 0); }

      keyWords.add (obj.toString());
    }

    // retrieve List of folders
    obj = seq.get(i++);

    if (false == (obj instanceof AsnSequence))
    { throw new ParseException ("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0); }

    seq1 = (AsnSequence) obj;

    folders.clear();

    // Each folder is an inner sequence of its own, so anything that is not a sequence is rejected
    // before conversion.
    for (int m = 0; m < seq1.size(); m++)
    {
      obj = seq1.get (m);

      if (false == (obj instanceof AsnSequence))
      { throw new ParseException ("Parameter 'folderSeqParam' is not of type ASNSequenceOrSet", 0); }

      seq2 = (AsnSequence) obj;
      folders.add (decodeFolder (seq2));
    }

    // retrieve List of documents
    obj = seq.get(i++);

    if (false == (obj instanceof AsnSequence))
    { throw new ParseException ("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0); }

    seq1 = (AsnSequence) obj;

    documents.clear();

    for (int m = 0; m < seq1.size(); m++)
    {
      obj = seq1.get (m);

      if (false == (obj instanceof AsnSequence))
      { throw new ParseException ("Parameter 'docSeqParam' is not of type ASNSequenceOrSet", 0); }

      seq2 = (AsnSequence) obj;

      documents.add (decodeSdeDocument (seq2));
    }

    // retrieve List of messages
    obj = seq.get(i++);

    if (false == (obj instanceof AsnSequence))
    { throw new ParseException ("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0); }

    seq1 = (AsnSequence) obj;

    messages.clear();

    for (int m = 0; m < seq1.size(); m++)
    {
      obj = seq1.get (m);

      if (false == (obj instanceof AsnSequence))
      { throw new ParseException ("Parameter 'msgSeqParam' is not of type ASNSequenceOrSet", 0); }

      seq2 = (AsnSequence) obj;

      messages.add (decodeSdeMessage (seq2));
    }

    // Returns the index past the message sequence; the four nested sequences count as four
    // elements in all.
    return (i);
  } // decode


  /**
   * encoding of message body
   */
  @Override
  public void encode (final AsnSequence seq)
  throws ParseException
  {
    // An empty list still adds an empty sequence, so decode always finds four nested sequences.
    super.encode (seq);
    final AsnSequence seq1 = new AsnSequence (true);

    for (final String keyword : keyWords)
    {
      seq1.add (new AsnUtf8String (keyword));
    }

    seq.add (seq1);

    final AsnSequence seq2 = new AsnSequence (true);

    for (final Folder folder : folders)
    {
      seq2.add (encodeFolder (folder));
    }

    seq.add (seq2);

    final AsnSequence seq3 = new AsnSequence (true);

    for (final SdeDocument doc : documents)
    {
      seq3.add (encodeSdeDocument (doc));
    }

    seq.add (seq3);

    final AsnSequence seq4 = new AsnSequence (true);

    for (final SdeMessage msg : messages)
    {
      seq4.add (encodeSdeMessage (msg));
    }

    seq.add (seq4);
  } // encode


  /**
   * Stores the given list itself, so later changes to it by the caller show up in encode.
   */
  public void setFolders (final List<Folder> fo)
  {
    this.folders = fo;
  }


  public void setDocuments (final List<SdeDocument> docs)
  {
    this.documents = docs;
  }


  public void setMessages (final List<SdeMessage> msgs)
  {
    this.messages = msgs;
  }


  public void setKeyWords (final List<String> kw)
  {
    this.keyWords = kw;
  }

} // class SearchResultMsg
