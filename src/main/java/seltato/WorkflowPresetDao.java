package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.workflow.bo.WorkflowPreset;

/**
 * Data access for WorkflowPreset rows.
 */
public class WorkflowPresetDao extends AbstractDao<WorkflowPreset> {

  public WorkflowPresetDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected WorkflowPreset create() {
    return new WorkflowPreset();
  }

  /** The presets matching the pattern. */
  public List<WorkflowPreset> findPresets(WorkflowPreset pattern, Connection connection) throws SQLException {
    return findByExample(pattern, connection);
  }

  public void insertPreset(WorkflowPreset preset, Connection connection) throws DatabaseException, ServiceException, SQLException {
    insert(preset, connection);
  }

  /** Writes the set values of the preset to the presets matching the pattern and returns their number. */
  public long updatePresets(WorkflowPreset values, WorkflowPreset match, Connection connection) throws DatabaseException, ServiceException, SQLException {
    return update(values, match, connection);
  }

  public boolean deletePreset(Long presetId, Connection connection) throws ServiceException, SQLException {
    return deleteById(presetId, connection);
  }

  /** Whether a value set in the new preset differs from the stored one. */
  public static boolean hasChanged(WorkflowPreset newPreset, WorkflowPreset storedPreset) {
    for (String attribute : newPreset.defAttributes()) {
      Object value = newPreset.getAttribute(attribute);
      if (value != null && !Objects.equals(value, storedPreset.getAttribute(attribute))) {
        return true;
      }
    }
    return false;
  }

  /** The preset of that name in the org, or null. */
  public WorkflowPreset findByNameInOrg(String name, Long orgId, Connection connection) throws SQLException {
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setAttribute("presetName", name);
    pattern.setAttribute("orgId", orgId);
    return findFirst(pattern, connection);
  }
}
