package seltato;

/** The browser named by an HTTP User-Agent header. */
public final class UserAgentParser {

	private UserAgentParser() {
	}

	/** The browser's name, "unknown" where the header names none of the known browsers. */
	public static String getBrowserName(String userAgent) {
		if (userAgent == null)
			return "unknown";
		if (userAgent.contains("Edg/") || userAgent.contains("Edge/"))
			return "Edge";
		if (userAgent.contains("OPR/") || userAgent.contains("Opera"))
			return "Opera";
		if (userAgent.contains("Firefox/"))
			return "Firefox";
		if (userAgent.contains("Chrome/") || userAgent.contains("CriOS/"))
			return "Chrome";
		if (userAgent.contains("Safari/"))
			return "Safari";
		if (userAgent.contains("MSIE ") || userAgent.contains("Trident/"))
			return "Internet Explorer";
		return "unknown";
	}
}
