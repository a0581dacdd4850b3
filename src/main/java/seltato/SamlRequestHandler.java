package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**************************************************

	Diese Klasse behandelt SAML-Anfragen
	für den Dashboard Authentifizierungsdienst.

*************************************************/

public class SamlRequestHandler extends SecSignWebHandler {

	public SamlRequestHandler(HttpRequestContext httpRequestContext, WebServerConnection connection) {
		super(httpRequestContext, connection);
	}

	/**
	 * Die Funktion, die den Request auf SAML-Seite behandelt
	 * @throws IOException bei HTTP IO Fehlern
	 */
	@Override
	protected void handleRequest() throws IOException {
		this.logRequestStart();
		this.handleSamlRequest();
		// A refused or failed SAML request has written no answer: answer it rather than leave the client waiting
		if ( !isResponseSent() )
			sendError(400, "The SAML request could not be processed.", null, true);
		this.logRequestEnd();
	}

	/**
	 * Diese Funktion behandelt eine SAML-Anfrage innerhalb einer Datenbanktransaktion.
	 */
	private final void handleSamlRequest() {

		// Die Lizenzdaten des Servers überprüfen
		if (!RequestContext.getInstance().getLicense().isSamlIdpEnabled()) {
			// log the failure message
			Log.error("The ability to provide a SAML IdP is not enabled in the license file.");
			// no more work to do
			return;
		}

		// Request Kontext
		final RequestContext restRequestContext = RequestContext.getInstance();

		// db connection
		Connection con = null;
	
		// The license check runs before any connection is taken, so an unlicensed request returns
		// with no transaction opened; handleRequest then answers it.
		try {

			// connect to the database
			con = restRequestContext.getDatabase("secpkidb").getConnection();
			// Auto-commit is off so the work and the commit below form one transaction that the
			// catch block can roll back.
			con.setAutoCommit(false);

			// do the local work
			doSamlWork(con);

			// we are done
			con.commit();
		}
		catch (Exception exc) {

			// write stack trace information to the log
			Log.error(exc);
			
			// write rollback message to the log
			Log.error("Rollback SecPKI's data base during a SAML request due to: " + exc.getMessage());
			
			// try the rollback
			try {
				// con may still be null here if getConnection itself failed.
				restRequestContext.getTransactionManager().rollback(con, exc);
			}
			catch (SQLException exc1) {

				// log the details for the rollback failure
				Log.error(exc1);
				
				// write rollback message
				Log.error("Rollback SecPKI's data base during a SAML request failed due to: " + exc1.getMessage());
			}
			
			// end the session
			AbstractServerSession session = this.getSession();
			// On any failure the current session, if there is one, is ended in addition to the
			// rollback.
			if (session != null) {
				session.endSession();
			}
			
			// log the error message
			Log.error("SAML request failed: " + exc.getMessage());
		}
		finally {
	
			// release the connection
			restRequestContext.getDatabase("secpkidb").releaseConnection(con);
		}
	}
	
	/**
	 * Verarbeitung der SAML-Anfrage mit der Datenbankverbindung; der Rumpf ist leer.
	 * @param con Datenbankverbindung
	 */
	private final void doSamlWork(Connection con) throws RestException {
	}
	
	/**
	 * Erstellt die Login-Seite
	 */
	@Override
	protected TemplatePage createLoginResponse(Connection con) {
		return DashboardLoginPaths.createLoginHandler(this, con);
	}

	/**
	 * Erstellt die Dashboard-Seite
	 */
	@Override
	protected TemplatePage createAuthenticatedResponse(Connection con) {
		return new AdminDashboardPage(this, con);
	}

	/**
	 * Der SecPKI-Dienst
	 */
	@Override
	protected SecPkiService getAuthService() {
		return RequestContext.getInstance().getSecPkiService();
	}

	/**
	 * Der Parametername der Sitzungs-ID
	 */
	@Override
	protected String getSecSignIdParameterName() {
		return "secsign-server-session-id";
	}

	/**
	 * Überprüft, ob die Benutzer-ID existiert
	 */
	@Override
	protected boolean checkSecSignIdExists (String userID, Connection con) {

		// get the SecPKI service
		SecPkiService secpkiService = getAuthService();

		// ask the service if the identity exists
		Object identity;
		// Any lookup error counts as "identity does not exist" and is not propagated to the
		// caller.
		try {
			identity = secpkiService.findSecSignId(userID, getEffectiveOrgId(), false, con);
		} catch (Exception ex) {
			Log.error("Cannot check if ExampleID \'" + userID + "\' exists in SecPKI.");
			Log.error(ex);
			return false;
		}

		// prepare the return value
		return (identity == null ? false : true);
	}
}
