/*
 * Portfolio entry fixed to type 4, left enabled by the base constructor.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class DefaultEntry extends PortfolioEntry {
    public DefaultEntry(WorkflPortfolio portfolio, String name) {
        super(portfolio, 4, name);
    }

}
