/*
 * Asks for the versions of a document identified by a long base document ID, the only field after
 * those handled by AbstractMsg. parse reads it and encode writes it at the same position;
 * getBaseDocumentId returns the parsed value.
 */
package seltato;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message for getting document versions.
 */
public class GetDocumentVersionsMsg extends AbstractMsg {
  private long baseDocumentId;
	
	/**
	 * Constructor taking the protocol version number and the session number.
	 */
	public GetDocumentVersionsMsg(int versionNumber, int sessionNumber) {
		super(versionNumber, sessionNumber);
	}

	@Override
	public String getMessageName() {
		return "GetDocumentVersionsMsg";
	}

  @Override
  public int parse(AsnSequence seq) throws ParseException {
    int pos = super.parse(seq);
    // Anything but an integer is rejected with a ParseException; larger integers are cut to their
    // low 64 bits by longValue.
    Asn1Object objBaseDocumentId = seq.get(pos++);
    if(objBaseDocumentId instanceof Asn1Integer)
      this.baseDocumentId = ((Asn1Integer) objBaseDocumentId).getValue().longValue();
    else throw new ParseException("Parameter 'baseDocumentId' is not of type ASNInteger", 0);
    return pos;
  }

  public long getBaseDocumentId() {
    return this.baseDocumentId;
  }

  @Override
  public void encode(AsnSequence seq) throws ParseException {
    super.encode(seq);
    seq.add(new Asn1Integer(BigInteger.valueOf(this.baseDocumentId)));
  }
}
