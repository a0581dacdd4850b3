package seltato;

import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioWorkflowService {

	/** The address of the portfolio's page in the signature editor at the origin (for the step, with the secret where given). */
	public static String portfolioUrl(String origin, WorkflPortfolio portfolio, Long stepId, String secret) {
		return origin + SignatureEditorPage.portfolioEditorUrl(portfolio, stepId, secret);
	}
}
