package seltato;

/**
 * A text node, the content of an XML element built with {@link ParsedSignature#addChild}.
 */
public class XmlText {

	private final String text;

	public XmlText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** @return the text with the XML special characters escaped */
	public String toXml() {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toXml();
	}
}
