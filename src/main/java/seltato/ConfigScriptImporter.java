package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Applies configuration scripts to an org, one command a line, words separated by blanks:
 * <ul>
 * <li><code>group &lt;name&gt;</code> creates the user group unless it exists;</li>
 * <li><code>grant &lt;data process&gt; &lt;group&gt;</code> allows the group the data process and
 * its children;</li>
 * <li><code>revoke &lt;data process&gt; &lt;group&gt;</code> takes that right away again.</li>
 * </ul>
 * A line that fails is marked with its error and the next line is applied.
 */
public class ConfigScriptImporter {

  private final DaoSettings daoSettings;

  public ConfigScriptImporter(DaoSettings daoSettings) {
    this.daoSettings = daoSettings;
  }

  public void importScripts(List<ConfigScriptLine> lines, Long orgId, Connection connection) {
    for (ConfigScriptLine line : lines) {
      try {
        apply(line, orgId, connection);
        line.setResult(true, "OK");
      } catch (Exception e) {
        Log.warn("Config script line '" + line.getCommand() + "' failed: " + e.getMessage());
        line.setResult(false, e.getMessage());
      }
    }
  }

  private void apply(ConfigScriptLine line, Long orgId, Connection connection) throws Exception {
    String[] words = line.getCommand().trim().split("\\s+");
    String command = words[0].toLowerCase();
    UserGroupDao groups = new UserGroupDao(RequestContext.current(), daoSettings);
    if (command.equals("group") && words.length == 2) {
      if (groups.findByName(words[1], orgId, connection) == null) {
        groups.createGroup(words[1], orgId, connection);
      }
      return;
    }
    if (!(command.equals("grant") || command.equals("revoke")) || words.length != 3) {
      throw new ServiceException("Unknown command or wrong number of words.");
    }
    Long groupId = groups.getIdByName(words[2], orgId, connection);
    if (groupId == null) {
      throw new ServiceException("User group '" + words[2] + "' not found.");
    }
    Long processId = queryId("SELECT DataProcessId FROM DataProcess WHERE processName = ?", connection, words[1]);
    if (processId == null) {
      throw new ServiceException("Data process '" + words[1] + "' not found.");
    }
    update("DELETE FROM ProcessAccess WHERE userGroupId = ? AND dataProcessId = ?", connection, groupId, processId);
    if (command.equals("grant")) {
      update("INSERT INTO ProcessAccess (userGroupId, dataProcessId, includeChildren) VALUES (?, ?, TRUE)", connection, groupId, processId);
    }
    line.setUserGroup(words[2]);
  }

  private static Long queryId(String sql, Connection connection, Object param) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      stmt.setObject(1, param);
      try (ResultSet rs = stmt.executeQuery()) {
        return rs.next() ? rs.getLong(1) : null;
      }
    }
  }

  private static void update(String sql, Connection connection, Object... params) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        stmt.setObject(i + 1, params[i]);
      }
      stmt.executeUpdate();
    }
  }
}
