package seltato;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups glyph boxes into text lines: a box joins the first line whose vertical extent overlaps
 * its vertical centre, else it opens a new line. Boxes without height belong to no line (-1).
 */
public class LineClusterer {
    private final List<double[]> lines = new ArrayList<>();

    public int assignCluster(Rectangle2D bounds) {
        if (bounds == null || bounds.getHeight() <= 0.0D) {
            return -1;
        }
        double center = bounds.getCenterY();
        for (int i = 0; i < this.lines.size(); i++) {
            double[] line = this.lines.get(i);
            if (center >= line[0] && center <= line[1]) {
                line[0] = Math.min(line[0], bounds.getMinY());
                line[1] = Math.max(line[1], bounds.getMaxY());
                return i;
            }
        }
        this.lines.add(new double[] { bounds.getMinY(), bounds.getMaxY() });
        return this.lines.size() - 1;
    }
}
