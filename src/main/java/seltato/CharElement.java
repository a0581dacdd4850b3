/*
 * Holds one character with the bounds and index it passes to PageElement, sets elementType to 2,
 * and prints as that single character.
 */
package seltato;

import java.awt.geom.Rectangle2D;

/**
 * One drawn glyph of a page (elementType 2).
 */
public class CharElement extends PageElement {
    private final char c;

    public CharElement(Rectangle2D bounds, int index, char c) {
        super(bounds, index);
        this.c = c;
        this.elementType = 2;
    }

    public char getChar() {
        return this.c;
    }

    @Override
    public String toString() {
        return String.valueOf(this.c);
    }
}
