/*
 * Builds a page element for a searched text from one or more matched words. Its first line is that
 * of the first word, and its last line is the max line of the last word.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * The words of a page that match a searched text. The bounds are the union of the words.
 */
public class TextMatch extends PageElement {
    private final String text;

    public TextMatch(String text, TextWord word) {
        this(text, Collections.singletonList(word));
    }

    public TextMatch(String text, List<TextWord> words) {
        // The words must not be empty, because get(0) and the last-word lookup need at least one.
        super(union(words), words.get(0).getLine(), words);
        this.text = text;
        this.setMaxLine(words.get(words.size() - 1).getMaxLine());
    }

    private static Rectangle2D union(List<TextWord> words) {
        Rectangle2D bbox = null;
        for (TextWord w : words) {
            // Words without bounds add nothing. If none has bounds, the match's bounds are null.
            if (w.getBounds() == null) {
                continue;
            }
            if (bbox == null) {
                // The first bounds are cloned because the union below writes into bbox in place
                // and would otherwise change that word's own rectangle.
                bbox = (Rectangle2D) w.getBounds().clone();
            } else {
                Rectangle2D.union(bbox, w.getBounds(), bbox);
            }
        }
        return bbox;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
