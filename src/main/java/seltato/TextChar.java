package seltato;

/**
 * One character of a shown PDF string: its text, where its code stands in the original string
 * (offset and length), whether that string was hex-encoded, and the index of its text run.
 */
public class TextChar {
    public final String text;
    public final int offset;
    public final int length;
    public final boolean encoded;
    public int index;

    public TextChar(String text, int offset, int length, boolean encoded) {
        this.text = text;
        this.offset = offset;
        this.length = length;
        this.encoded = encoded;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
