package seltato;

import java.awt.geom.Rectangle2D;

/**
 * Rates a signature box placed for an element of a page; higher is better.
 */
public interface Scorer {
    float score(PageElement element, TextPage page, Rectangle2D box);
}
