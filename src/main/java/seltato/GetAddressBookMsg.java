package seltato;

/**
 * Message to fetch a users address book.
 */
public class GetAddressBookMsg extends AbstractMsg {
	
	/**
	 * Constructor taking the protocol version number and the session number.
	 */
	public GetAddressBookMsg(int versionNumber, int sessionNumber) {
		// This request has no body of its own; every field comes from AbstractMsg.
		super(versionNumber, sessionNumber);
	}

	@Override
	public String getMessageName() {
		return "GetAddressBookMsg";
	}
}
