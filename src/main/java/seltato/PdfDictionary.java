/*
 * Parses one PDF dictionary out of a whole file held as ISO-8859-1 text, so that each char stands
 * for exactly one byte. The constructor first walks backwards from a position to the "<<" that
 * encloses it, then reads key/value pairs forward. The field pos is the cursor they all share:
 * name, value, literal and skipNested each start at pos and leave it just past what they read.
 * Values are stored as raw bytes, and getEntry turns them into strings only when asked, with the
 * caller's charset.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * The entries of a PDF dictionary (&lt;&lt; /Key value ... &gt;&gt;) as bytes: strings with their escapes resolved,
 * hex strings decoded, names without their slash; other values (numbers, arrays, references, dictionaries) as
 * written.
 */
public class PdfDictionary {

    /**
     * Keyed by the name without its slash; a key that appears twice keeps its last value.
     */
    private final Map<String, byte[]> entries = new HashMap<>();
    private final String text;
    private int pos;

    /**
     * Reads the dictionary that encloses position at of the PDF, which is given as ISO-8859-1 text.
     */
    public PdfDictionary(String pdf, int at) {
        int start = at;
        // Counts nested dictionaries while scanning back. For "<< /A << /B 1 >> /C 2 >>" with at
        // on /C, the ">>" raises depth to 1, the inner "<<" brings it back to 0 and is passed
        // over, and the outer "<<" is found at depth 0 and ends the scan.
        for (int depth = 0; start > 0; start--) {
            if (pdf.startsWith(">>", start - 1)) {
                depth++;
                start--;
            } else if (pdf.startsWith("<<", start - 1)) {
                if (depth-- == 0) {
                    // Leaves start on the "<<" itself, so start + 2 is the first char inside it.
                    start--;
                    break;
                }
                start--;
            }
        }
        text = pdf;
        pos = start + 2;
        while (true) {
            skipSpace();
            // Reading stops at the end of the text, at the closing ">>", or at any token that is
            // not a name.
            if (pos >= text.length() || text.startsWith(">>", pos) || text.charAt(pos) != '/') {
                break;
            }
            String key = new String(name(), StandardCharsets.ISO_8859_1);
            skipSpace();
            entries.put(key, value());
        }
    }

    public boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    /** The entry decoded with charset; a text string with a byte order mark is read as UTF-16. */
    public String getEntry(String key, String charset) {
        byte[] value = entries.get(key);
        if (value == null) {
            return null;
        }
        // Only the big-endian mark FE FF is checked; the UTF-16 decoder then reads that mark and
        // the rest of the bytes.
        if (value.length >= 2 && (value[0] & 0xff) == 0xfe && (value[1] & 0xff) == 0xff) {
            return new String(value, StandardCharsets.UTF_16);
        }
        return new String(value, Charset.forName(charset));
    }

    private void skipSpace() {
        // A '%' begins a comment that runs to the end of the line; it is skipped like whitespace.
        while (pos < text.length() && (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == '%')) {
            if (text.charAt(pos) == '%') {
                while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r') {
                    pos++;
                }
            } else {
                pos++;
            }
        }
    }

    private static boolean isDelimiter(char c) {
        return Character.isWhitespace(c) || "()<>[]{}/%".indexOf(c) >= 0;
    }

    /** A name at pos (which holds the slash), #xx escapes resolved. */
    private byte[] name() {
        pos++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos < text.length() && !isDelimiter(text.charAt(pos))) {
            // "#20" becomes the byte 0x20. If the two chars after '#' are not hex digits, parseInt
            // throws NumberFormatException.
            if (text.charAt(pos) == '#' && pos + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(pos + 1, pos + 3), 16));
                pos += 3;
            } else {
                out.write(text.charAt(pos++));
            }
        }
        return out.toByteArray();
    }

    private byte[] value() {
        char c = text.charAt(pos);
        if (c == '/') {
            return name();
        }
        if (c == '(') {
            return literal();
        }
        // A single '<' begins a hex string; "<<" begins a nested dictionary and is handled below.
        if (c == '<' && !text.startsWith("<<", pos)) {
            int end = text.indexOf('>', pos);
            String hex = text.substring(pos + 1, end).replaceAll("\\s", "");
            pos = end + 1;
            // Whitespace inside the hex string is dropped, and an odd count of digits gets a
            // trailing 0, so "<ABC>" gives the bytes AB C0.
            return HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : hex + "0");
        }
        int start = pos;
        if (c == '<' || c == '[') {
            skipNested();
        } else {
            // a number, a boolean, null or a reference "n g R"
            while (pos < text.length() && !isDelimiter(text.charAt(pos))) {
                pos++;
            }
            // After a token, looks ahead for "<digits> R" to keep a reference whole. "12 0 R" is
            // stored as written. For "/Count 3 /Kids", no digits follow the 3, so pos goes back to
            // just after "3".
            int save = pos;
            skipSpace();
            int mark = pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
            skipSpace();
            if (pos > mark && text.startsWith("R", pos) && (pos + 1 >= text.length() || isDelimiter(text.charAt(pos + 1)))) {
                pos++;
            } else {
                pos = save;
            }
        }
        // Because the text is ISO-8859-1, this turns each char back into the byte it stood for.
        return text.substring(start, pos).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Skips an array or dictionary at pos with what it holds. */
    private void skipNested() {
        // The loop runs at least once, and the first char is '[' or "<<", so depth is at least 1
        // before the test.
        int depth = 0;
        do {
            char c = text.charAt(pos);
            if (c == '(') {
                // Strings are skipped through literal, so a bracket inside one, as in "[(a]) 1]",
                // does not change depth.
                literal();
                continue;
            }
            if (text.startsWith("<<", pos) || c == '[') {
                depth++;
                pos += c == '[' ? 1 : 2;
            } else if (text.startsWith(">>", pos) || c == ']') {
                depth--;
                pos += c == ']' ? 1 : 2;
            } else if (c == '<') {
                // A hex string is skipped up to its '>' so that it does not count as a closing
                // ">>".
                pos = text.indexOf('>', pos) + 1;
            } else {
                pos++;
            }
        } while (depth > 0 && pos < text.length());
    }

    /** A literal string at pos, its escapes resolved. */
    private byte[] literal() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 0;
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            // A backslash that is the last char of the text is written as a plain byte.
            if (c == '\\' && pos < text.length()) {
                char e = text.charAt(pos++);
                int i = "nrtbf".indexOf(e);
                if (i >= 0) {
                    out.write("\n\r\t\b\f".charAt(i));
                } else if (e >= '0' && e <= '7') {
                    int end = pos - 1;
                    // Reads at most three octal digits, starting with the one already taken, e.
                    // For "\101" this gives 65. The mask keeps values over 255 to one byte, so
                    // "\777" (511) becomes 255.
                    while (end < pos + 2 && end < text.length() && text.charAt(end) >= '0' && text.charAt(end) <= '7') {
                        end++;
                    }
                    out.write(Integer.parseInt(text.substring(pos - 1, end), 8) & 0xff);
                    pos = end;
                } else if (e == '\r' || e == '\n') {
                    if (e == '\r' && pos < text.length() && text.charAt(pos) == '\n') {
                        pos++;
                    }
                } else {
                    out.write(e);
                }
            } else if (c == '(') {
                // Balanced parentheses inside a string are part of its content. Only an unescaped
                // ')' at depth 0 ends the string.
                depth++;
                out.write(c);
            } else if (c == ')') {
                if (depth-- == 0) {
                    break;
                }
                out.write(c);
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
