/*
 * Enabled portfolio entry whose type and name both come from the caller.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class TypedEntry extends PortfolioEntry {
    public TypedEntry(WorkflPortfolio portfolio, int type, String name) {
        super(portfolio, type, name);
    }
}
