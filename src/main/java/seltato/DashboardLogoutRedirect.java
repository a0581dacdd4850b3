package seltato;

import java.sql.Connection;

/** After the logout from the dashboard, sends the browser to the dashboard login. */
public class DashboardLogoutRedirect extends ErrorRedirect {

    public DashboardLogoutRedirect(SecSignWebHandler request, Connection dbConn) {
        super(request, DashboardLoginPaths.getLoginPath(), null, dbConn);
    }
}
