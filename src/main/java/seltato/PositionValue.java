/*
 * Holds an integer x/y pair with a percent flag. It is built either from a rectangle's rounded
 * top-left corner as an absolute value, or by parsing two strings that may end in "%" or "px".
 */
package seltato;

import java.awt.geom.Rectangle2D;

/**
 * A coordinate in a pdf. The position can be relative or absolute.
 */
public class PositionValue {
    public final int x;
    public final int y;
    public final boolean percent;

    public PositionValue(int x, int y, boolean percent) {
        this.x = x;
        this.y = y;
        this.percent = percent;
    }

    public PositionValue(Rectangle2D r) {
        this((int)Math.round(r.getMinX()), (int)Math.round(r.getMinY()), false);
    }

    /**
     * If either string is null the result is (-1, -1, false). Each string is trimmed, any trailing
     * "%" or "px" goes through removeSuffix, and Integer.parseInt then throws
     * NumberFormatException on text such as "12.5". A "%" on either coordinate marks both as
     * percent, so ("50%", "20px") gives percent true.
     */
    public static PositionValue parse(String xExprStr, String yExprStr) {
        boolean percent = false;
        int x = -1;
        int y = -1;
        if (xExprStr != null && yExprStr != null) {
            xExprStr = xExprStr.trim();
            yExprStr = yExprStr.trim();
            String xStr;
            if (xExprStr.endsWith("%")) {
                percent = true;
                xStr = StringUtils.removeSuffix(xExprStr, "%");
            } else if (xExprStr.endsWith("px")) {
                xStr = StringUtils.removeSuffix(xExprStr, "px");
            } else {
                xStr = xExprStr;
            }

            String yStr;
            if (yExprStr.endsWith("%")) {
                percent = true;
                yStr = StringUtils.removeSuffix(yExprStr, "%");
            } else if (yExprStr.endsWith("px")) {
                yStr = StringUtils.removeSuffix(yExprStr, "px");
            } else {
                yStr = yExprStr;
            }

            x = Integer.parseInt(xStr);
            y = Integer.parseInt(yStr);
        }

        return new PositionValue(x, y, percent);
    }
}
