/*
 * Turns every match of one keyword on a page into a scored candidate position. Each TextMatch is
 * scored by the inherited scorers, and its bounds are moved into a box by the inherited placeRect,
 * so the base class's configure decides the box size and side.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds a location by keyword.
 */
public class KeywordPosMethod extends PosMethod {
    private final String keyword;

    public KeywordPosMethod(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public List<? extends SigPosition> locate(TextPage page) {
        List<KeywordSigPosition> positions = new ArrayList();
        Iterator matchIt = page.search(this.keyword).iterator();

        while(matchIt.hasNext()) {
            TextMatch match = (TextMatch)matchIt.next();
            // Scoring uses the match's own bounds, while the stored rectangle is the placed box
            // beside it.
            float score = this.scoreElement(page, match);
            Rectangle2D bbox = this.placeRect(page, match.getBounds());
            positions.add(new KeywordSigPosition(page, bbox, score, this.getHorizontalAlign(), this.getVerticalAlign(), this.keyword));
        }

        return positions;
    }

    @Override
    public String toString() {
        return "PDFSigPosKeywordMethod(" + this.keyword + ")";
    }
}
