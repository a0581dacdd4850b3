package seltato;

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
}
