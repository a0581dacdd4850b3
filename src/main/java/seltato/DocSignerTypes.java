package seltato;

/**
 * The document signer types of workflow steps: the action types by which a step handles its
 * documents (see {@link ActionTypeRules}).
 */
public final class DocSignerTypes {

	private DocSignerTypes() {
	}

	/** Whether the documents are signed with this type, by a local or remote signature or seal. */
	public static boolean isSigning(int type) {
		for (int signing : ActionTypeRules.SIGN_ALL) {
			if (signing == type) {
				return true;
			}
		}
		return false;
	}
}
