/*
 * Turns report entries into a PDF 1.4 file. layout breaks the rows into pages as content-stream
 * text, and generate then writes every object with a fixed numbering: 1 catalog, 2 page tree, 3
 * Helvetica, 4 Helvetica-Bold, and page i at 5 + 2i with its content at 6 + 2i. The optional
 * information dictionary comes after all pages. Each object's byte offset is recorded as it is
 * written, and the cross-reference table is built from these offsets, so the objects must be
 * written in number order.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the rows of a {@link PdfContent} as a table into a PDF with the standard Helvetica fonts.
 */
public class PdfGenerator {

    /**
     * Sizes are in PDF points; MARGIN is kept on every side of the page.
     */
    private static final float MARGIN = 40f;
    private static final float PADDING = 3f;
    /**
     * The share of the table width that the label column takes in the two-column layout.
     */
    private static final float LABEL_SHARE = 0.35f;

    private PdfGenerator() {
    }

    /**
     * @param metaData written as entries of the document information dictionary when withInfo is set
     * @param columns  2 puts label and value side by side, 1 puts the value below its label
     * @param compress deflate the page content streams
     * @return the PDF, named "report.pdf"
     */
    public static SignedDocument generate(PdfContent content, Map<String, String> metaData, int columns,
            boolean compress, boolean withInfo) throws IOException, ParseException, PdfException {
        if (columns < 1 || columns > 2) {
            throw new PdfException("A report table has one or two columns, not " + columns + ".");
        }
        // A4 in points is 595 by 842; landscape swaps the two.
        float pageWidth = content.isLandscape() ? 842f : 595f;
        float pageHeight = content.isLandscape() ? 595f : 842f;
        List<StringBuilder> pages = layout(content.getEntries(), columns, pageWidth, pageHeight);
        if (content.hasPageNumbers()) {
            for (int i = 0; i < pages.size(); i++) {
                String number = (i + 1) + "/" + pages.size();
                // The number, such as "2/5", is right-aligned at the right margin by subtracting
                // its estimated width, and sits halfway into the bottom margin at y = 20.
                text(pages.get(i), "F1", 8f, pageWidth - MARGIN - width(number, 8f), MARGIN / 2, number, null);
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        // The second line is a comment of high bytes, the usual marker that the file holds binary
        // data.
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int firstPage = 5;
        // With 3 pages, the pages are 5, 7 and 9, their contents 6, 8 and 10, and the information
        // dictionary 11 = 5 + 2 * 3.
        int infoObj = firstPage + 2 * pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(firstPage + 2 * i).append(" 0 R ");
        }
        object(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(out, offsets, "<< /Type /Pages /Count " + pages.size() + " /Kids [" + kids + "] >>");
        object(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        object(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            object(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageWidth + " " + pageHeight
                    + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (firstPage + 2 * i + 1) + " 0 R >>");
            byte[] stream = pages.get(i).toString().getBytes(StandardCharsets.ISO_8859_1);
            String filter = "";
            if (compress) {
                ByteArrayOutputStream deflated = new ByteArrayOutputStream();
                // Closing the deflater finishes the compressed data before the bytes are taken.
                try (DeflaterOutputStream dos = new DeflaterOutputStream(deflated)) {
                    dos.write(stream);
                }
                stream = deflated.toByteArray();
                filter = " /Filter /FlateDecode";
            }
            offsets.add(out.size());
            // The object number is the count of offsets after the add, so page i's stream gets 6 +
            // 2i, the number its page's /Contents points to.
            write(out, (offsets.size()) + " 0 obj\n<< /Length " + stream.length + filter + " >>\nstream\n");
            out.write(stream);
            write(out, "\nendstream\nendobj\n");
        }
        // The information dictionary is written only when it is asked for and has entries; the
        // trailer's /Info is added under the same condition.
        boolean info = withInfo && metaData != null && !metaData.isEmpty();
        if (info) {
            StringBuilder dict = new StringBuilder("<<");
            for (Map.Entry<String, String> e : metaData.entrySet()) {
                // Characters not allowed here become '_', so the key "Created by" is written as
                // /Created_by.
                dict.append(" /").append(e.getKey().replaceAll("[^A-Za-z0-9_.-]", "_")).append(' ')
                        .append(literal(e.getValue() == null ? "" : e.getValue()));
            }
            object(out, offsets, dict.append(" >>").toString());
        }
        // startxref must give the offset of the xref table, so it is taken before the table is
        // written.
        int xref = out.size();
        // Entry 0 is the free head with generation 65535. Each entry is exactly 20 bytes,
        // including the space before the newline, and /Size is the number of objects plus one.
        StringBuilder trailer = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            trailer.append(String.format("%010d 00000 n \n", offset));
        }
        trailer.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R");
        if (info) {
            trailer.append(" /Info ").append(infoObj).append(" 0 R");
        }
        trailer.append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, trailer.toString());
        return new SignedDocument("report.pdf", out.toByteArray());
    }

    private static List<StringBuilder> layout(List<ValidationReportEntry> entries, int columns, float pageWidth,
            float pageHeight) {
        // One page always exists, so an empty entry list still gives a one-page PDF.
        List<StringBuilder> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        pages.add(page);
        float tableWidth = pageWidth - 2 * MARGIN;
        float labelWidth = columns == 2 ? tableWidth * LABEL_SHARE : tableWidth;
        // y is the top of the next row. It falls from the top margin, because the PDF origin is at
        // the bottom left.
        float y = pageHeight - MARGIN;
        for (ValidationReportEntry entry : entries) {
            if (entry.isSeparator()) {
                // A separator only moves y down. It draws nothing and never starts a new page.
                y -= entry.getGapHeight();
                continue;
            }
            float size = entry.getFontSize();
            float lineHeight = size * 1.25f;
            // A wide label spans the whole table width, either because there is one column or
            // because the entry spans two.
            boolean wide = columns == 1 || entry.getColSpan() >= 2;
            float labelCell = wide ? tableWidth : labelWidth;
            List<String> labelLines = wrap(entry.getLabel(), size, labelCell - 2 * PADDING);
            // In the two-column layout, the value wraps to the value column's width even when a
            // wide entry places it below the label.
            List<String> valueLines = entry.getValue() == null ? new ArrayList<>()
                    : wrap(entry.getValue(), size, (columns == 2 ? tableWidth - labelWidth : tableWidth) - 2 * PADDING);
            // An empty label still takes one line of height.
            int labelRows = Math.max(1, labelLines.size());
            float labelHeight = labelRows * lineHeight + 2 * PADDING;
            float valueHeight = valueLines.size() * lineHeight + 2 * PADDING;
            boolean stacked = columns == 1 || (wide && !valueLines.isEmpty());
            // Stacked rows add the label and value heights; side-by-side rows take the larger one.
            // At size 10 the line height is 12.5, so two label lines give 31 and one value line
            // gives 18.5, making a 31-point row.
            float rowHeight = stacked ? labelHeight + (valueLines.isEmpty() ? 0 : valueHeight)
                    : Math.max(labelHeight, valueHeight);
            // A new page starts only if the row does not fit and the page already holds something.
            // A row taller than a page is drawn on a fresh page and runs past the bottom margin.
            if (y - rowHeight < MARGIN && y < pageHeight - MARGIN) {
                page = new StringBuilder();
                pages.add(page);
                y = pageHeight - MARGIN;
            }
            // Bold applies to the label only; values always use the regular font F1.
            String font = entry.isBold() ? "F2" : "F1";
            if (stacked) {
                fill(page, entry.getLabelBackground(), MARGIN, y - labelHeight, tableWidth, labelHeight);
                lines(page, font, size, MARGIN, y, labelLines, entry.getTextColor());
                if (!valueLines.isEmpty()) {
                    fill(page, entry.getValueBackground(), MARGIN, y - rowHeight, tableWidth, valueHeight);
                    lines(page, "F1", size, MARGIN, y - labelHeight, valueLines, entry.getTextColor());
                }
            } else {
                fill(page, entry.getLabelBackground(), MARGIN, y - rowHeight, labelCell, rowHeight);
                lines(page, font, size, MARGIN, y, labelLines, entry.getTextColor());
                // A wide row with no value fills only the label cell; the lines call below then
                // draws nothing for the empty value.
                if (!wide) {
                    fill(page, entry.getValueBackground(), MARGIN + labelWidth, y - rowHeight, tableWidth - labelWidth, rowHeight);
                }
                lines(page, "F1", size, MARGIN + labelWidth, y, valueLines, entry.getTextColor());
            }
            y -= rowHeight;
        }
        return pages;
    }

    private static void lines(StringBuilder page, String font, float size, float x, float top, List<String> lines,
            String color) {
        // The first baseline is one padding plus the font size below the top of the cell. Each
        // later line is 1.25 times the size lower, matching the line height used in layout.
        float baseline = top - PADDING - size;
        for (String line : lines) {
            text(page, font, size, x + PADDING, baseline, line, color);
            baseline -= size * 1.25f;
        }
    }

    private static void text(StringBuilder page, String font, float size, float x, float y, String text, String color) {
        // rg sets the fill colour that both text and rectangles use, so it is set before every
        // text; otherwise the text would take the colour of the last cell background.
        page.append(color != null ? rgb(color) + " rg\n" : "0 0 0 rg\n");
        page.append("BT /").append(font).append(' ').append(size).append(" Tf ").append(x).append(' ').append(y)
                .append(" Td ").append(literal(text)).append(" Tj ET\n");
    }

    private static void fill(StringBuilder page, String color, float x, float y, float w, float h) {
        // A null colour leaves the cell unfilled. "re f" fills a rectangle given by its lower-left
        // corner, width and height.
        if (color != null) {
            page.append(rgb(color)).append(" rg ").append(x).append(' ').append(y).append(' ').append(w).append(' ')
                    .append(h).append(" re f\n");
        }
    }

    /** "FFAAAA" gives "1.0 0.667 0.667". */
    private static String rgb(String hex) {
        int v = Integer.parseInt(hex, 16);
        // The root locale makes the decimals use a point, which PDF requires, in every default
        // locale. A string that is not hex throws NumberFormatException.
        return String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f", ((v >> 16) & 255) / 255f, ((v >> 8) & 255) / 255f,
                (v & 255) / 255f);
    }

    /** Breaks text into lines that fit the width, at spaces where possible and at line breaks. */
    static List<String> wrap(String text, float size, float maxWidth) {
        List<String> result = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        // Splitting drops trailing line breaks; an empty paragraph in between gives one empty
        // line.
        for (String paragraph : text.split("\r?\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate, size) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    result.add(line.toString());
                    line.setLength(0);
                }
                // Breaks a word too long for a line. At size 10 with width 50, each 'a' is 5.6, so
                // "aaaaaaaaaa" (56) is cut after 8 chars (44.8) into "aaaaaaaa" and "aa". A cut
                // never goes below one char.
                while (width(word, size) > maxWidth && word.length() > 1) {
                    int cut = word.length() - 1;
                    while (cut > 1 && width(word.substring(0, cut), size) > maxWidth) {
                        cut--;
                    }
                    result.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            result.add(line.toString());
        }
        return result;
    }

    /** The width of text in Helvetica, from coarse classes of glyph widths. */
    static float width(String text, float size) {
        // Widths are fractions of the font size. For "Hi" at 10, 0.68 + 0.28 = 0.96, so the width
        // is 9.6 points.
        float units = 0;
        for (char c : text.toCharArray()) {
            if ("iljtf.,;:'!|I ".indexOf(c) >= 0) {
                units += 0.28f;
            } else if ("mwMW@".indexOf(c) >= 0) {
                units += 0.85f;
            } else if (Character.isUpperCase(c)) {
                units += 0.68f;
            } else {
                units += 0.56f;
            }
        }
        return units * size;
    }

    private static String literal(String text) {
        // windows-1252 matches the fonts' WinAnsiEncoding. Characters it cannot map are replaced
        // by the encoder's substitute byte.
        String encoded = new PdfFont("Helvetica", java.nio.charset.Charset.forName("windows-1252")).encodeLiteral(text);
        // Backslashes are doubled first, so the backslashes added before parentheses are not
        // doubled again; carriage returns are dropped.
        return "(" + encoded.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("\r", "") + ")";
    }

    private static void object(ByteArrayOutputStream out, List<Integer> offsets, String body) throws IOException {
        // The object number is the number of offsets recorded so far, so objects are numbered in
        // the order they are written, and xref entry n holds the offset of object n.
        offsets.add(out.size());
        write(out, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        // ISO-8859-1 writes each char below 256 as that single byte; this keeps the header's high
        // bytes and the windows-1252 bytes of the literals unchanged.
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
