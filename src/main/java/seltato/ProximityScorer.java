package seltato;

import java.awt.geom.Rectangle2D;

/**
 * Rates how close the box stays to its element: 1 when they touch, falling to 0 at a distance of
 * the page diagonal. A box pushed back onto the page scores lower.
 */
public class ProximityScorer implements Scorer {
    @Override
    public float score(PageElement element, TextPage page, Rectangle2D box) {
        Rectangle2D el = element.getBounds();
        double dx = Math.max(0.0D, Math.max(el.getMinX() - box.getMaxX(), box.getMinX() - el.getMaxX()));
        double dy = Math.max(0.0D, Math.max(el.getMinY() - box.getMaxY(), box.getMinY() - el.getMaxY()));
        double diagonal = Math.hypot(page.getWidth(), page.getHeight());
        if (diagonal <= 0.0D) {
            return 0.0F;
        }
        return (float) Math.max(0.0D, 1.0D - Math.hypot(dx, dy) / diagonal);
    }
}
