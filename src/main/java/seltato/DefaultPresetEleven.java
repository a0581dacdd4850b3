package seltato;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * A default preset of the list in DefaultWorkflowPreset whose settings no caller shows: it stands
 * under its class name and stays disabled.
 */
public class DefaultPresetEleven extends AbstractWorkflowItem {

  public DefaultPresetEleven() {
    super("DefaultPresetEleven", "DefaultPresetEleven", "", "");
  }

  @Override
  public void applySettings(WorkflowConf workflowConf, WorkflowPreset workflowPreset, boolean isTemplate) {
    workflowPreset.setEnabled(false);
  }
}
