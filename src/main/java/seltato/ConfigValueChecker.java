package seltato;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Checks of optional configuration values, and the text of a value object for the log.
 */
public final class ConfigValueChecker {

	private ConfigValueChecker() {
	}

	public static boolean isTrue(Boolean value) {
		return Boolean.TRUE.equals(value);
	}

	/** Whether the value was never set. */
	public static boolean isUnset(Object value) {
		return value == null;
	}

	/**
	 * The value object as "Type{name=value, ...}", one entry for each of its public getters, or
	 * one entry a line when multiLine is set.
	 */
	public static String format(Object value, boolean multiLine) {
		if (value == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder(value.getClass().getSimpleName()).append('{');
		String separator = multiLine ? "\n  " : "";
		Method[] getters = value.getClass().getMethods();
		Arrays.sort(getters, Comparator.comparing(Method::getName));
		for (Method getter : getters) {
			String name = getter.getName();
			int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
			if (prefix == 0 || name.length() == prefix || getter.getParameterCount() != 0
					|| Modifier.isStatic(getter.getModifiers()) || getter.getDeclaringClass() == Object.class) {
				continue;
			}
			try {
				buf.append(separator).append(Character.toLowerCase(name.charAt(prefix))).append(name.substring(prefix + 1))
					.append('=').append(getter.invoke(value));
				separator = multiLine ? ",\n  " : ", ";
			} catch (ReflectiveOperationException e) {
				Log.debug("Cannot read " + name + ": " + e.getMessage());
			}
		}
		return buf.append(multiLine ? "\n}" : "}").toString();
	}
}
