/*
 * A plain serializable holder for one session report: eight fields with getters and setters, no
 * checks, so every value is stored exactly as given.
 */
package seltato;

import java.io.Serializable;

/** One active browser session of a SecSign ID, reported back to the SecSign ID Server. */
public class SessionReport implements Serializable
{
	/**
	 * Fixed so that Java serialization accepts streams written with the same value; changing it
	 * makes older serialized reports unreadable.
	 */
	private static final long serialVersionUID = 100103L;

	private Long reportType;
	private String secSignId;
	/**
	 * Primitive, so a report whose time was never set carries 0 rather than null.
	 */
	private long lastActivity;
	private String userAgent;
	private String sessionId;
	private String clientIp;
	private String country;
	/**
	 * Boxed like reportType, so it stays null until set; unboxing it unchecked can throw.
	 */
	private Integer authType;

	public Long getReportType() { return reportType; }
	public void setReportType(Long reportType) { this.reportType = reportType; }
	public String getSecSignId() { return secSignId; }
	public void setSecSignId(String secSignId) { this.secSignId = secSignId; }
	public long getLastActivity() { return lastActivity; }
	public void setLastActivity(long lastActivity) { this.lastActivity = lastActivity; }
	public String getUserAgent() { return userAgent; }
	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public String getClientIp() { return clientIp; }
	public void setClientIp(String clientIp) { this.clientIp = clientIp; }
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }
	public Integer getAuthType() { return authType; }
	public void setAuthType(Integer authType) { this.authType = authType; }
}
