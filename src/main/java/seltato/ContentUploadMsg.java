/*
 * Carries a whole document's content as one octet string following the typed header; the read and
 * write paths cover that single field at the same position.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

/**
 * Message delivering the content of a document.
 */
public class ContentUploadMsg extends AbstractTypedMsg {
	private byte[] content;
	
	public ContentUploadMsg(int versionNumber) {
		// message type and subtype
		super(2061, 1, versionNumber);
	}

	@Override
	public int readBody(AsnSequence seq) throws ParseException {
		int pos = super.readBody(seq);
		
		Asn1Object objCertList = seq.get(pos++);
		if(objCertList instanceof Asn1OctetString) {
		  try {
        // An IOException from getOctets becomes a ParseException with the original message and
        // offset 0.
        content = ((Asn1OctetString) objCertList).getOctets();
      } catch (IOException e) {
        throw new ParseException("Could not parse the content: " + e.getMessage(), 0);
      }
		} else throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
		return pos;
	}
	
	@Override
	public void writeBody(AsnSequence seq) throws ParseException {
  	super.writeBody(seq);
  	seq.add(new Asn1OctetString(this.content));
	}
	
	/**
	 * Keeps the array reference; writeBody encodes whatever the array holds at that time.
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}
}
