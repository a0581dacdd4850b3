package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import welroren.workflow.bo.WflPresetGrps;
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

  /**
   * The presets of the org that the user may use: direct-signature presets or workflow presets
   * (direct), only the enabled ones when onlyEnabled is set, each linked to a user group of the
   * user, in the order of their menu index. The session is the one asking.
   */
  public List<WorkflowPreset> findPresets(Long userId, boolean direct, boolean onlyEnabled, Long orgId, SessionHolder session,
      Connection connection) throws SQLException, ServiceException, DatabaseException {
    List<WorkflowPreset> presets = new ArrayList<>();
    if (userId == null) {
      return presets;
    }
    PresetGroupLinker linkDao = new PresetGroupLinker(requestContext, daoSettings);
    UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoSettings);
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setOrgId(orgId);
    for (WorkflowPreset preset : findByExample(pattern, connection)) {
      if (direct != Boolean.TRUE.equals(preset.getDirectSignature()) || onlyEnabled && Boolean.FALSE.equals(preset.getEnabled())) {
        continue;
      }
      WflPresetGrps linkPattern = new WflPresetGrps();
      linkPattern.setPresetId(preset.getId());
      for (WflPresetGrps link : linkDao.findByExample(linkPattern, connection)) {
        if (userGroupDao.isMember(userId, link.getUserGroupId(), connection)) {
          presets.add(preset);
          break;
        }
      }
    }
    presets.sort(Comparator.comparing(WorkflowPreset::getMenuItemIndex, Comparator.nullsLast(Comparator.naturalOrder())));
    return presets;
  }

  /** The text of the preset in the language: its text tags replaced by their texts. */
  public static String translate(WorkflowPreset preset, String text, String language) {
    return text == null ? null : LocalizedMessages.replaceTags(text, language, null).toString();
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

  /** The preset with that ID in the org, or null. */
  public WorkflowPreset findPreset(Long presetId, Long orgId, Connection connection) throws SQLException {
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setId(presetId);
    pattern.setOrgId(orgId);
    return findFirst(pattern, connection);
  }

  /** The preset of that name in the org, or null. */
  public WorkflowPreset findByNameInOrg(String name, Long orgId, Connection connection) throws SQLException {
    WorkflowPreset pattern = new WorkflowPreset();
    pattern.setAttribute("presetName", name);
    pattern.setAttribute("orgId", orgId);
    return findFirst(pattern, connection);
  }
}
