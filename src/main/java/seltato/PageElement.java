package seltato;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * A drawn element of a page: its bounds in device space, its creation number and the text line
 * it lies on. elementType is 1 for a plain drawing element, 2 for a glyph and 3 for a word.
 */
public class PageElement {
    protected int elementType;
    protected int line;
    private int index;
    private int maxLine;
    private Rectangle2D bounds;
    private List<? extends PageElement> children;

    protected PageElement() {
        this.elementType = 1;
        this.line = -1;
        this.maxLine = -1;
        this.children = Collections.emptyList();
    }

    public PageElement(Rectangle2D bounds, int index) {
        this();
        this.bounds = bounds;
        this.index = index;
    }

    /**
     * An element grouping others, such as a matched pattern.
     */
    public PageElement(Rectangle2D bounds, int line, List<? extends PageElement> children) {
        this();
        this.bounds = bounds;
        this.line = line;
        this.maxLine = line;
        this.children = children;
    }

    public Rectangle2D getBounds() {
        return this.bounds;
    }

    public void setBounds(Rectangle2D bounds) {
        this.bounds = bounds;
    }

    /**
     * The creation number; an element made of others (a word, a match) takes the number of its
     * first part, so the same word built twice has one number.
     */
    public int getIndex() {
        return this.children.isEmpty() ? this.index : this.children.get(0).getIndex();
    }

    public int getLine() {
        return this.line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getMaxLine() {
        return this.maxLine;
    }

    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
    }

    public List<? extends PageElement> getChildren() {
        return this.children;
    }

    public void setChildren(List<? extends PageElement> children) {
        this.children = children;
    }

    public void clear() {
        this.children = Collections.emptyList();
    }
}
