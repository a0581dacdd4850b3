package seltato;

/**
 * Readable names of object identifiers given in dotted form.
 */
public final class OidUtil {

    private OidUtil() {
    }

    /**
     * Returns the name of a known identifier, else the identifier itself.
     */
    public static String getName(String dotted) {
        return lookup(dotted, dotted);
    }

    /**
     * Returns the name of a known identifier followed by the identifier in brackets, else the identifier.
     */
    public static String toDisplayString(String dotted) {
        String name = getName(dotted);
        return name.equals(dotted) ? dotted : name + " (" + dotted + ")";
    }

    /**
     * Returns the name of the identifier key, or defaultValue if key is no known identifier.
     */
    public static String lookup(String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        try {
            String name = Asn1ObjectId.of(key).getName();
            return name.equals(key) ? defaultValue : name;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
