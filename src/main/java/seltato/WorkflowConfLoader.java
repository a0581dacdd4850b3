package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowConf;

/**
 * Data access for WorkflowConf rows, the workflow configuration of an org; an org without one
 * gets the default configuration, which stores nothing and so has the defaults of WorkflowConf.
 */
public class WorkflowConfLoader extends AbstractDao<WorkflowConf> {

  /** The wait for the external virus scan of uploads, in milliseconds, where an org sets none: none. */
  public static final Long DEFAULT_VIRUS_SCAN_DELAY = 0L;

  public WorkflowConfLoader(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected WorkflowConf create() {
    return new WorkflowConf();
  }

  /** The stored configuration of the org with its named settings (WorkflowSettings), or null. */
  public WorkflowConf loadByOrgId(Long orgId, Connection connection) throws SQLException, ServiceException {
    WorkflowConf pattern = new WorkflowConf();
    pattern.setOrgId(orgId);
    WorkflowConf conf = findFirst(pattern, connection);
    if (conf != null && conf.getOrgId() != null)
      conf.setPropertyMap(new WorkflowSettingsDao(requestContext, daoSettings).getSettingsMap(conf.getOrgId(), connection));
    return conf;
  }

  public WorkflowConf loadConf(Long orgId, Connection connection) throws SQLException, ServiceException {
    return loadByOrgId(orgId, connection);
  }

  public WorkflowConf loadForOrg(Long orgId, Connection connection) throws SQLException, ServiceException {
    return loadByOrgId(orgId, connection);
  }

  public WorkflowConf loadWorkflowConf(Long orgId, Connection connection) throws SQLException, ServiceException {
    WorkflowConf conf = loadByOrgId(orgId, connection);
    return conf != null ? conf : getDefaultConfig(orgId);
  }

  /** The configuration with the given id. */
  public WorkflowConf load(Long workflowConfId, Connection connection) throws SQLException, ServiceException {
    return findById(workflowConfId, connection);
  }

  /** The default configuration of the org. */
  public static WorkflowConf getDefaultConfig(Long orgId) {
    WorkflowConf conf = new WorkflowConf();
    conf.setOrgId(orgId);
    return conf;
  }

  public static WorkflowConf loadDefaultConf(Long orgId) {
    return getDefaultConfig(orgId);
  }
}
