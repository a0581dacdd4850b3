package seltato;

/**
 * The names of the types of the generic user groups: 1 a SecSign ID user group, 2 an external group.
 */
public final class GenericGroupTypeNames {

    private GenericGroupTypeNames() {
    }

    public static String getName(int typeId) {
        switch (typeId) {
            case 1:
                return "SecSign ID user group";
            case 2:
                return "external user group";
            default:
                return "unknown (" + typeId + ")";
        }
    }
}
