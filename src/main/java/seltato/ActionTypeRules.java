package seltato;

import java.util.HashMap;
import java.util.Map;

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

	private ActionTypeRules() {
	}

	/** The name of the action type, or UNKNOWN(id) for an ID that names none. */
	public static String getName(int id) {
		String name = NAMES.get(id);
		return name != null ? name : "UNKNOWN(" + id + ")";
	}
}
