/*
 * Ties each level-of-assurance constant to its identifier URL; fromUrl goes the other way,
 * scanning the constants in declaration order.
 */
package seltato;

public enum EidLevelOfAssurance {
    BUND_UNDEFINED("http://bsi.bund.de/eID/LoA/undefined"),
    BUND_NORMAL("http://bsi.bund.de/eID/LoA/normal"),
    BUND_SUBSTANTIELL("http://bsi.bund.de/eID/LoA/substantiell"),
    BUND_HOCH("http://bsi.bund.de/eID/LoA/hoch"),
    EIDAS_LOW("http://eidas.europa.eu/LoA/low"),
    EIDAS_SUBSTANTIAL("http://eidas.europa.eu/LoA/substantial"),
    EIDAS_HIGH("http://eidas.europa.eu/LoA/high");
    private final String url;

    EidLevelOfAssurance(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public static EidLevelOfAssurance fromUrl(String url) {
        for (EidLevelOfAssurance level : EidLevelOfAssurance.values()) {
            // equalsIgnoreCase returns false for a null argument, so a null url falls through to
            // the null return instead of throwing.
            if (level.url.equalsIgnoreCase(url)) {
                return level;
            }
        }
        // Unknown URLs give null rather than an exception, so callers must check the result.
        return null;
    }
}
