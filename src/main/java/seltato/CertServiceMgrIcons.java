package seltato;

/**
 * The dashboard icon of a type of certificate service manager.
 */
public final class CertServiceMgrIcons {

    private CertServiceMgrIcons() {
    }

    public static String getIcon(int typeId) {
        return typeId == 1 ? "icon-dtrust-csm" : "icon-unknown";
    }
}
