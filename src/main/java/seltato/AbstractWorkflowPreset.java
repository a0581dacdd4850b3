/*
 * Abstract base for workflow presets that passes its name and serials to DefaultWorkflowPreset and
 * reports the same two signature-portal data process names for every subclass, one for using a
 * workflow template and one for starting a workflow.
 */
package seltato;

import java.util.List;

public abstract class AbstractWorkflowPreset extends DefaultWorkflowPreset {

    protected AbstractWorkflowPreset(final String name,
        final String secsignSerial,
        final String receiverSerial,
        final String actionSerial) {
        super(name, secsignSerial, receiverSerial, actionSerial);
    }

    @Override
    public List<String> getDataProcessNames() {
        final String[] dataProcessNames = {
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"
        };
        // A fresh array is built on each call, so no array state is shared between calls or
        // subclasses.
        return CollectionHelpers.asUnmodifiableList(dataProcessNames);
    }
}
