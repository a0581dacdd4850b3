package seltato;

/**
 * The methods by which a workflow step or a signature is confirmed, by ID and name: 1 none, 2 and 3
 * one-time password by SMS and e-mail, 4 the SecSign ID app, 5 password, 6 eID.
 */
public final class SigMethodUtil {

	private static final String[] NAMES = { null, "NONE", "OTP_SMS", "OTP_EMAIL", "SECSIGNID", "PASSWORD", "EID" };

	private SigMethodUtil() {
	}

	/** The name of the method, or UNKNOWN(id) for an ID that names none. */
	public static String getName(int id) {
		return id > 0 && id < NAMES.length ? NAMES[id] : "UNKNOWN(" + id + ")";
	}

	public static String nameOf(int id) {
		return getName(id);
	}

	/** The ID of the method of that name (case ignored), or null for none or an unknown name. */
	public static Long getSigMethodId(String name) {
		for (int i = 1; name != null && i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(name))
				return Long.valueOf(i);
		return null;
	}

	/** Whether a workflow step was confirmed by a method (any known one but "none"). */
	public static boolean isStepSignature(Integer id) {
		return id != null && id > 1 && id < NAMES.length;
	}

	/** Whether documents were signed by a method (any known one but "none"). */
	public static boolean isDocumentSignature(Integer id) {
		return isStepSignature(id);
	}
}
