/*
 * Disabled portfolio entry that also keeps its label privately, while passing it to the base as
 * the name.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class LabeledEntry extends PortfolioEntry {
    private String label;

    public LabeledEntry(WorkflPortfolio portfolio, int type, String label) {
        super(portfolio, type, label);
        enabled = false;
        this.label = label;
    }

}
