package seltato;

/** Null-safe tests of values. */
public final class ValueUtils {

  private ValueUtils() {
  }

  /** Whether the text is null or empty. */
  public static boolean isEmptyValue(String value) {
    return value == null || value.isEmpty();
  }

  /** Whether both values are null or equal. */
  public static boolean isSameValue(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Whether the flag is set and true. */
  public static boolean isTrue(Boolean flag) {
    return Boolean.TRUE.equals(flag);
  }
}
