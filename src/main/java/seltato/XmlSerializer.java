package seltato;

import java.util.Map;

/**
 * Writes a signature annotation (its values by name) as XML: one element per value, inside an
 * "annotation" element, the text escaped.
 */
public final class XmlSerializer {

	private XmlSerializer() {
	}

	/** The values as XML; indented one value a line where asked for. */
	public static String toXml(Map<String, Object> values, boolean indent) {
		StringBuilder xml = new StringBuilder("<annotation>");
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			xml.append(indent ? "\n  " : "").append('<').append(entry.getKey()).append('>')
				.append(escape(String.valueOf(entry.getValue()))).append("</").append(entry.getKey()).append('>');
		}
		return xml.append(indent ? "\n" : "").append("</annotation>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
