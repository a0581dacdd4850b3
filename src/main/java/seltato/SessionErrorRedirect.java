package seltato;

import java.sql.Connection;

/**
 * The error answer for an external signing session: shows the error and sends the browser back to
 * the address the session came from (its redirect parameter), else to the start page.
 */
public class SessionErrorRedirect extends ErrorRedirect {

    public SessionErrorRedirect(SecSignWebHandler request, Throwable cause, Connection dbConn) {
        super(request, request.getRedirectUrl() != null ? request.getRedirectUrl() : "/", cause, dbConn);
    }
}
