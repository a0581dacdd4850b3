package seltato;

import welroren.workflow.bo.WorkflowContext;

/**
 * Data access for WorkflowContext rows.
 */
public class WorkflowContextDao extends AbstractDao<WorkflowContext> {

  public WorkflowContextDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected WorkflowContext create() {
    return new WorkflowContext();
  }

  /** The context of that name in the org, or null. */
  public WorkflowContext findByNameInOrg(String name, Long orgId, java.sql.Connection connection) throws java.sql.SQLException {
    WorkflowContext pattern = new WorkflowContext();
    pattern.setAttribute("contextName", name);
    pattern.setAttribute("orgId", orgId);
    return findFirst(pattern, connection);
  }
}
