/*
 * Portal web session that resolves users through the SecPKI getUser service and prepares the
 * user's portal folders on login. findSecSignId and lookupUserId send the same application-PIN
 * request, keyed by SecSign ID or by user ID. A level-indexed navigation history and a
 * name-to-value attribute map are created on first write, rendered as script literals and dropped
 * by reset. onLogin reads the portaldb database in one transaction and sets dialog flags from the
 * folder count.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.ReqGetUser;
import welroren.user.bo.UserId;

public class PortalSession extends AbstractServerSession {
  /**
   * Null until the first setAttribute; a null value removes its key instead of storing it.
   */
  private Map<String, Object> attributes;
  /**
   * Navigation URLs where the index is the level; null until the first setHistoryEntry.
   */
  private RemovableList<String> history;
  /**
   * Filled in onLogin; keeps its default 0 when loading fails before or during loadTimestamp.
   */
  private long storedTimestamp;
  
  /**
   * the user data loaded on login.
   */
  private SecSignIdData portalFolders;

  /**
   * the portal path.
   */
  private String portalPath;

  public PortalSession(String sessionId, String loginIdentifier, InetAddress clientAddress,
      String userAgent, String portalPath, Long orgId) {
    super(sessionId, loginIdentifier, clientAddress, userAgent, orgId);
    this.portalPath = portalPath;
  }

  /**
   * look up the SecSign ID of a user in SecPKI
   */
  @Override
  protected SecSignID findSecSignId(String username, Long orgId,
      RequestContext context, Connection conn) throws ServiceException, SecPKIApiException {
    final ConfigProperties setting = context.getSettings();
    final String appId = setting.getAppId();
    final String appPassword = setting.getAppPassword();
    final String appPin = setting.getAppPin();

    PinAuthGetUserRequest request = new PinAuthGetUserRequest();
    request.setApplicationPINAuthentication(appId, appPassword, appPin);
    request.setSecSignIds(new String[] {username});
    SecSignIdRecordSet result = context.getSecPkiService().getUser((ReqGetUser) request);
    // Status 0 is success: the first record's user ID and org ID fill a new SecSignID. Any other
    // status becomes a ServiceException carrying the service's code and message.
    if (result.getStatusCode() == 0) {
      SecSignID tmp = new SecSignID();
      tmp.setUserName(username);
      tmp.setUserIdId(result.getUserId(0));
      tmp.setOrgId(result.getOrgId(0));

      return tmp;
    } else {
      throw new ServiceException(result.getStatusCode(), result.getStatusMsg());
    }
  }
  
  @Override
  protected UserId lookupUserId(Long userId, RequestContext context, Connection conn) throws SecPKIApiException {
    final ConfigProperties setting = context.getSettings();
    final String appId = setting.getAppId();
    final String appPassword = setting.getAppPassword();
    final String appPin = setting.getAppPin();

    PinAuthGetUserRequest request = new PinAuthGetUserRequest();
    request.setApplicationPINAuthentication(appId, appPassword, appPin);
    request.setUserIds(new Long[]{userId});
    SecSignIdRecordSet result = context.getSecPkiService().getUser((ReqGetUser) request);
    // Unlike findSecSignId, a failing status yields null instead of an exception; the result keeps
    // the requested ID and takes the org from the first record.
    if (result.getStatusCode() == 0) {
      UserId tmp = new UserId();
      tmp.setId(userId);
      tmp.setOrgId(result.getOrgId(0));

      return tmp;
    } else {
      return null;
    }
  }

  @Override
  public int getSessionType() {
    return 4;
  }

  @Override
  protected String getSessionNameForCookie() {
    return "secsign-portal-server-session-id";
  }

  @Override
  protected void reset() {
    super.reset();
    // Both structures are dropped after the base reset, so reads then see empty state and the next
    // write recreates them.
    if (this.attributes != null) {
      this.attributes.clear();
      this.attributes = null;
    }
    if (this.history != null) {
      this.history.clear();
      this.history = null;
    }
  }

  public void setHistoryEntry(int level, String url) {
    if (this.history == null) {
      this.history = new RemovableList<>();
    }

    // A level at or past the end appends, so level 5 on a two-entry list lands at index 2. Given
    // [a, b, c] and level 1, entries after index 1 are removed, leaving [a, b], and index 1
    // becomes the url. Negative levels change nothing.
    if (level >= this.history.size()) {
      this.history.add(url);
    } else if (level > -1) {
      if (level < this.history.size()) {
        this.history.removeRange(level + 1, this.history.size());
      }

      this.history.set(level, url);
    }
  }

  public void popHistory() {
    if (this.history != null && !this.history.isEmpty()) {
      this.history.remove(this.history.size()-1);
    }
  }

  public String historyToString() {
    if (this.history == null) {
      return "[]";
    }
    String tmp = "";
    for (int i = 0, end = this.history.size(); i < end; ++i) {
      String url = this.history.get(i);
      // escape for use in a script string literal
      url = StringUtils.replace(StringUtils.replace(String.valueOf(url), "\\", "\\\\"), "'", "\\'");
      tmp += "'" + url + "'";
      if (i < end - 1) {
        tmp += ", ";
      }
    }
    return "[" + tmp + "]";
  }

  public List<String> getHistory() {
    // Returns the session's own list, or null before any entry exists, so changes through it alter
    // the history.
    return this.history;
  }

  private final Object getAttributeValue(String name) {
    if (this.attributes == null) {
      return null;
    }
    return this.attributes.get(name);
  }

  public boolean getBooleanAttribute(String name) {
    Object value = getAttributeValue(name);
    if (value == null) {
      return false;
    }

    // Other values are parsed from their string form, so only text equal to true, ignoring case,
    // gives true; a missing attribute gives false.
    if (value instanceof Boolean) {
      return (boolean) value;
    }
    return Boolean.parseBoolean(String.valueOf(value));
  }

  public String getStringAttribute(String name) {
    Object value = getAttributeValue(name);
    if (value == null) {
      return null;
    }
    return String.valueOf(value);
  }

  public void setAttribute(String name, Object value) {
    if (this.attributes == null) {
      this.attributes = new HashMap<>();
    }
    // The map is already created at this point, so a call with a null name still leaves an empty
    // map.
    if (name == null) {
      return;
    }
    if (value != null) {
      this.attributes.put(name, value);
    } else {
      this.attributes.remove(name);
    }
  }

  // FIXME XSS - AUFPASSEN
  public String attributesToString() {
    if (this.attributes == null) {
      return "{}";
    }

    String tmp = "";

    List<String> keys = new ArrayList<>(this.attributes.keySet());
    for (int i = 0, end = keys.size(); i < end; ++i) {
      String key = keys.get(i);
      // Values get their single quotes backslash-escaped; entry order follows the HashMap's key
      // order, not insertion order.
      String value = StringUtils.replace(String.valueOf(this.attributes.get(key)), "'", "\\'");
      tmp += "'" + key + "' : '" + value + "'";
      if (i < end - 1) {
        tmp += ", ";
      }
    }

    return "{" + tmp + "}";
  }

  public void clearAttributes() {
    // Empties the map but keeps it, whereas reset drops it.
    if (this.attributes != null) {
      this.attributes.clear();
    }
  }

  public long getStoredTimestamp() {
    return this.storedTimestamp;
  }
  
  @Override
  protected void onLogin(Connection conn) {
    String secSignId = this.getLoginIdentifier();
    final RequestContext context = RequestContext.getInstance();
    final S3Config s3Config = (S3Config) context.getService();

    // create directories for the user
    Connection s3Conn = null;
    try {
      // A separate portaldb connection with autocommit off is used instead of the conn argument,
      // so the loads and ensureDirectories commit together.
      DbManager portalDbManager = context.getDatabase("portaldb");
      s3Conn = portalDbManager.getConnection();
      s3Conn.setAutoCommit(false);
      Log.debug("SecSign ID '" + secSignId
          + "' will be logged in. Check if portal system folders exist for user.");
      
      this.storedTimestamp = s3Config.loadTimestamp(secSignId, s3Conn);
      
      this.portalFolders = s3Config.loadPortalFolders(secSignId, s3Conn);
      
      // show dialog to ask for emailAddress and hasCompanyName
      long allStructureDirs = s3Config.countFolders(secSignId, s3Conn);
      // Two to four folders plus a missing email address or unset company-name flag request the
      // profile dialog; one or no folders request the intro dialog; more than four request
      // neither.
      if (allStructureDirs > 1 && allStructureDirs <= 4) {
        if (StringUtils.isEmpty(this.portalFolders.getEmailAddress())
            || ConfigValueChecker.isUnset(this.portalFolders.getHasCompanyName())) {
          this.setAttribute("showfillprofiledialog", Boolean.TRUE);
        }
      }
      if (allStructureDirs <= 1) {
        this.setAttribute("showportalintrodialog", Boolean.TRUE);
      }
      
      s3Config.ensureDirectories(secSignId, this.portalPath, s3Conn);
      s3Conn.commit();
    } catch (Exception ex) {
      Log.error("Cannot check and create default directories for secsignid '"
          + secSignId + "' : " + ex.getMessage());
      Log.error(ex);
      if (s3Conn != null) {
        Log.error("Rollback the SecSign ID database in during a SecSign ID request due to: "
            + ex.getMessage());
        try {
          DatabaseManager mgr = context.getDatabaseManager();
          mgr.rollback(s3Conn, ex);
        } catch (SQLException ex1) {
          Log.error(ex1);
          Log.error("Rollback the SecSign ID database in during a SecSign ID request failed due to: "
              + ex1.getMessage());
        }
      }
    } finally {
      // The connection returns to the portaldb pool on success and on failure alike.
      if (s3Conn != null) {
        // return SQL connection
        DbManager portalDbManager = context.getDatabase("portaldb");
        portalDbManager.returnConnection(s3Conn);
      }
    }
  }

  /**
   * ArrayList.removeRange is protected; this public override lets setHistoryEntry truncate the
   * history.
   */
  private class RemovableList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 7422110249758323869L;

    @Override
    public void removeRange(int fromIndex, int toIndex) {
      super.removeRange(fromIndex, toIndex);
    }
  }
}
