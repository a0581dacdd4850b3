/*
 * Preset for advanced remote signature workflows: it sets the preset's action type to the advanced
 * remote signature id and enables it, marking it default only for non-template use when the
 * configuration allows that action type.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class AdvancedRemoteSignatureWorkflowPreset extends AbstractWorkflowPreset {

  public AdvancedRemoteSignatureWorkflowPreset() {
    super(
        "AdvancedRemoteSignatureWorkflowPreset",
        "89000005",
        "",
        "82000005");
  }

  @Override
  public void applySettings(WorkflowConf workflowConf,
      WorkflowPreset workflowPreset, boolean isTemplate) {
    Long advancedRemoteSignatureId = WorkflActionType.Action.ADVANCED_REMOTE_SIGNATURE.getId();

    workflowPreset.setActionTypeId(advancedRemoteSignatureId);
    workflowPreset.setEnabled(true);
    // Templates are never marked default, and the Long id is narrowed to int for the allowance
    // check.
    if (!isTemplate && workflowConf.isActionTypeAllowed(advancedRemoteSignatureId.intValue())) {
      workflowPreset.setDefault(true);
    }
  }
}
