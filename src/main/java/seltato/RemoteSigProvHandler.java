package seltato;

/**
 * The dashboard icon of a type of remote signature provider.
 */
public final class RemoteSigProvHandler {

    private RemoteSigProvHandler() {
    }

    public static String getIcon(int typeId) {
        return RemSigProvTypes.isKnownType(typeId) ? "icon-" + RemSigProvTypes.getTypeName(typeId) : "icon-unknown";
    }
}
