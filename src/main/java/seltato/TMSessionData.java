package seltato;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * Server session of type 17: a change of the mobile phone number of a SecSign ID, open from the
 * SMS OTP sent to the new number until it is confirmed. It holds the new number.
 */
public class TMSessionData extends AbstractServerSession {

  private String phoneNumber;

  public TMSessionData(String sessionId, String identifier, InetAddress clientAddress, String userAgent, Long orgId) {
    super(sessionId, identifier, clientAddress, userAgent, orgId);
  }

  @Override
  public int getSessionType() {
    return 17;
  }

  @Override
  protected void onLogin(Connection dbCon) {
    // the session only carries the new number
  }

  @Override
  protected String getSessionNameForCookie() {
    return null;
  }

  public long getCreatedAt() {
    return getCreationTime();
  }

  public void end() {
    endSession();
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }
}
