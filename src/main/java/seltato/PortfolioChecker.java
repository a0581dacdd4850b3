package seltato;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Checks a portfolio that is created but not started against the org's workflow configuration,
 * and describes what stands in the way of its start, as notices for its creator.
 */
public class PortfolioChecker {

	private final WorkflowConf conf;

	public PortfolioChecker(WorkflowConf conf, AbstractServerSession session) {
		this.conf = conf;
	}

	/** The notices about the portfolio; none where nothing stands in the way. */
	public List<String> check(WorkflPortfolio portfolio) {
		List<String> notices = new ArrayList<>();
		if (!StringUtils.hasText(portfolio.getName())) {
			notices.add("The portfolio has no name.");
		}
		Integer min = portfolio.getMinNumOfDocs();
		Integer max = portfolio.getMaxNumOfDocs();
		if (min != null && max != null && min > 0 && max > 0 && min > max) {
			notices.add("The portfolio needs at least " + min + " documents but allows at most " + max + ".");
		}
		boolean sealAtEnd = Boolean.TRUE.equals(portfolio.getSealDocsAtEnd()) || Boolean.TRUE.equals(portfolio.getSealProtocolAtEnd());
		if (sealAtEnd && conf.getSealConfig() == null && conf.getRemoteSealConfig() == null) {
			notices.add("The portfolio shall be sealed at its end, but the workflow configuration names no seal.");
		}
		return notices;
	}
}
