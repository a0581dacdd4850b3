package seltato;

/**
 * The names of the directory services that hold external user groups: 1 LDAP, 2 OIDC identity provider.
 */
public final class ExtUserGroupTypeNames {

    private ExtUserGroupTypeNames() {
    }

    public static String getName(int typeId) {
        switch (typeId) {
            case 1:
                return "LDAP";
            case 2:
                return "OIDC";
            default:
                return "unknown (" + typeId + ")";
        }
    }
}
