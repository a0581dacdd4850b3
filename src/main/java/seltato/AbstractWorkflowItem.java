/*
 * Abstract base that forwards a name and three serial strings unchanged to DefaultWorkflowPreset
 * and adds no behaviour of its own.
 */
package seltato;

public abstract class AbstractWorkflowItem extends DefaultWorkflowPreset {

    protected AbstractWorkflowItem(final String name,
        final String secsignSerial,
        final String receiverSerial,
        final String actionSerial) {
        super(name, secsignSerial, receiverSerial, actionSerial);
    }
}
