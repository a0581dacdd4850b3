package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the server configuration resource: a GET collects the requested sections (the section
 * names given as request parameters), a POST or PUT updates one of them. The server-wide settings
 * are rows of the table ServerSetting (settingKey, value, enabled).
 */
public abstract class ServerConfigBase extends RestRequestHandler2 {

  /** The response of the request. */
  protected Map<String, Object> result = new HashMap<>();

  /** The settings of the server by key, each with its "value" and its "enabled" flag (1 or 0). */
  protected Map<String, Map<String, Object>> settingsByKey = new HashMap<>();

  /** Checks the rights of the session's user and keeps data in the session. */
  protected final AuthChecker authChecker = new AuthChecker();

  /** The messages the response carries to the user. */
  protected final Messages messages = new Messages();

  protected ServerConfigBase(SecSignWebHandler context) {
    super(context);
  }

  /** Collects the requested sections into result. */
  protected abstract void collectData(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException;

  /** Applies the update that the request names and puts its answer into result. */
  protected abstract void updateData(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException;

  /** The names of the sections a request may ask for. */
  protected abstract String[] getSectionNames();

  /** The page that shows result. */
  public abstract StringBuilder getTemplate();

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    return Set.of(1, 3, 4);
  }

  @Override
  protected void handleGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
    loadSettings(connection);
    collectData(requestContext, connection);
    data = result;
  }

  @Override
  protected void handlePostOrPut(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
    loadSettings(connection);
    updateData(requestContext, connection);
    data = result == null ? new HashMap<>() : result;
    if (!messages.texts.isEmpty()) {
      data.put("messages", messages.texts);
    }
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException {
    throw methodNotAllowedException();
  }

  @Override
  public StringBuilder getIndexPage() {
    return getTemplate();
  }

  @Override
  protected String[] getInfoParamNames() {
    return getSectionNames();
  }

  protected boolean isSectionRequested(String section) {
    return isInformationParam(section);
  }

  /** Whether the section is the only one requested. */
  protected boolean isOnlySection(String section) {
    return isSoleInformationParam(section);
  }

  protected boolean isDisabled() {
    return !enabled;
  }

  protected Long getOrganizationId() {
    return getEffectiveOrgId();
  }

  protected DaoSettings getServiceFactory() {
    return getDaoSettings();
  }

  /** Data that every page of the server configuration shows. */
  protected Map<String, Object> loadCommonData(RequestContext requestContext, Connection con) throws SQLException {
    Map<String, Object> common = new HashMap<>();
    common.put("serverversion", ServerVersion.getVersion());
    common.put("onfirstorg", requestContext.isFirstOrg(getOrganizationId(), con));
    return common;
  }

  /**
   * Stores the settings: each key with its value, enabled unless the map holds "enabled_" + key
   * with 0. Returns the stored settings by key.
   */
  protected Map<String, Object> saveMailConfig(Map<String, Object> newConfig, RequestContext requestContext, Connection con) throws RestException {
    Map<String, Object> saved = new HashMap<>();
    try {
      for (Map.Entry<String, Object> entry : newConfig.entrySet()) {
        String key = entry.getKey();
        if (key.startsWith("enabled_")) {
          continue;
        }
        int enabledFlag = Integer.valueOf(0).equals(newConfig.get("enabled_" + key)) ? 0 : 1;
        String value = entry.getValue() == null ? null : String.valueOf(entry.getValue());
        execute("DELETE FROM ServerSetting WHERE settingKey = ?", con, key);
        execute("INSERT INTO ServerSetting (settingKey, value, enabled) VALUES (?, ?, ?)", con, key, value, enabledFlag);
        saved.put(key, entry.getValue());
      }
    } catch (SQLException ex) {
      throw restException("Cannot save the mail configuration", ex);
    }
    return saved;
  }

  /** Boolean true, a non-zero number, or the text "true", "1" or "yes" in any letter case. */
  protected static boolean toBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      return ((Number) value).intValue() != 0;
    }
    String text = value == null ? "" : value.toString().trim();
    return text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes");
  }

  protected StringBuilder loadTemplate(String name) {
    return loadPattern(name);
  }

  protected StringBuilder renderList(List<Map<String, Object>> list, String patternId, boolean withListWrapper) {
    return buildOverviewList(list, patternId, withListWrapper);
  }

  protected StringBuilder renderMap(Map<String, Object> map, String patternId, boolean withListWrapper) {
    return buildOverviewList(map, patternId, withListWrapper);
  }

  protected static String toJsonString(Object value) {
    return JsonUtil.toJson(value);
  }

  protected String message(String textId) {
    return translate(textId);
  }

  /** Makes the sessions of the users reload their rights; null changes nothing. */
  protected void clearPermissionCache(Long[] userIds) throws RestException {
    reloadSessionPermissions(userIds);
  }

  protected static RestException restException(String message, Exception cause) {
    return new RestException(message + ": " + cause.getMessage(), 500, cause);
  }

  protected RestException accessDenied() {
    return new RestException("The server configuration '" + getRestUrl() + "' is disabled.", 403);
  }

  protected RestException createUnknownSectionException() {
    return new RestException("Unknown section to update in REST url '" + getRestUrl() + "'.", 400);
  }

  private void loadSettings(Connection con) throws SQLException {
    try (PreparedStatement stmt = con.prepareStatement("SELECT settingKey, value, enabled FROM ServerSetting");
        ResultSet rs = stmt.executeQuery()) {
      while (rs.next()) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("value", rs.getString(2));
        fields.put("enabled", rs.getInt(3));
        settingsByKey.put(rs.getString(1), fields);
      }
    }
  }

  private static void execute(String sql, Connection con, Object... params) throws SQLException {
    try (PreparedStatement stmt = con.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        stmt.setObject(i + 1, params[i]);
      }
      stmt.executeUpdate();
    }
  }

  /** The rights of the session's user, and the data kept in the session. */
  protected class AuthChecker {

    public boolean isAllowed(String dataProcess, RequestContext requestContext, Connection con) {
      return session != null && session.hasPermission(dataProcess, requestContext, con);
    }

    public String getUserName() {
      return session == null ? null : session.getLoginIdentifier();
    }

    public boolean hasCache(String key) {
      return session != null && session.hasAttribute(key);
    }

    public Object getCache(String key) {
      return session == null ? null : session.getAttribute(key);
    }

    public void putCache(String key, Object value) {
      if (session != null) {
        session.putAttribute(key, value);
      }
    }
  }

  /** Texts the response shows the user. */
  protected static class Messages {
    private final List<String> texts = new ArrayList<>();

    public void addMessage(String text) {
      texts.add(text);
    }
  }
}
