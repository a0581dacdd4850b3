package seltato;

import java.sql.Connection;

/**
 * Handler of the requests of the signature portal's connections: its pages are the portal's login
 * and internal pages, its session is the portal session, its service the portal's SecPkiService.
 */
public class PortalHandler extends SecSignWebHandler {

	public PortalHandler(HttpRequestContext request, WebServerConnection connection) {
		super(request, connection);
	}

	/** The handler that reads a request of the portal connection and loads its session. */
	protected PortalHandler(WebServerConnection connection) {
		super(connection);
	}

	@Override
	protected TemplatePage createLoginResponse(Connection conn) {
		return new PortalLoginPage(this, conn);
	}

	@Override
	protected TemplatePage createAuthenticatedResponse(Connection conn) {
		return new PortalInternalPage(this, conn);
	}

	@Override
	protected SecPkiService getAuthService() {
		return RequestContext.getInstance().getService();
	}

	@Override
	protected String getSecSignIdParameterName() {
		return "secsign-portal-server-session-id";
	}

	@Override
	protected boolean checkSecSignIdExists(String secSignId, Connection conn) {
		try {
			return getAuthService().findSecSignId(secSignId, getEffectiveOrgId(), false, conn) != null;
		} catch (Exception e) {
			Log.error(e, "Cannot check if SecSign ID '" + secSignId + "' exists.");
			return false;
		}
	}
}
