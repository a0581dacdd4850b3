/*
 * Portfolio entry with caller-chosen type and name that starts disabled instead of enabled.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class DisabledEntry extends PortfolioEntry {
    public DisabledEntry(WorkflPortfolio portfolio, int type, String name) {
        super(portfolio, type, name);
        enabled = false;
    }
}
