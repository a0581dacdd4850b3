/*
 * Serves a status page for a workflow portfolio: prepareModel takes the portfolio id from the
 * Portfolio path parameter or the pid request value and the step id from WorkflowStep or sid,
 * requires the portfolio to exist, and exposes its direct signature flag and any step id;
 * renderPage always returns the single status template.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

public class SignatureStatusPage extends SignatureEditorBase {

	/**
	 * For portfolio 5, step 7 and token t the URL is
	 * /rest/signatureportal/v1/ui/SignatureStatus/Portfolio/5/WorkflowStep/7?s=t; a null step or
	 * token drops that part.
	 */
	public static String buildStatusUrl(final WorkflPortfolio pf, final Long stepId, final String tokenName) {
		StringBuilder str = new StringBuilder();
		str.append("/rest/signatureportal/v1/ui/").append("SignatureStatus");
		str.append("/Portfolio/").append(pf.getId());
		if (stepId != null) {
			str.append("/WorkflowStep/").append(stepId);
		}

		if (tokenName != null) {
			str.append("?").append("s=").append(tokenName);
		}

		return str.toString();
	}

	@Override
	protected void prepareModel(RequestContext rCtx, Connection conn) throws SQLException,ServiceException,RestException {
		super.prepareModel(rCtx, conn);
		Long portfolioId = getLongParam("Portfolio");
		if (portfolioId == null) {
			portfolioId = getRequestLong(new String[] { "pid" });
		}
		
		Long stepId = getLongParam("WorkflowStep");
		if (stepId == null) {
			stepId = getRequestLong(new String[] { "sid" });
		}
		
		if (portfolioId == null) {
			throw new RestException("Cannot check status of a workflow portfolio. No portfolio id given.", 400);
		}

		WorkflPortfolio pf = getPortfolio(portfolioId, rCtx, conn);
		if (pf == null) {
			throw new RestException("Cannot check status of a workflow portfolio. Portfolio with ID '" + portfolioId 
					+ "' not found.", 400);
		}

		data.put("directsignature", BooleanUtils.asBoolean(pf.getDirectSignature()));
		if (stepId != null) {
			data.put("workflowstepid", stepId);
		}
	}

	@Override
	public StringBuilder renderPage() {
		final StringBuilder htmlText = buildPage(new String[] { "signatureportal/signatureportal_signaturestatus.html" });

		return htmlText;
	}
}
