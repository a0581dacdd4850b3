/*
 * Finds places on a page where a fixed layout of elements repeats. Pattern bounds are relative to
 * the pattern's own origin, and the first element serves as the anchor. locate tries each page
 * element shaped like the anchor and frames a patternWidth by patternHeight window around it.
 * matchesPattern then checks that the window's non-character elements pair one-to-one with the
 * pattern, and each accepted window is placed, scored and returned.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A position method that looks for a given complex pattern to mark a location.
 */
public class PatternPosMethod extends PosMethod {
    private final int patternWidth;
    private final int patternHeight;
    /**
     * Must hold at least one element, because locate reads element 0 as the anchor.
     */
    private final List<PageElement> pattern;

    public PatternPosMethod(int width, int height, List<PageElement> pattern) {
        this.patternWidth = width;
        this.patternHeight = height;
        this.pattern = pattern;
    }

    @Override
    public List<? extends SigPosition> locate(TextPage page) {
        // Called for its side effect: the first call builds the page's TextWords and appends them
        // to the element list, so they are present below.
        page.getWords();
        List<SigPosition> positions = new ArrayList();
        List<PageElement> elements = page.getElements();
        PageElement startEl = this.pattern.get(0);
        Iterator elementIt = elements.iterator();

        while(elementIt.hasNext()) {
            PageElement el = (PageElement)elementIt.next();
            // Sizes are compared after truncation to int, so a 12.9-wide element matches a
            // 12.2-wide anchor but not a 13.0-wide one.
            if (startEl.getClass().equals(el.getClass()) && (int)el.getBounds().getWidth() == (int)startEl.getBounds().getWidth() && (int)el.getBounds().getHeight() == (int)startEl.getBounds().getHeight()) {
                // This translation maps the anchor onto el. The window is the pattern's own
                // rectangle (0,0,patternWidth,patternHeight) moved by it.
                double offsetX = el.getBounds().getMinX() - startEl.getBounds().getMinX();
                double offsetY = el.getBounds().getMinY() - startEl.getBounds().getMinY();
                Rectangle2D bbox = new Rectangle2D.Double();
                bbox.setFrame(offsetX, offsetY, (double)this.patternWidth, (double)this.patternHeight);
                // Single glyphs are left out. Any extra element touching the window makes the
                // counts differ and rejects it.
                List<PageElement> clusterPattern = (List)elements.stream().filter((x) -> {
                    return !(x instanceof CharElement);
                }).filter((x) -> {
                    return bbox.intersects(x.getBounds());
                }).collect(Collectors.toList());
                if (this.matchesPattern(bbox, clusterPattern)) {
                    Rectangle2D placed = this.placeRect(page, bbox.getBounds());
                    float score = this.scoreElement(page, new PageElement(placed, clusterPattern.get(0).getLine(), clusterPattern));
                    positions.add(new SigPosition(page, placed, score, this.getHorizontalAlign(), this.getVerticalAlign()));
                }
            }
        }

        return positions;
    }

    /**
     * Greedy pairing without backtracking. Each pass takes the first unmatched pattern element and
     * removes it together with the first candidate of the same class and truncated size whose
     * top-left lies within 5 units of the window origin plus the pattern offset. Because equal
     * sizes are required up front, the pattern empties only when every element is paired, and a
     * pass that finds nothing returns false. Example: a window at (100,200) with offset (10,4)
     * expects (110,204); a candidate at (114.5,204) passes, one at (115.1,204) does not.
     */
    private final boolean matchesPattern(Rectangle2D bounds, List<PageElement> candidates) {
        if (candidates.size() != this.pattern.size()) {
            return false;
        } else {
            List<PageElement> _pattern = new ArrayList(this.pattern);
            List<PageElement> _candidates = new ArrayList(candidates);

            boolean found;
            do {
                found = false;
                PageElement patternCandidate = _pattern.get(0);
                Iterator candidateIt = _candidates.iterator();

                while(candidateIt.hasNext()) {
                    PageElement c = (PageElement)candidateIt.next();
                    if (patternCandidate.getClass().equals(c.getClass()) && (int)c.getBounds().getWidth() == (int)patternCandidate.getBounds().getWidth() && (int)c.getBounds().getHeight() == (int)patternCandidate.getBounds().getHeight()) {
                        double expectedX = bounds.getMinX() + patternCandidate.getBounds().getMinX();
                        double expectedY = bounds.getMinY() + patternCandidate.getBounds().getMinY();
                        if (Math.abs(c.getBounds().getMinX() - expectedX) <= 5.0D && Math.abs(c.getBounds().getMinY() - expectedY) <= 5.0D) {
                            // The class check above guarantees c is a TextWord too. The texts must
                            // be equal and non-null, case included, and a mismatch moves on to the
                            // next candidate.
                            if (patternCandidate instanceof TextWord) {
                                TextWord t1 = (TextWord)patternCandidate;
                                TextWord t2 = (TextWord)c;
                                if (t1.getText() == null || t2.getText() == null || !t1.getText().equals(t2.getText())) {
                                    continue;
                                }
                            }

                            found = true;
                            _pattern.remove(patternCandidate);
                            _candidates.remove(c);
                            break;
                        }
                    }
                }
            } while(found && !_candidates.isEmpty());

            return _pattern.isEmpty();
        }
    }

    @Override
    public String toString() {
        return "PDFSigPosKeywordMethod(" + this.pattern + ")";
    }
}
