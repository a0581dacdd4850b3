package seltato;

/** Constants of the e-mail groups. */
public final class EMailGroupConstants {

	private EMailGroupConstants() {
	}

	/**
	 * The types of e-mail groups by the name a request gives them, with their EMailGroupTypeId (the
	 * group types of SecSignIdDefaultEMailGroup and SignaturePortalDefaultEMailGroup).
	 */
	public enum EMailGroupTypeId {
		SecSignID(2), SignaturePortal(3);

		private final int value;

		EMailGroupTypeId(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
