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
}
