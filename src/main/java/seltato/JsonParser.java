/*
 * A recursive-descent JSON reader. Each public entry point builds a parser that holds the text and
 * a read position. readValue skips whitespace and looks at the next character to choose the
 * object, array, string, word or number reader, and each reader moves pos past what it consumed.
 * Objects and arrays call readValue for their members, so nesting is handled by recursion.
 * parseValue accepts only whitespace after the value, and parse also requires that value to be an
 * object. Every fault reports the current position.
 */
package seltato;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Parses JSON text (RFC 8259) into {@link JsonObject}, {@link JsonArray} and plain values:
 * strings, Long (Double with a fraction or exponent, BigInteger beyond the range of a Long),
 * Boolean and null.
 */
public class JsonParser {

	private final String text;
	/**
	 * Index of the next unread character. next() has already moved past the character it returns,
	 * so a fault names the position after that character: for "[1;", the ';' is read at index 2
	 * and the message says position 3.
	 */
	private int pos;

	private JsonParser(String text) {
		this.text = text;
	}

	/**
	 * @param text a JSON object
	 * @return the object
	 * @throws JsonParseException if the text is not one JSON object
	 */
	public static JsonObject parse(String text) throws JsonParseException {
		// The whole text is parsed before its type is checked, so a top-level array is rejected
		// only after it has been fully read.
		Object value = parseValue(text);
		if (!(value instanceof JsonObject))
			throw new JsonParseException("The JSON text is not an object: " + value);
		return (JsonObject) value;
	}

	/** @see #parse(String) for the UTF-8 bytes of a JSON object */
	public static JsonObject parse(byte[] text) throws JsonParseException {
		if (text == null)
			throw new JsonParseException("No JSON text");
		// The bytes are decoded as UTF-8, and the String constructor replaces malformed sequences
		// instead of failing.
		return parse(new String(text, StandardCharsets.UTF_8));
	}

	public static JsonObject parseBytes(byte[] text) throws JsonParseException {
		return parse(text);
	}

	/**
	 * @param text any JSON value
	 * @return the value
	 * @throws JsonParseException if the text is not one JSON value
	 */
	public static Object parseValue(String text) throws JsonParseException {
		if (text == null)
			throw new JsonParseException("No JSON text");
		JsonParser parser = new JsonParser(text);
		Object value = parser.readValue();
		parser.skipSpace();
		// Trailing text fails the parse: for "{} x" the object ends at index 2, whitespace is
		// skipped to index 3, and the fault reports position 3.
		if (parser.pos < text.length())
			throw parser.fault("Unexpected text after the JSON value");
		return value;
	}

	private JsonParseException fault(String message) {
		return new JsonParseException(message + " at position " + pos + " of the JSON text");
	}

	private void skipSpace() {
		while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0)
			pos++;
	}

	private char next() throws JsonParseException {
		if (pos >= text.length())
			throw fault("Unexpected end");
		return text.charAt(pos++);
	}

	private void expect(char c) throws JsonParseException {
		skipSpace();
		if (next() != c)
			throw fault("Expected '" + c + "'");
	}

	private Object readValue() throws JsonParseException {
		skipSpace();
		if (pos >= text.length())
			throw fault("Unexpected end");
		char c = text.charAt(pos);
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 't':
			return readWord("true", Boolean.TRUE);
		case 'f':
			return readWord("false", Boolean.FALSE);
		case 'n':
			return readWord("null", null);
		default:
			if (c == '-' || (c >= '0' && c <= '9'))
				return readNumber();
			throw fault("Unexpected character '" + c + "'");
		}
	}

	private JsonObject readObject() throws JsonParseException {
		JsonObject object = new JsonObject();
		pos++;
		skipSpace();
		// The empty object is handled before the loop because the loop requires a member name, so
		// "{}" is accepted while "{,}" and a trailing comma such as {"a":1,} fail with "Expected a
		// member name".
		if (pos < text.length() && text.charAt(pos) == '}') {
			pos++;
			return object;
		}
		while (true) {
			skipSpace();
			if (pos >= text.length() || text.charAt(pos) != '"')
				throw fault("Expected a member name");
			String name = readString();
			expect(':');
			// If a member name repeats, put keeps the last value.
			object.put(name, readValue());
			skipSpace();
			char c = next();
			if (c == '}')
				return object;
			if (c != ',')
				throw fault("Expected ',' or '}'");
		}
	}

	private JsonArray readArray() throws JsonParseException {
		JsonArray array = new JsonArray();
		pos++;
		skipSpace();
		if (pos < text.length() && text.charAt(pos) == ']') {
			pos++;
			return array;
		}
		while (true) {
			array.add(readValue());
			skipSpace();
			char c = next();
			if (c == ']')
				return array;
			if (c != ',')
				throw fault("Expected ',' or ']'");
		}
	}

	private String readString() throws JsonParseException {
		pos++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"')
				return sb.toString();
			// Raw characters below 0x20 must be escaped inside a JSON string, so they are rejected
			// before the backslash check.
			if (c < 0x20)
				throw fault("Control character in a string");
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = next();
			switch (c) {
			case '"': case '\\': case '/': sb.append(c); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				if (pos + 4 > text.length())
					throw fault("Unexpected end");
				try {
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				} catch (NumberFormatException e) {
					throw fault("Bad unicode escape");
				}
				pos += 4;
				break;
			default:
				throw fault("Bad escape '\\" + c + "'");
			}
		}
	}

	private Object readWord(String word, Object value) throws JsonParseException {
		if (!text.startsWith(word, pos))
			throw fault("Unexpected word");
		pos += word.length();
		return value;
	}

	private Object readNumber() throws JsonParseException {
		int start = pos;
		if (text.charAt(pos) == '-')
			pos++;
		int digits = pos;
		while (pos < text.length() && Character.isDigit(text.charAt(pos)))
			pos++;
		// Rejects a number with no digits ("-") and one with a leading zero ("01", "-01"), while
		// "0" and "-0" pass. The check on pos == digits is tested first, so charAt is never read
		// past the end.
		if (pos == digits || (text.charAt(digits) == '0' && pos - digits > 1))
			throw fault("Bad number");
		boolean integral = true;
		if (pos < text.length() && text.charAt(pos) == '.') {
			integral = false;
			pos++;
			int fraction = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos)))
				pos++;
			if (pos == fraction)
				throw fault("Bad number");
		}
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			integral = false;
			pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
				pos++;
			int exponent = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos)))
				pos++;
			if (pos == exponent)
				throw fault("Bad number");
		}
		String number = text.substring(start, pos);
		// Any fraction or exponent gives a Double, even for a whole value: "1.0" becomes 1.0 and
		// "1e2" becomes 100.0.
		if (!integral)
			return Double.valueOf(number);
		// The integer is read as a BigInteger so that any length stays exact, and a bit length
		// under 64 means it fits a Long. For example, 9223372036854775807 and -9223372036854775808
		// both have bit length 63 and become Long, while 9223372036854775808 has bit length 64 and
		// stays a BigInteger.
		BigInteger value = new BigInteger(number);
		return value.bitLength() < 64 ? (Object) value.longValue() : value;
	}
}
