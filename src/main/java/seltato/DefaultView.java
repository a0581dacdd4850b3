package seltato;

import java.sql.Connection;

/**
 * The page of the signature portal's handlers when they give no page of their own: it sends the
 * browser on to the signature portal dashboard.
 */
public class DefaultView extends ErrorRedirect {

    public DefaultView(SecSignWebHandler request, Connection dbConn) {
        super(request, "/rest/signatureportal/v1/ui/Dashboard", null, dbConn);
    }
}
