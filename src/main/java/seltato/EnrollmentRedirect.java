package seltato;

import java.sql.Connection;

/**
 * Sends the browser to the dashboard login, keeping the address it asked for as the redirect
 * parameter; shown where a login is needed and after a login was linked to a SecSign ID.
 */
public class EnrollmentRedirect extends ErrorRedirect {

    public EnrollmentRedirect(SecSignWebHandler request, Connection dbConn) {
        super(request, DashboardLoginPaths.getLoginPath()
            + (request.getRedirectUrl() != null ? "?redirect=" + StringUtils.urlEncode(request.getRedirectUrl()) : ""), null, dbConn);
    }

    public TemplatePage getPage() {
        return this;
    }
}
