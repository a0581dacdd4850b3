package seltato;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a rendered piece of text.
 */
public class RenderedText {
    /**
     * A raw text string, its font, and the glyph chars collected for it. getText joins the chars;
     * text keeps the original string.
     */
    private final PdfFont font;
    private final String text;
    private final LinkedList<TextChar> chars;
    private List<Replacement<TextChar, TextChar, String, String>> replacements;
    /**
     * Holds the joined chars and is reset whenever a char is added.
     */
    private String cachedText;

    public RenderedText(String text, PdfFont font) {
        this.font = font;
        this.text = text;
        this.chars = new LinkedList();
    }

    public void addChar(TextChar tc) {
        this.chars.add(tc);
        this.cachedText = null;
    }

    /**
     * Gets the current combined {@link TextChar}s as a String.
     *
     * @return the current combined {@link TextChar}s as a String.
     */
    public String getText() {
        if (this.cachedText == null) {
            this.cachedText = this.chars.stream().map(String::valueOf).collect(Collectors.joining());
        }

        return this.cachedText;
    }

    /**
     * Return the index of the given substring in {@code chars}.
     *
     * @param substr The substring to search for.
     * @return Return the beginning index, inclusive; the value -1 if this object does not contain the substring text.
     */
    public int indexOf(String substr) {
        return this.getText().indexOf(substr);
    }

    /**
     * Adds a replacement that is later applied by {@link #applyReplacements()}.
     * Makes sure to store in which order the replacements should be made (by the order of when this method was called and the start index of the replaced text itself).
     *
     * @param from The {@link String} pattern to search for.
     * @param to   The replacement text.
     */
    public void addReplacement(String from, String to) {
        // Only the first occurrence is recorded. The result is used as a position in chars, which
        // holds only while every TextChar renders as exactly one character.
        int startIndex = this.indexOf(from);
        if (startIndex < 0) {
            // the text is not present in the rendered text
            return;
        }

        TextChar startChar = this.chars.get(startIndex);
        TextChar endChar = this.chars.get(startIndex + from.length() - 1);
        if (this.replacements == null) {
            this.replacements = new ArrayList();
        }

        this.replacements.add(Replacement.of(startChar, endChar, from, to));
    }

    public boolean hasReplacements() {
        return CollectionHelpers.isNotEmpty(this.replacements);
    }

    public void clearReplacements() {
        if (this.replacements != null) {
            replacements.clear();
            this.replacements = null;
        }
    }

    /**
     * Applies the prepared replacements and returns the new text.
     * The replacements are applied in the order of their start offset.
     *
     * @return The replaced text.
     */
    public String applyReplacements() {
        if (CollectionHelpers.isEmpty(this.replacements)) {
            // With no replacements, the original text is returned unchanged.
            return this.text;
        }

        // Sort by the offset of the start char.
        this.replacements.sort(Comparator.comparingInt(r -> r.getStart().offset));

        boolean singleWordReplacement = this.replacements.stream().anyMatch((r) -> {
            return r.getStart().index != r.getEnd().index;
        });

        // get the parts of the original text
        StringBuilder buffer = new StringBuilder();

        int currIndex;
        currIndex = 0;
        for (Replacement<TextChar, TextChar, String, String> replacement : this.replacements) {
            if (replacement.getStart().offset < currIndex) {
                // this pattern overlaps a part that has already been processed
                continue;
            }
            // add text before the pattern
            buffer.append(this.text, currIndex, replacement.getStart().offset);

            boolean encoded = replacement.getStart().encoded;
            if (replacement.getStart().encoded != replacement.getEnd().encoded) {
                Log.warn("The first charactrer of pattern is encoded differently than the last character of the pattern.");
            }

            String escapedNewText = StringUtils.escapeText(replacement.getReplacement());


            // Only the start char's encoding decides the output. Hex output is wrapped in <>,
            // literal output in ().
            if (encoded) {
                String newText = this.font.encodeHex(escapedNewText);
                buffer.append(StringUtils.wrap(newText, '<', '>'));
            } else {
                String newText = this.font.encodeLiteral(escapedNewText);
                buffer.append(StringUtils.wrap(newText, '(', ')'));
            }

            // set the current index. The parts preceeding this index have been processed
            currIndex = replacement.getEnd().offset + replacement.getEnd().length;
        }

        buffer.append(this.text.substring(currIndex));
        return buffer.toString();
    }

    /**
     * Returns the original text.
     *
     * @return The original text.
     */
    public String getOriginalText() {
        return this.text;
    }

    @Override
    public String toString() {
        return this.getText();
    }

    public void clear() {
        this.clearReplacements();
        if (this.chars != null) {
            this.chars.clear();
        }
    }
}
