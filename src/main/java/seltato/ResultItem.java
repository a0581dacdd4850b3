package seltato;

/**
 * A cookie that a response sets: name, value and domain, and whether it is sent only over HTTPS,
 * readable by scripts and kept only for the browser session. A null value deletes it.
 */
public class ResultItem {

	private final String name;
	private final String value;
	private final String domain;
	private final boolean secure;
	private final boolean scriptAccess;
	private final boolean sessionOnly;

	/** A session cookie, sent over HTTPS only and hidden from scripts. */
	public ResultItem(String name, String value) {
		this(name, value, null, true, false, true);
	}

	public ResultItem(String name, String value, String domain, boolean secure, boolean scriptAccess, boolean sessionOnly) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.secure = secure;
		this.scriptAccess = scriptAccess;
		this.sessionOnly = sessionOnly;
	}

	public String getName() { return name; }
	public String getValue() { return value; }

	/** The value of the Set-Cookie header for this cookie. */
	public String toHeaderValue() {
		StringBuilder sb = new StringBuilder(name).append('=').append(value == null ? "" : value).append("; Path=/");
		if (domain != null)
			sb.append("; Domain=").append(domain);
		if (value == null)
			sb.append("; Max-Age=0");
		else if (!sessionOnly)
			sb.append("; Max-Age=").append(365L * 24 * 3600);
		if (secure)
			sb.append("; Secure");
		if (!scriptAccess)
			sb.append("; HttpOnly");
		return sb.append("; SameSite=Lax").toString();
	}
}
