package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;

/**
 * The action types of the signature portal's workflow steps, by ID: 1 signature verification,
 * 2 to 5 local simple, advanced, qualified signature and digital seal, 8, 9, 17 and 18 remote
 * advanced, qualified signature, digital seal and simple signature, 19 time stamp, 21 general
 * signature.
 */
public final class ActionTypeRules {

	private static final Map<Integer, String> NAMES = new HashMap<>();
	static {
		NAMES.put(1, "SIGNATURE_VERIFICATION");
		NAMES.put(2, "LOCAL_SIMPLE_SIGNATURE");
		NAMES.put(3, "LOCAL_ADVANCED_SIGNATURE");
		NAMES.put(4, "LOCAL_QUALIFIED_SIGNATURE");
		NAMES.put(5, "LOCAL_DIGITAL_SEAL");
		NAMES.put(8, "REMOTE_ADVANCED_SIGNATURE");
		NAMES.put(9, "REMOTE_QUALIFIED_SIGNATURE");
		NAMES.put(17, "REMOTE_DIGITAL_SEAL");
		NAMES.put(18, "REMOTE_SIMPLE_SIGNATURE");
		NAMES.put(19, "TIMESTAMP_SIGNATURE");
		NAMES.put(21, "GENERAL_SIGNATURE");
	}

	/** The local signature types: simple, advanced, qualified signature and digital seal. */
	public static final int[] SIGN_LOCAL = { 2, 3, 4, 5 };
	/** The remote signature types, each made by a remote signature provider. */
	public static final int[] SIGN_REMOTE = { 8, 9, 17, 18 };
	/** Every type that makes a signature: the local, the remote and the general signature. */
	public static final int[] SIGN_ALL = { 2, 3, 4, 5, 8, 9, 17, 18, 21 };
	/** The action types that place a signature annotation: the signature types and the time stamp. */
	public static final int[] ACTION_TYPES = { 2, 3, 4, 5, 8, 9, 17, 18, 19, 21 };
	/** The types that need an active signature provider of the org. */
	public static final int[] typeIds = SIGN_REMOTE;

	private static final Map<Integer, String> KEYS = new HashMap<>();
	static {
		KEYS.put(1, "welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
		KEYS.put(2, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
		KEYS.put(3, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature");
		KEYS.put(4, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature");
		KEYS.put(5, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
		KEYS.put(8, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature");
		KEYS.put(9, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
		KEYS.put(17, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
		KEYS.put(18, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature");
		KEYS.put(19, "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature");
		KEYS.put(21, "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature");
	}

	private ActionTypeRules() {
	}

	/** Reads the action types stored in the table WorkflActionType. */
	private AbstractDao<WorkflActionType> dao;

	public ActionTypeRules(RequestContext requestContext, DaoSettings daoSettings) {
		dao = new AbstractDao<WorkflActionType>(requestContext, daoSettings) {
			@Override
			protected WorkflActionType create() {
				return new WorkflActionType();
			}
		};
	}

	/** The stored action types. */
	public List<WorkflActionType> findAll(Connection connection) throws SQLException {
		return dao.findAll(connection);
	}

	/** The permission key of the action type, or null for an ID that names none. */
	public static String getTypeKey(int id) {
		return KEYS.get(id);
	}

	/** Whether the action type needs an active signature provider of the org. */
	public static boolean isRestricted(int id) {
		for (int type : typeIds) {
			if (type == id) {
				return true;
			}
		}
		return false;
	}

	/** Whether the action type makes a signature, which a signature approval may guard. */
	public static boolean isApprovalAction(int id) {
		for (int type : SIGN_ALL) {
			if (type == id) {
				return true;
			}
		}
		return false;
	}

	/** Whether the action type is never offered to a signer: it names no permission that could grant it. */
	public static boolean isExcluded(int id) {
		return getTypeKey(id) == null;
	}

	/** Whether the action type is ordered from a signature provider: the remote types. */
	public static boolean isOrdered(int id) {
		return isRestricted(id);
	}

	/**
	 * The signature annotation type of the action type: 1 simple, 2 advanced, 3 qualified
	 * signature, 4 seal, 6 initials (action 24); 0, the general annotation, for any other.
	 */
	public static int getAnnotationType(int id) {
		switch (id) {
			case 2: case 18: return 1;
			case 3: case 8: return 2;
			case 4: case 9: return 3;
			case 5: case 17: return 4;
			case 24: return 6;
			default: return 0;
		}
	}

	/** The name of the action type, or UNKNOWN(id) for an ID that names none. */
	public static String getName(int id) {
		String name = NAMES.get(id);
		return name != null ? name : "UNKNOWN(" + id + ")";
	}

	/** Whether an external signer may carry out the action type: the workflow configuration allows it for external signers. */
	public static boolean getExplicitRights(int id, WorkflowConf conf) {
		return conf.isExternalActionTypeAllowed(id);
	}

	/** Whether an external signer may carry out the action type; the configuration is read, not loaded. */
	public static boolean isAllowedForExternal(int id, WorkflowConf conf) throws ServiceException {
		return getExplicitRights(id, conf);
	}

	/** Whether a remote action type may be finished by post: the configuration's option "allowpostalfinish". */
	public static boolean isPostalFinishAllowed(int id, WorkflowConf conf) {
		return isRestricted(id) && conf.hasOption("allowpostalfinish");
	}

	/**
	 * The action types that count as the same action as the given one: every signature type
	 * for a signature type, else the type alone.
	 */
	public static int[] getActionIds(int id) {
		return isApprovalAction(id) ? SIGN_ALL.clone() : new int[] { id };
	}
}
