/*
 * Carries one chunk of document bytes as a single octet string after the typed header; readBody
 * and writeBody handle that one field at the same position.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Message delivering a part of a document's content. 
 */
public class ContentChunkMsg extends AbstractTypedMsg {
	private byte[] content;
	
	public ContentChunkMsg(int versionNumber) {
		// message type and subtype
		super(2102, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
		Asn1Object objContent = seq.get(pos++);
		if(objContent instanceof Asn1OctetString)
  		try {
        // An IOException from getOctets is turned into a ParseException carrying its message, with
        // offset 0.
        content = ((Asn1OctetString) objContent).getOctets();
      } catch (IOException e) {
        throw new ParseException("Could not parse the content: " + e.getMessage(), 0);
      }
		else throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
		super.writeBody(seq);
		seq.add(new Asn1OctetString(content));
	}

  /**
   * Stores the array reference, so changes made to the array before writeBody show up in the
   * encoding.
   */
  public void setContent(byte[] content) {
    this.content = content;
  }
}
