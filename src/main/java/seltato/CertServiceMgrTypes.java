package seltato;

/**
 * The names of the types of the certificate service managers: 1 the D-Trust CSM (CMP).
 */
public final class CertServiceMgrTypes {

    private CertServiceMgrTypes() {
    }

    public static String getName(Long typeId) {
        return typeId != null && typeId == 1L ? "D-Trust CSM" : "unknown (" + typeId + ")";
    }
}
