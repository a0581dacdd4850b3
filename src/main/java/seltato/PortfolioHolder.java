/*
 * Base holder of one persistent portfolio reference; PortfolioEntry sets it in its constructor,
 * and static factory ofType passes null.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioHolder {
    private WorkflPortfolio portfolio;

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(WorkflPortfolio portfolio) {
        this.portfolio = portfolio;
    }
}
