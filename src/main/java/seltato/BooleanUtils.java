package seltato;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Static null-safe helpers for Boolean values, comparisons and the conversion of loosely typed
 * values (map entries, JSON values, beans).
 */
public final class BooleanUtils {

	private BooleanUtils() {
	}

	/** @return whether the value is Boolean.TRUE; null counts as false. */
	public static boolean isTrue(Boolean b) {
		return Boolean.TRUE.equals(b);
	}

	public static boolean toBoolean(Boolean b) {
		return isTrue(b);
	}

	public static boolean isExplicitTrue(Boolean b) {
		return isTrue(b);
	}

	public static boolean isNotTrue(Boolean b) {
		return !isTrue(b);
	}

	/** @return whether the value is Boolean.FALSE; null is not false. */
	public static boolean isFalse(Boolean b) {
		return Boolean.FALSE.equals(b);
	}

	public static boolean isNotFalse(Boolean b) {
		return !isFalse(b);
	}

	public static boolean isNull(Object o) {
		return o == null;
	}

	public static boolean isNotNull(Object o) {
		return o != null;
	}

	public static boolean bothNotNull(Object a, Object b) {
		return a != null && b != null;
	}

	/** @return whether both are null or equal */
	public static boolean isEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean areEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean equalsNullSafe(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean isSameType(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean isSameValue(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/** @return the value as text: null stays null */
	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * @return a number as Long, a text as the Long it holds; null, other types and texts that are
	 *         not whole numbers give null
	 */
	public static Long asLong(Object value) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof String) {
			try {
				return Long.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** @return the value as Integer, the same way as {@link #asLong(Object)} */
	public static Integer asInteger(Object value) {
		Long l = asLong(value);
		return l == null ? null : Integer.valueOf(l.intValue());
	}

	/**
	 * @return a Boolean as it is, a number as "not zero", a text as "true" or "1" (ignoring case);
	 *         null gives false
	 */
	public static Boolean asBoolean(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).longValue() != 0;
		if (value instanceof String) {
			String s = ((String) value).trim();
			return s.equalsIgnoreCase("true") || s.equals("1");
		}
		return Boolean.FALSE;
	}

	/**
	 * @param bean an object with getters
	 * @param withNulls whether properties with a null value are put too
	 * @return the bean's readable properties by name; an empty map for null
	 */
	public static Map<String, Object> toParameterMap(Object bean, boolean withNulls) {
		Map<String, Object> result = new HashMap<>();
		if (bean == null)
			return result;
		try {
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (PropertyDescriptor property : info.getPropertyDescriptors()) {
				if (property.getReadMethod() == null)
					continue;
				Object value = property.getReadMethod().invoke(bean);
				if (value != null || withNulls)
					result.put(property.getName(), value);
			}
		} catch (IntrospectionException | ReflectiveOperationException e) {
			Log.error(e, "Cannot read the properties of " + bean.getClass().getName());
		}
		return result;
	}

	public static Map<String, Object> toSignerStatusMap(Object signerStatus, boolean withNulls) {
		return toParameterMap(signerStatus, withNulls);
	}
}
