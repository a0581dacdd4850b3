/*
 * Builds a word element whose text and lowercase copy are fixed and whose element type is 3. Its
 * bounds and maxLine are either derived from its character children or given directly.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

public class TextWord extends PageElement {
    private final String text;
    private final String lowerText;

    private TextWord(String text, int line) {
        this.text = text;
        this.lowerText = this.text != null ? this.text.toLowerCase() : null;
        this.line = line;
        this.elementType = 3;
    }

    public TextWord(String text, int line, List<CharElement> children) {
        this(text, line);
        Rectangle2D bbox = null;
        int maxLine = -1;

        CharElement ch;
        // The union in the update clause runs after each body, so the first child's bounds are
        // cloned before being grown and the children's own rectangles stay untouched. With no
        // children, bounds stay null and maxLine stays -1.
        for (Iterator<CharElement> childIt = children.iterator(); childIt.hasNext(); Rectangle2D.union(bbox, ch.getBounds(), bbox)) {
            ch = childIt.next();
            if (bbox == null) {
                bbox = (Rectangle2D) ch.getBounds().clone();
            }

            if (ch.getLine() > maxLine) {
                maxLine = ch.getLine();
            }
        }

        this.setBounds(bbox);
        this.setMaxLine(maxLine);
        this.setChildren(children);
    }

    public TextWord(String text, Rectangle2D bounds) {
        this(text, -1);
        this.setBounds(bounds);
        this.setMaxLine(-1);
    }

    public String getText() {
        return this.text;
    }

    public String getLowerText() {
        return this.lowerText;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
