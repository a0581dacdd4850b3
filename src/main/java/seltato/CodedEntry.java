/*
 * Portfolio entry fixed to type 33, left enabled by the base constructor.
 */
package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class CodedEntry extends PortfolioEntry {
    public CodedEntry(WorkflPortfolio portfolio, String name) {
        super(portfolio, 33, name);
    }
}
