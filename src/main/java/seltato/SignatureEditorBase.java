package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Base of the signature editor pages: the portfolio and the step the page works on. An external
 * signer names them by the extern secret of the URL (".../<step>/ExternSecret/<hash>" or
 * ".../<hash>"), which opens an external signer session (type 6) when the request has none; an
 * internal user names them by the path segments "Portfolio" and "WorkflowStep".
 */
public abstract class SignatureEditorBase extends SignatureTemplateBase {

	protected WorkflPortfolio signaturePortfolio;
	protected WorkflPfStep workflowStep;

	protected SignatureEditorBase() {
	}

	/** The extern secret of the URL: the segment after ExternSecret, else a numeric first segment. */
	protected String getExternSecret() {
		for (int i = 0; i < getPathParamCount() - 1; i++) {
			if ("ExternSecret".equals(getPathParam(i))) return getPathParam(i + 1);
		}
		String first = getPathParam(0);
		return first != null && StringUtils.isNumeric(first) ? first : null;
	}

	@Override
	protected void prepareModel(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		String secret = getExternSecret();
		if (secret != null && !(session instanceof ExternHashHolder && secret.equals(((ExternHashHolder) session).getSecret()))) {
			session = serviceContext.createSession(null, secret, 6, true);
		}
		if (session instanceof ExternHashHolder) {
			ExternHashHolder holder = (ExternHashHolder) session;
			signaturePortfolio = getPortfolio(holder.getPortfolioId(), requestContext, connection);
			workflowStep = getPortfolioStep(holder.getPortfolioStepId(), requestContext, connection);
		} else {
			Long portfolioId = getPathValueAsLong("Portfolio");
			Long stepId = getPathValueAsLong("WorkflowStep");
			if (portfolioId != null) signaturePortfolio = getPortfolio(portfolioId, requestContext, connection);
			if (stepId != null) workflowStep = getPortfolioStep(stepId, requestContext, connection);
		}
	}

	/** Whether the request named a portfolio that the session may work on. */
	protected boolean hasPortfolioAccess() {
		return signaturePortfolio != null;
	}

	protected RestException createAccessException() {
		return new RestException("The session has no access to a portfolio of the request.", 403);
	}

	/** The path segment after the named one. */
	private Long getPathValueAsLong(String name) {
		for (int i = 0; i < getPathParamCount() - 1; i++) {
			if (name.equals(getPathParam(i))) return getPathParamAsLong(i + 1);
		}
		return null;
	}

	/** True when the URL names data after the resource name. */
	protected boolean isDataProcessRightsChecked() {
		return getPathParamCount() > 0;
	}

	/** The first of the named request parameters that is set, as a number. */
	protected Long getRequestLong(String[] names) {
		return getLong(names);
	}

	/** True when the path names all these segments. */
	protected boolean hasParams(String[] names) {
		for (String name : names) {
			if (!hasRequestParams(name)) return false;
		}
		return true;
	}

	protected String getParamValue(int index) {
		return getPathParam(index);
	}

	/** The URL of this page: /rest/&lt;area&gt;/&lt;version&gt;/ui/&lt;name&gt;. */
	protected String getBaseUrlPath() {
		String path = serviceContext.getTarget().getPath();
		String name = "/" + getClassName();
		int end = path.indexOf(name + "/");
		return end < 0 ? path : path.substring(0, end + name.length());
	}

	protected WorkflowConf getWorkflowConfig(Long orgId, RequestContext requestContext, Connection connection) throws ServiceException, SQLException {
		return getWorkflowConf(orgId, requestContext, connection);
	}

	protected StringBuilder translateBuilder(StringBuilder page) {
		return translate(page);
	}

	/** The page: the response data fill the placeholders of {@link #templateHtml()}. */
	@Override
	public StringBuilder getPageContent() {
		return renderPage();
	}

	public StringBuilder renderPage() {
		StringBuilder page = templateHtml();
		StringUtils.replaceMarkers(page, DashboardLoginPaths.toPlaceholderMap(data));
		return translateBuilder(page);
	}

	/** The template files of the page; pages that render otherwise need none. */
	public StringBuilder templateHtml() {
		return renderErrorPage();
	}

	public StringBuilder renderErrorPage() {
		return buildPage(new String[] { "signatureportal/signatureportal_signature_external_error.html" });
	}

	/** True for pages that external signers reach without a login. */
	public boolean isExternal() {
		return false;
	}

	protected static boolean getBooleanFromMap(String key, Map<String, Object> map) {
		return map != null && Boolean.TRUE.equals(BooleanUtils.asBoolean(map.get(key)));
	}

	/** The action types with their state ("enabled", "available"), by type code. */
	@SuppressWarnings("unchecked")
	protected Map<Integer, Map<String, Object>> getActionStateList(RequestContext requestContext, Connection connection) throws SQLException {
		Map<Integer, Map<String, Object>> states = new LinkedHashMap<>();
		for (Map.Entry<Integer, Object> type : getActionTypes(requestContext, connection).entrySet()) {
			states.put(type.getKey(), (Map<String, Object>) type.getValue());
		}
		return states;
	}
}
