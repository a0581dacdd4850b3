/*
 * Collects what is drawn on one page and searches it. Glyphs become CharElements and other shapes
 * PageElements, numbered by a running counter in drawing order, and each text command gets a
 * RenderedText that later glyphs join. getWords groups character elements into lines and words on
 * first use, caches them and appends them to the elements. search matches lowercased query tokens
 * against those words.
 */
package seltato;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class TextPage {
    private final int pageIndex;
    private final int width;
    private final int height;
    private int counter;
    private final List<PageElement> elements;
    private final List<TextWord> words;
    private final List<RenderedText> texts;

    public TextPage(int pageIndex, int width, int height) {
        this.pageIndex = pageIndex;
        this.width = width;
        this.height = height;

        this.elements = new ArrayList();
        this.words = new ArrayList();
        this.texts = new LinkedList();

        this.counter = 0;
    }

    /**
     * addText must come first, because the glyph joins the last RenderedText and an empty list
     * makes get(-1) throw IndexOutOfBoundsException. Only the first character of tc.text becomes
     * the element's char.
     */
    public void addGlyph(Graphics2D g, Shape s, TextChar tc) {
        char c = tc.text.charAt(0);

        CharElement el = new CharElement(this.toDeviceBounds(g, s), this.counter++, c);
        this.elements.add(el);

        int size = this.texts.size();
        // This is the number of texts so far, one more than the list index of the text the glyph
        // joins: after two addText calls it is 2, while the glyph goes to get(1).
        tc.index = size;
        this.texts.get(size - 1).addChar(tc);
    }

    public void addElement(Graphics2D g, Shape s) {
        PageElement el = new PageElement(this.toDeviceBounds(g, s), this.counter++);
        this.elements.add(el);
    }

    /**
     * The words list itself is the cache. Once it is non-empty, later glyphs are not reflected,
     * and a page that yields no words rebuilds on every call.
     */
    public List<TextWord> getWords() {
        if (!this.words.isEmpty()) {
            return this.words;
        } else {
            // group the character elements into lines
            Map<Integer, List<CharElement>> lines = new HashMap();
            LineClusterer clusterer = new LineClusterer();
            Iterator it = this.elements.iterator();

            PageElement el;
            while(it.hasNext()) {
                el = (PageElement)it.next();
                // Only elements of type 2 are clustered, and they are cast to CharElement. A
                // negative cluster leaves the element out of every line.
                if (el.elementType == 2) {
                    int cluster = clusterer.assignCluster(el.getBounds());
                    if (cluster >= 0) {
                        lines.computeIfAbsent(cluster, (x) -> {
                            return new ArrayList();
                        }).add((CharElement) el);
                        el.setLine(cluster);
                    }
                }
            }

            // Lines are visited in HashMap order, which need not follow the cluster numbers.
            it = lines.entrySet().iterator();

            Map.Entry en;
            while(it.hasNext()) {
                en = (Map.Entry)it.next();
                List<CharElement> chars = (List)en.getValue();
                int lineNo = (Integer)en.getKey();
                int sz = chars.size();
                StringBuilder wordBuffer = new StringBuilder();
                int mark = 0;

                int j;
                // First pass, in drawing order: a space or the line's last char ends a word.
                for(j = 0; j < sz; ++j) {
                    CharElement ch = chars.get(j);
                    if (ch.getChar() == ' ') {
                        mark = this.flushWord(wordBuffer, lineNo, mark, j, chars);
                    } else {
                        wordBuffer.append(ch.getChar());
                        CharElement next = j == sz - 1 ? null : chars.get(j + 1);
                        if (next == null) {
                            mark = this.flushWord(wordBuffer, lineNo, mark, j, chars);
                        }
                    }
                }

                // second pass in horizontal order, also splitting at wide gaps
                CharElement[] sortedChars = chars.toArray(new CharElement[0]);
                Arrays.sort(sortedChars, Comparator.comparingDouble((e) -> {
                    return e.getBounds().getCenterX();
                }));
                List<CharElement> charsX = Arrays.asList(sortedChars);
                wordBuffer.setLength(0);
                mark = 0;

                // Both passes append to the same words list, so one line can contribute words from
                // each pass.
                for(j = 0; j < sz; ++j) {
                    CharElement ch = charsX.get(j);
                    if (ch.getChar() == ' ') {
                        mark = this.flushWord(wordBuffer, lineNo, mark, j, charsX);
                    } else {
                        wordBuffer.append(ch.getChar());
                        CharElement next = j == sz - 1 ? null : charsX.get(j + 1);
                        if (next == null) {
                            mark = this.flushWord(wordBuffer, lineNo, mark, j, charsX);
                        } else if (next.getBounds().getWidth() > 0.0D && next.getChar() != ' ') {
                            double space = Math.abs(ch.getBounds().getMaxX() - next.getBounds().getMinX());
                            double longestWidth = Math.max(ch.getBounds().getWidth(), next.getBounds().getWidth());
                            if (space >= 3.0D && space >= longestWidth) {
                                mark = this.flushWord(wordBuffer, lineNo, mark, j, charsX);
                            }
                        }
                    }
                }
            }

            // Runs only when the words are first built, so later element scans also see the words.
            this.elements.addAll(this.words);
            return this.words;
        }
    }

    /**
     * Children are chars[fromIncl..toIncl], so a word ended by a space includes that space char
     * while its text does not. Example: "ab c" flushes "ab" with children a, b and the space at
     * j=2 and returns 3, then flushes "c" at j=3. An empty buffer, as after two spaces, only moves
     * the mark.
     */
    private final int flushWord(StringBuilder buffer, int line, int fromIncl, int toIncl, List<CharElement> chars) {
        if (buffer.length() < 1) {
            return toIncl + 1;
        } else {
            String text = buffer.toString();
            TextWord w = new TextWord(text, line, chars.subList(fromIncl, toIncl + 1));
            this.words.add(w);
            buffer.setLength(0);
            return toIncl + 1;
        }
    }

    /**
     * Matching is by substring on lowercased words, and words with equal getIndex collapse to one
     * single-token result. A longer query needs consecutive words containing its tokens in order,
     * and matches never overlap. With tokens sign, here and words please, sign, here, sign, one
     * match covers words 1 and 2, and the last sign fails for lack of a next word.
     */
    public List<TextMatch> search(String text) {
        if (StringUtils.isEmpty(text)) {
            return Collections.emptyList();
        } else {
            String lowerText = text.toLowerCase();
            // split drops trailing empty strings, so a query of only spaces gives zero tokens and
            // the empty list below.
            String[] _tokens = lowerText.split(" ");
            if (_tokens != null && _tokens.length != 0) {
                String[] tokens = StringUtils.normalizeTokens(_tokens);
                List<TextWord> words = this.getWords();
                if (tokens.length == 1) {
                    Map<Long, TextMatch> results = new LinkedHashMap();
                    Iterator wordIt = words.iterator();

                    while(wordIt.hasNext()) {
                        TextWord w = (TextWord)wordIt.next();
                        if (w.getLowerText().contains(tokens[0])) {
                            results.put((long)w.getIndex(), new TextMatch(lowerText, w));
                        }
                    }

                    return new ArrayList(results.values());
                } else {
                    List<TextMatch> results = new ArrayList();

                    for(int i = 0; i < words.size(); ++i) {
                        boolean found = true;

                        for(int k = 0; k < tokens.length; ++k) {
                            int j = i + k;
                            if (j > words.size() - 1) {
                                found = false;
                                break;
                            }

                            if (!words.get(j).getLowerText().contains(tokens[k])) {
                                found = false;
                                break;
                            }
                        }

                        if (found) {
                            List<TextWord> match = words.subList(i, i + tokens.length);
                            results.add(new TextMatch(lowerText, match));
                            // the loop increment moves past the last matched word
                            i += tokens.length - 1;
                        }
                    }

                    return results;
                }
            } else {
                return Collections.emptyList();
            }
        }
    }

    public List<PageElement> elementsIntersecting(Rectangle2D selection) {
        return (List)this.elements.stream().filter((x) -> {
            return selection.intersects(x.getBounds());
        }).collect(Collectors.toList());
    }

    /**
     * This is the live list, so adding to it changes what later scans see.
     */
    public List<PageElement> getElements() {
        return this.elements;
    }


    /**
     * Applies only the transform's scale and translation; dividing by 1/w is the same as
     * multiplying by w. A flipped y scale gives a negative height, which is normalized: scale -1,
     * translate 800, y 100 and height 10 give y 700 and height -10, stored as y 690 and height 10.
     */
    private static Rectangle2D toDeviceBounds(Graphics2D g, Shape s) {
        Rectangle2D rect = s.getBounds2D();
        AffineTransform at = g.getTransform();
        double w = at.getScaleX();
        double h = at.getScaleY();
        Rectangle2D dRect = new Rectangle2D.Double(at.getTranslateX() + rect.getX() / (1.0D / w), at.getTranslateY() + rect.getY() / (1.0D / h), rect.getWidth() / (1.0D / w), rect.getHeight() / (1.0D / h));
        if (dRect.getHeight() < 0.0D) {
            dRect.setRect(dRect.getX(), dRect.getY() + dRect.getHeight(), dRect.getWidth(), -dRect.getHeight());
        }

        return dRect;
    }

    /* getters */
    public int getPageIndex() {
        return pageIndex;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Each element and text is cleared before the lists are emptied. Afterwards getWords would
     * rebuild from an empty element list.
     */
    public void clear() {
        // remove references
        for (PageElement el : this.elements) {
            el.clear();
        }

        this.elements.clear();
        this.words.clear();

        for (RenderedText rt : this.texts) {
            rt.clear();
        }

        this.texts.clear();
    }

    /**
     * Stores a new rendered text from the given tj command parameter.
     */
    public void addText(String originalText, PdfFont pdfFont) {
        // A null argument throws NullPointerException before anything is added.
        Objects.requireNonNull(originalText, "Cannot add new rendered text. tj command parameter are null.");
        Objects.requireNonNull(pdfFont, "Cannot add new rendered text. PDFFont is null.");

        this.texts.add(new RenderedText(originalText, pdfFont));
    }

    public List<RenderedText> getTexts() {
        return (this.texts == null) ? Collections.emptyList() : this.texts;
    }
}
