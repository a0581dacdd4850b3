package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.DataProcess;

/**
 * Data access for DataProcess rows, the named permissions, and for the processes a user group is
 * granted (ProcessAccess rows: userGroupId, dataProcessId).
 */
public class DataProcessLoader extends AbstractDao<DataProcess> {

  public DataProcessLoader(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected DataProcess create() {
    return new DataProcess();
  }

  /** The process with the name, from the cache or else from the database into the cache; null if none. */
  public DataProcess loadDataProcess(String processName, Map<String, Entity> cache, Connection connection) throws SQLException, ServiceException {
    DataProcess process = cache == null ? null : (DataProcess) cache.get(processName);
    if (process == null) {
      DataProcess pattern = new DataProcess();
      pattern.setProcessName(processName);
      process = findFirst(pattern, connection);
      if (process != null && cache != null) {
        cache.put(processName, process);
      }
    }
    return process;
  }

  public DataProcess load(String processName, Map<String, Entity> cache, Connection connection) throws SQLException, ServiceException {
    return loadDataProcess(processName, cache, connection);
  }

  /** The processes granted to the user group, by name. */
  public List<DataProcess> loadByUserGroup(Long userGroupId, Connection connection) throws SQLException, ServiceException {
    List<Long> ids = new ArrayList<>();
    try (PreparedStatement stmt = connection.prepareStatement("SELECT dataProcessId FROM ProcessAccess WHERE userGroupId = ?")) {
      stmt.setObject(1, userGroupId);
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          ids.add(rs.getLong(1));
        }
      }
    }
    DataProcess pattern = new DataProcess();
    pattern.setOrderBy("processName");
    try {
      pattern.addCondition(pattern.getPrimaryKeyAttributes(), Entity.IN, ids);
    } catch (DatabaseException e) {
      throw new ServiceException(e.getMessage(), e);
    }
    return findByExample(pattern, connection);
  }

  /** All processes as a tree below a root without a key; its children are the processes without a parent. */
  public DataProcess getDefaultProcess(Connection connection) throws SQLException {
    DataProcess root = new DataProcess();
    List<DataProcess> all = findAll(connection);
    Map<Long, DataProcess> byId = new HashMap<>();
    for (DataProcess process : all) {
      byId.put(process.getId(), process);
    }
    for (DataProcess process : all) {
      DataProcess parent = process.getParentId() == null ? null : byId.get(process.getParentId());
      (parent == null || parent == process ? root : parent).getChildren().add(process);
    }
    return root;
  }

  /** The process with the key in the tree below the root, or null. */
  public DataProcess loadProcess(DataProcess root, Long id) {
    for (DataProcess process : collectProcesses(root)) {
      if (id != null && id.equals(process.getId())) {
        return process;
      }
    }
    return null;
  }

  /** The process and all processes below it. */
  public static List<DataProcess> collectProcesses(DataProcess process) {
    List<DataProcess> processes = new ArrayList<>();
    processes.add(process);
    for (int i = 0; i < processes.size(); i++) {
      for (DataProcess child : processes.get(i).getChildren()) {
        if (!processes.contains(child)) {
          processes.add(child);
        }
      }
    }
    return processes;
  }
}
