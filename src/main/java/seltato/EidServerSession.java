/*
 * Holds the per-identification state that EidSamlService reads and writes across the eID client's
 * request and response callbacks. That state covers the attribute request, the received
 * attributes, the state with an error message on failure, and the path to return to. A new session
 * starts NOT_YET_STARTED with a 30-minute timeout.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;

public class EidServerSession extends AbstractServerSession {
  private AttributeRequestBuilder request;
  private EidAttributeReader attributes;
  private EidSessionState state;
  // in which URL did the identification start
  private String startingPath;
  // when the state is FAILED, this contains an error message how the eID identification failed
  private String errorMessage;

  /**
   * Set by markReported and never cleared by this class.
   */
  private boolean reported;

  public EidServerSession(String sessionId, String authUserDn, InetAddress inetAddress, String statUserName, Long orgId) {
    super(sessionId, authUserDn, inetAddress, statUserName, orgId);
    this.timeoutSeconds = 30 * 60L; // 30 minutes
    this.state = EidSessionState.NOT_YET_STARTED;
  }

  @Override
  public int getSessionType() {
    return 21;
  }

  @Override
  protected void onLogin(Connection dbCon) {
    // nothing to do here
  }

  @Override
  protected String getSessionNameForCookie() {
    // No cookie name is provided for this session type.
    return null;
  }

  public AttributeRequestBuilder getRequest() {
    return request;
  }

  public void setRequest(AttributeRequestBuilder attrReq) {
    this.request = attrReq;
  }

  public EidAttributeReader getAttributeReader() {
    return attributes;
  }

  public void setAttributes(EidAttributeReader attrs) {
    this.attributes = attrs;
  }

  public EidSessionState getState() {
    return state;
  }

  public void setState(EidSessionState state) {
    this.state = state;
  }

  public String getStartingPath() {
    return startingPath;
  }

  public void setStartingPath(String startingPath) {
    this.startingPath = startingPath;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getStatusUrl() {
    // Relative status endpoint for this session, under the same /rest/v2/Eid path that the
    // switch-to-mobile URL uses.
    return "/rest/v2/Eid/?eidSessionId=" + getSessionId();
  }

  public void markReported() {
    this.reported = true;
  }

  public boolean isReported() {
    return reported;
  }
}
