/*
 * Portal session opened through an external link: it holds the link URL, link token and shared
 * access, and reports session type 5 under its own cookie name. Its constructor runs login with no
 * database connection and takes the default timeout from the settings.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;

import welroren.mobile.portal.bo.SharedAccess;

public class ExternalLinkSession extends PortalSession {
  private String linkUrl;
  private String linkToken;
  private SharedAccess sharedAccess;

  /**
   * an ExternalLinkSession is logged in when it is created.
   */
  public ExternalLinkSession(String sessionId, String loginIdentifier, Long digestLockId,
      InetAddress remoteAddress, String browserId, String remoteHost, Long orgId)
      throws RestException {
    super(sessionId, loginIdentifier, remoteAddress, browserId, remoteHost, orgId);

    this.login((Connection) null);
    // set the session timeout
    timeoutSeconds = RequestContext.getInstance().getSettings().getDefaultTimeout();
    // Set after login has run, so a new session starts with loggedIn false.
    loggedIn = false;
  }

  @Override
  public int getSessionType() {
    return 5;
  }

  @Override
  protected String getSessionNameForCookie() {
    return "secsign-server-extlink-session-id";
  }

  public String getLinkToken() {
    return this.linkToken;
  }

  public void setLinkToken(String linkToken) {
    this.linkToken = linkToken;
  }

  public String getSharedAccessText() {
    // With no shared access set, the result is an empty string rather than null.
    if (this.sharedAccess == null) {
      return "";
    }

    return this.sharedAccess.getShareReference();
  }

  public String getLinkUrl() {
    return linkUrl;
  }

  public void setLinkUrl(String linkUrl) {
    this.linkUrl = linkUrl;
  }

  public SharedAccess getSharedAccess() {
    return sharedAccess;
  }

  public void setSharedAccess(SharedAccess sharedAccess) {
    this.sharedAccess = sharedAccess;
  }
}
