/*
 * Shared base for position finders. Subclasses produce candidate positions per page, and this
 * class aligns boxes next to found elements, scores them with a proximity scorer and an alignment
 * scorer, and picks one. configure sets the box size and alignment used by placeRect. bestMatch
 * can remember what it returned so later calls give different spots, and getBest keeps the
 * highest-scoring result across all calls.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Defines a location method.
 */
public abstract class PosMethod {
    private double width;
    private double height;
    private HAlign horizontalAlign;
    private VAlign verticalAlign;
    private final Scorer[] scorers;
    /**
     * Positions returned by bestMatch while overwrites were disallowed; the list only grows.
     */
    private final List<SigPosition> results;
    private SigPosition best;

    protected PosMethod() {
        this.scorers = new Scorer[]{new ProximityScorer(), new AlignmentScorer()};
        this.results = new ArrayList();
    }

    public abstract List<? extends SigPosition> locate(TextPage page);

    /**
     * Results are concatenated in page order, which decides ties in bestMatch.
     */
    public List<? extends SigPosition> locate(List<TextPage> pages) {
        List<SigPosition> allResults = new ArrayList();
        Iterator pageIt = pages.iterator();

        while(pageIt.hasNext()) {
            TextPage page = (TextPage)pageIt.next();
            allResults.addAll(this.locate(page));
        }

        return allResults;
    }

    public void configure(double width, double height, HAlign horizontalAlign, VAlign verticalAlign) {
        this.width = width;
        this.height = height;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
    }

    public SigPosition bestMatch(TextPage page, boolean allowOverwrites) {
        return this.bestMatch(Collections.singletonList(page), allowOverwrites);
    }

    /**
     * The first candidate is always examined, and later ones only if they score strictly higher
     * than the current pick, so scores 3, 5, 5, 2 pick the first 5. A candidate rejected as
     * already used leaves the pick unchanged, so while there is no pick the next candidate is
     * examined as well.
     */
    public SigPosition bestMatch(List<TextPage> pages, boolean allowOverwrites) {
        float maxScore = 0.0F;
        SigPosition result = null;
        List<? extends SigPosition> potentialResults = this.locate(pages);

        for (SigPosition pos : potentialResults) {
            if (!(pos.getScore() > maxScore) && result != null) {
                continue;
            }

            boolean valid = true;
            if (!allowOverwrites) {
                // skip positions that were already handed out
                for (SigPosition prevPos : this.results) {
                    // Positions count as the same when their page index matches and their bounds
                    // are equal.
                    if (prevPos.getPage() == pos.getPage() && prevPos.getBounds().equals(pos.getBounds())) {
                        valid = false;
                        break;
                    }
                }
            }

            if (valid) {
                result = pos;
                maxScore = pos.getScore();
            }
        }

        if (!allowOverwrites && result != null) {
            this.results.add(result);
        }

        if (result != null) {
            if (this.best == null) {
                this.best = result;
            } else if (this.best.getScore() < result.getScore()) {
                this.best = result;
            }
        }

        return result;
    }

    public SigPosition getBest() {
        return this.best;
    }

    /**
     * If either alignment is unset, as before configure, the element bounds come back unchanged.
     * START and END line up the box's left or right edge with the element's, and LEFT and RIGHT
     * put the box wholly beside it. TOP ends the box at the element's minY, and BOTTOM starts it
     * at maxY.
     */
    public Rectangle2D placeRect(TextPage page, Rectangle2D elementBounds) {
        double x = 0.0D;
        double y = 0.0D;
        if (this.horizontalAlign != null && this.verticalAlign != null) {
            switch(this.horizontalAlign) {
                case START:
                    x = elementBounds.getMinX();
                    break;
                case END:
                    x = elementBounds.getMaxX() - this.width;
                    break;
                case LEFT:
                    x = elementBounds.getMinX() - this.width;
                    break;
                case RIGHT:
                    x = elementBounds.getMaxX();
                    break;
                case CENTER:
                    x = elementBounds.getCenterX() - this.width / 2.0D;
            }

            switch(this.verticalAlign) {
                case TOP:
                    y = elementBounds.getMinY() - this.height;
                    break;
                case BOTTOM:
                    y = elementBounds.getMaxY();
                    break;
                case CENTER:
                    y = elementBounds.getCenterY() - this.height / 2.0D;
            }

            // The box is kept on the page: a negative corner is set to 0, and a box past the right
            // or bottom edge is shifted back. Example: with page width 600, RIGHT of an element
            // ending at 580 with width 100 gives x 580 and maxX 680, which shifts by 80 to x 500.
            // The shift runs after the zero clamp, so a box larger than the page can end with a
            // negative corner.
            Rectangle2D r = new Rectangle2D.Double(x, y, this.width, this.height);
            if (r.getMinX() < 0.0D) {
                r.setFrame(0.0D, r.getMinY(), r.getWidth(), r.getHeight());
            }

            if (r.getMinY() < 0.0D) {
                r.setFrame(r.getMinX(), 0.0D, r.getWidth(), r.getHeight());
            }

            double offsetX;
            if (r.getMaxX() > (double)page.getWidth()) {
                offsetX = r.getMaxX() - (double)page.getWidth();
                r.setFrame(r.getMinX() - offsetX, r.getMinY(), r.getWidth(), r.getHeight());
            }

            if (r.getMaxY() > (double)page.getHeight()) {
                offsetX = r.getMaxY() - (double)page.getHeight();
                r.setFrame(r.getMinX(), r.getMinY() - offsetX, r.getWidth(), r.getHeight());
            }

            return r;
        } else {
            return elementBounds;
        }
    }

    /**
     * Each scorer gets the element, the page and the box placed for the element's bounds, and the
     * scores are summed.
     */
    protected float scoreElement(TextPage page, PageElement element) {
        float score = 0.0F;
        Scorer[] scorerList = this.scorers;
        int count = scorerList.length;

        for(int idx = 0; idx < count; ++idx) {
            Scorer scorer = scorerList[idx];
            Rectangle2D r = this.placeRect(page, element.getBounds());
            if (r != null) {
                score += scorer.score(element, page, r);
            }
        }

        return score;
    }

    protected HAlign getHorizontalAlign() {
        return this.horizontalAlign;
    }

    protected VAlign getVerticalAlign() {
        return this.verticalAlign;
    }
}
