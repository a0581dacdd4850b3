/*
 * Converts HTML to plain text by dropping head, style and script blocks, turning block-ending tags
 * into line breaks, stripping the other tags, decoding a few entities and collapsing blank lines.
 */
package seltato;

/**
 * Turns HTML into plain text for mail bodies.
 */
public class HtmlText
{
	public static String toPlainText(String html)
	{
		if (null == html)
			return null;
		String s = html.replaceAll("(?is)<(head|style|script)[^>]*>.*?</\\1>", "");
		s = s.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</tr>|</h[1-6]>|</li>", "\n");
		s = s.replaceAll("<[^>]*>", "");
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		s = s.replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n");
		return s.trim();
	}
}
