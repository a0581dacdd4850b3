package seltato;

/**
 * Fills the error page (pattern/pattern_error.html): %statuscode% and %statustext% with the HTTP
 * status, %errordetails% with the cause's class and message for a system administrator (empty for
 * everyone else). The page's other placeholders are filled by the page base.
 */
public final class ErrorRenderer {

	private ErrorRenderer() {
	}

	public static void render(StringBuilder html, SecSignWebHandler request, OrgTheme siteTexts, String language, int statusCode,
			Throwable cause, boolean isSysAdmin) {
		replace(html, "%statuscode%", String.valueOf(statusCode));
		replace(html, "%statustext%", HttpRequestContext.getStatusText(statusCode));
		replace(html, "%errordetails%", isSysAdmin && cause != null
				? StringUtils.escapeHtml(cause.getClass().getName() + ": " + cause.getMessage()) : "");
	}

	private static void replace(StringBuilder html, String placeholder, String value) {
		for (int i = html.indexOf(placeholder); i >= 0; i = html.indexOf(placeholder, i + value.length()))
			html.replace(i, i + placeholder.length(), value);
	}
}
