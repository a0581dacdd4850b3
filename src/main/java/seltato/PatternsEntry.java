/*
 * Enabled portfolio entry of fixed type 42 with a null name, carrying a list of pattern parts.
 */
package seltato;

import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

public class PatternsEntry extends PortfolioEntry {
    private List<? extends PatternPart> patterns;

    public PatternsEntry(WorkflPortfolio portfolio, List<? extends PatternPart> patterns) {
        super(portfolio, 42, null);
        // Stored by reference, so getPatterns returns this same list.
        this.patterns = patterns;
    }

    public List<? extends PatternPart> getPatterns() {
        return patterns;
    }
}
