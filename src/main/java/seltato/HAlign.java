/*
 * Maps horizontal alignment names and bit flags to the five constants and back. Label lookups
 * ignore case, and both lookups give null, or a caller's default, when nothing matches. The flag
 * values are the powers of two 1 to 16, which do not overlap the 32 to 128 used by VAlign, so one
 * int can carry both choices.
 */
package seltato;

/**
 * Horizontal alignment.
 */
public enum HAlign {
    START("start"), END("end"),

    LEFT("left"), RIGHT("right"),

    CENTER("center");

    /**
     * Compares the label case-insensitively against each constant's label in declaration order.
     * Null or an unknown word such as "middle" gives null rather than an exception.
     */
    public static HAlign fromLabel(String label) {
        if (label == null) {
            return null;
        } else if (label.equalsIgnoreCase(START.getLabel())) {
            return START;
        } else if (label.equalsIgnoreCase(END.getLabel())) {
            return END;
        } else if (label.equalsIgnoreCase(LEFT.getLabel())) {
            return LEFT;
        } else if (label.equalsIgnoreCase(RIGHT.getLabel())) {
            return RIGHT;
        } else if (label.equalsIgnoreCase(CENTER.getLabel())) {
            return CENTER;
        } else {
            return null;
        }
    }

    public static HAlign fromLabelOrDefault(String label, HAlign def) {
        HAlign result = fromLabel(label);
        if (result == null) {
            result = def;
        }
        return result;
    }

    /**
     * The first constant whose bit is set in flag wins, in the order START, END, LEFT, RIGHT,
     * CENTER. For example 5 (START|LEFT) gives START, and 0 or 32 gives null.
     */
    public static HAlign fromFlag(int flag) {
        if ((START.getFlagValue() & flag) == START.getFlagValue()) {
            return START;
        } else if ((END.getFlagValue() & flag) == END.getFlagValue()) {
            return END;
        } else if ((LEFT.getFlagValue() & flag) == LEFT.getFlagValue()) {
            return LEFT;
        } else if ((RIGHT.getFlagValue() & flag) == RIGHT.getFlagValue()) {
            return RIGHT;
        } else if ((CENTER.getFlagValue() & flag) == CENTER.getFlagValue()) {
            return CENTER;
        } else {
            return null;
        }
    }

    private final String label;

    private HAlign(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public int getFlagValue() {
        switch(this) {
            case START:
                return 1;
            case END:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case CENTER:
                return 16;
            default:
                return 0;
        }
    }
}
