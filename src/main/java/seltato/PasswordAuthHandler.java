/*
 * Checks a password for the session's user, either for access to a workflow step or for a
 * signature approval, and records a success in the session. The portfolio and step come from an
 * external session, after its secret matches the "secret" parameter, or else from the Portfolio
 * and WorkflowStep parameters. Only POST and PUT are handled; GET and DELETE are refused. The
 * result is put under "pwdcorrect" in data.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class PasswordAuthHandler extends WorkflowSessionHandler {

	@Override
	protected void handleGet(RequestContext iContext, Connection iCon)
			throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	protected void handlePostOrPut(RequestContext iContext, Connection iCon)
			throws SQLException, ServiceException, RestException {
		if (!hasValidSession()) {
			throw createInvalidSessionException();
		}

		final String password = getParameter("authpassword", "password");

		Long pfId;
		Long stepId;

		// External sessions are bound to one portfolio and step, so the request's ids are ignored
		// for them. The secret must match exactly; a missing or different one gives a 400.
		if (session instanceof ExternSession) {
			// For external sessions -> test and get the portfolio from the session.

			final ExternSession externSession = (ExternSession) session;

			final String secret = getParameter("secret");
			if (secret == null) {
				throw new RestException(
						"The secret of the external signature portal session must be send as parameter 'secret'.",
						400);
			} else if (!externSession.getSecret().equals(secret)) {
				throw new RestException(
						"The secret of the external signature portal session is different than the secret from the request.",
						400);
			}

			pfId = externSession.getPortfolioId();
			stepId = externSession.getStepId();
		} else {
			pfId = getLongParam("Portfolio");
			stepId = getLongParam("WorkflowStep");
		}

		final WorkflPortfolio portfolio = loadPortfolio(pfId, iContext, iCon);
		// The step stays null for non-workflow portfolios or when no step id is given, and the
		// session calls below then receive that null.
		WorkflPfStep step = null;
		if (BooleanUtils.isTrue(portfolio.isWorkflow())) {
			if (stepId != null) {
				step = loadStep(stepId, iContext, iCon);
			}
		}

		// This stays false for non-workflow portfolios, where no purpose parameter is checked, so
		// a correct password there resets the approval state, not step access.
		boolean isPfAccess = false;

		if (BooleanUtils.isTrue(portfolio.isWorkflow())) {
			if (hasParameter("WorkflowStepAccess")) {
				session.requiresPasswordForStep(portfolio, step, iContext, iCon);
				isPfAccess = true;
			} else if (hasParameter("SignatureApproval")) {
				session.requiresPasswordApproval(portfolio, step, iContext, iCon);
			} else {
				throw new RestException("Unknown password auth purpose.");
			}
		}

		Long authServerId;
		// An empty or absent id means null. A non-numeric one makes Long.valueOf throw
		// NumberFormatException.
		String ldapServerId = getParameter("ldapserverid");
		if (StringUtils.isEmpty(ldapServerId))
			authServerId = null;
		else
			authServerId = Long.valueOf(ldapServerId);

		final AuthenticationService authService = new AuthenticationService(
				serviceContext);
		final boolean pwdCorrect = authService.checkPassword(session.getUserName(),
				password, getOrgId(), true, true, authServerId, false, iContext, iCon);

		// A wrong password changes no session state; only the false flag is reported.
		if (pwdCorrect) {
			if (isPfAccess)
				session.resetPasswordForStep(portfolio, step, iContext, iCon);
			else
				session.resetPasswordApproval(portfolio, step, iContext, iCon);
		}

		data.put("pwdcorrect", pwdCorrect);
	}

	@Override
	protected void handleDelete(RequestContext iContext, Connection iCon)
			throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_34;
	}

	@Override
	public StringBuilder getIndexPage() {
		return null;
	}

}
