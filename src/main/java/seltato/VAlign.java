/*
 * Maps vertical alignment names and bit flags to TOP, BOTTOM and CENTER. Labels compare
 * case-insensitively, and unmatched input gives null, or the caller's default through
 * fromLabelOrDefault. Flags 32, 64 and 128 lie above HAlign's, so both fit in one int.
 */
package seltato;

/**
 * Vertical alignment.
 */
public enum VAlign {
    TOP("top"),

    BOTTOM("bottom"),

    CENTER("center");

    public static VAlign fromLabel(String label) {
        if (label == null) {
            return null;
        } else if (label.equalsIgnoreCase(TOP.getLabel())) {
            return TOP;
        } else if (label.equalsIgnoreCase(BOTTOM.getLabel())) {
            return BOTTOM;
        } else {
            return label.equalsIgnoreCase(CENTER.getLabel()) ? CENTER : null;
        }
    }

    public static VAlign fromLabelOrDefault(String label, VAlign def) {
        VAlign result = fromLabel(label);
        if (result == null) {
            result = def;
        }

        return result;
    }

    /**
     * The first set bit wins, in the order TOP, BOTTOM, CENTER. So 96 (TOP|BOTTOM) gives TOP, and
     * a pure HAlign flag such as 4 gives null.
     */
    public static VAlign fromFlag(int flag) {
        if ((TOP.getFlagValue() & flag) == TOP.getFlagValue()) {
            return TOP;
        } else if ((BOTTOM.getFlagValue() & flag) == BOTTOM.getFlagValue()) {
            return BOTTOM;
        } else {
            return (CENTER.getFlagValue() & flag) == CENTER.getFlagValue() ? CENTER : null;
        }
    }

    private final String label;

    private VAlign(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public int getFlagValue() {
        switch(this) {
            case TOP:
                return 32;
            case BOTTOM:
                return 64;
            case CENTER:
                return 128;
            default:
                return 0;
        }
    }
}
