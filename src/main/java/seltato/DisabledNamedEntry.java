/*
 * Portfolio entry fixed to type 19 that starts disabled; only the name varies.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class DisabledNamedEntry extends PortfolioEntry {
    public DisabledNamedEntry(WorkflPortfolio portfolio, String name) {
        super(portfolio, 19, name);
        enabled = false;
    }
}
