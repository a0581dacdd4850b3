package seltato;

import java.text.ParseException;

/**
 * Message to fetch the folders accepted by the user.
 */
public class GetAcceptedFoldersMsg extends AbstractMsg {
	private boolean acceptedFlag;
	
	/**
	 * Constructor taking the protocol version number and the session number.
	 */
	public GetAcceptedFoldersMsg(int versionNumber, int sessionNumber) {
		super(versionNumber, sessionNumber);
	}

	@Override
	public String getMessageName() {
		return "GetAcceptedFoldersMsg";
	}

  @Override
  public void handleTagged(Asn1TaggedObject obj) throws ParseException {
    if(obj.getTagNumber() == 0)
      acceptedFlag = ((AsnBoolean)obj.getObject(1)).getValue();
    else super.handleTagged(obj);
  }
  
  @Override
  public void encodeOptional(AsnSequence seq) {
    super.encodeOptional(seq);
    // The tagged flag is written only when it is true. When it is absent, the field keeps its
    // default of false.
    if(acceptedFlag)
      seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(acceptedFlag), 71001, true));
  }
  
  public boolean getAcceptedFlag() {
    return this.acceptedFlag;
  }
}
