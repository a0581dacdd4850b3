package seltato;

import java.text.ParseException;

/**
 * Message to fetch the folders of the user.
 */
public class GetDonoredFoldersMsg extends AbstractMsg {
	private boolean donoredFlag;
	
	/**
	 * Constructor taking the protocol version number and the session number.
	 */
	public GetDonoredFoldersMsg(int versionNumber, int sessionNumber) {
		super(versionNumber, sessionNumber);
	}

	@Override
	public String getMessageName() {
		return "GetDonoredFoldersMsg";
	}

	@Override
	public void handleTagged(Asn1TaggedObject obj) throws ParseException {
          // Tags other than 0 are handed on to the base class.
          if (obj.getTagNumber() == 0)
	    this.donoredFlag = ((AsnBoolean) obj.getObject(1)).getValue();
	  else super.handleTagged(obj);
	}
	
	@Override
	public void encodeOptional(AsnSequence seq) {
	  super.encodeOptional(seq);
		// The tagged flag is written only when it is true. Its absence means false, which is also
		// the default when no tag is read.
		if(donoredFlag)
		  seq.add(new Asn1TaggedObject(AsnBoolean.valueOf(donoredFlag), 71000, true));
	}
	
	public boolean getDonoredFlag() {
		return this.donoredFlag;
	}
}
