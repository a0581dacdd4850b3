package seltato;

import java.awt.geom.Rectangle2D;

/**
 * Rates whether the box fits into the page without covering other drawn elements: 1 for a free
 * box, less the share of other elements (not the element itself nor its parts) that it covers.
 */
public class AlignmentScorer implements Scorer {
    @Override
    public float score(PageElement element, TextPage page, Rectangle2D box) {
        int others = 0;
        int covered = 0;
        for (PageElement el : page.getElements()) {
            if (el == element || el.getBounds() == null || element.getChildren().contains(el)
                    || (el.getBounds().equals(element.getBounds()))) {
                continue;
            }
            others++;
            if (box.intersects(el.getBounds())) {
                covered++;
            }
        }
        return others == 0 ? 1.0F : 1.0F - (float) covered / others;
    }
}
