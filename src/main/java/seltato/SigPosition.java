/*
 * Records one candidate position: its box, score, alignment, and the index and size of its page.
 * The page values are copied from the TextPage at construction, so no page reference is kept.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A location of interest in a pdf.
 */
public class SigPosition {
    private final Rectangle2D bounds;
    private final float score;
    private final HAlign horizontalAlign;
    private final VAlign verticalAlign;
    private final int page;
    private final int pageWidth;
    private final int pageHeight;

    /**
     * Throws NullPointerException for null input. Score and box values are cast to int, which
     * truncates toward zero, so a score of 7.9 becomes 7 and a minX of 12.6 becomes 12. The keys
     * score, page, x, y, width and height sit in a HashMap, so their iteration order is not fixed.
     */
    public static Map<String, Object> toMap(SigPosition res) {
        Objects.requireNonNull(res, "Cannot convert PDFSigPosPosition to a map. PDFSigPosPosition is null.");
        Map<String, Object> po = new HashMap();
        po.put("score", (int)res.getScore());
        po.put("page", res.getPage());
        po.put("x", (int)res.getBounds().getMinX());
        po.put("y", (int)res.getBounds().getMinY());
        po.put("width", (int)res.getBounds().getWidth());
        po.put("height", (int)res.getBounds().getHeight());
        return po;
    }

    public SigPosition(TextPage page, Rectangle2D bounds, float score, HAlign horizontalAlign, VAlign verticalAlign) {
        this.page = page.getPageIndex();
        this.pageWidth = page.getWidth();
        this.pageHeight = page.getHeight();
        this.bounds = bounds;
        this.score = score;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
    }

    /* getters */
    public Rectangle2D getBounds() {
        return this.bounds;
    }

    public float getScore() {
        return this.score;
    }

    public HAlign getHorizontalAlign() {
        return this.horizontalAlign;
    }

    public VAlign getVerticalAlign() {
        return this.verticalAlign;
    }

    public int getPage() {
        return this.page;
    }

    public int getPageHeight() {
        return this.pageHeight;
    }
}
