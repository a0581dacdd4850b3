/*
 * Preset for advanced signature workflows that mirrors the remote variant with its own serials and
 * action type: the preset is always enabled and becomes default only outside templates when that
 * action type is allowed.
 */
package seltato;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class AdvancedSignatureWorkflowPreset extends AbstractWorkflowPreset {

  public AdvancedSignatureWorkflowPreset() {
    super(
        "AdvancedSignatureWorkflowPreset",
        "89000002",
        "",
        "82000001");
  }

  @Override
  public void applySettings(WorkflowConf workflowConf,
      WorkflowPreset workflowPreset,
      boolean isTemplate) {
    Long advancedSignatureId = WorkflActionType.Action.ADVANCED_SIGNATURE.getId();

    workflowPreset.setActionTypeId(advancedSignatureId);
    workflowPreset.setEnabled(true);
    // setDefault is never called with false here, so a default flag already set on the preset
    // stays as it was.
    if (!isTemplate && workflowConf.isActionTypeAllowed(advancedSignatureId.intValue())) {
      workflowPreset.setDefault(true);
    }
  }
}
