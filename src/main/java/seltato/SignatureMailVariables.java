package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The recipient of a mail about an edited portfolio (user name and address) and the placeholders
 * of that mail: those of the portfolio and step, and those of the signer.
 */
public abstract class SignatureMailVariables {

	private String userName;
	private String emailAddress;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/** Whether the recipient is an external signer, known by an e-mail address only. */
	public boolean isExternal() {
		return false;
	}

	/** Whether the recipient is a user of the org. */
	public boolean isInternal() {
		return !isExternal();
	}

	public Map<String, String> buildPlaceholders(WorkflowMailer mailer, RequestContext serviceContext, Connection connection,
			WorkflPortfolio portfolio, Long stepId, int languageId, IdProfile profile, WflPfStepSigner signer)
			throws ServiceException, SQLException {
		Map<String, String> fields = mailer.buildPlaceholders(portfolio, stepId, languageId, false, serviceContext, connection);
		WorkflowMailer.fillSignerPlaceholders(userName, profile, signer, portfolio, fields, serviceContext, connection);
		return fields;
	}

	public Set<String> buildRemovePlaceholders(WorkflowMailer mailer, RequestContext serviceContext, Connection connection,
			WorkflPortfolio portfolio, Long stepId, int languageId, IdProfile profile, Map<String, String> fields)
			throws ServiceException, SQLException {
		Set<String> remove = new HashSet<>();
		mailer.fillRemovePlaceholders(userName, portfolio, stepId, fields, remove, serviceContext, connection);
		return remove;
	}
}
