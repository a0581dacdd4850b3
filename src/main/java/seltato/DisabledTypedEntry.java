/*
 * Disabled portfolio entry of caller-given type; enabled is cleared after super sets it true.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class DisabledTypedEntry extends PortfolioEntry {
    public DisabledTypedEntry(WorkflPortfolio portfolio, int type, String validName) {
        super(portfolio, type, validName);
        enabled = false;
    }
}
