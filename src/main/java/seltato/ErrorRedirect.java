package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * The error answer for sessions that use no error page: shows the error and sends the browser on to
 * the start page of the dashboard.
 */
public class ErrorRedirect extends AdminPage {

    private final String target;
    private final boolean hasError;

    /**
     * @param statusCode the status of the error, kept in the target as the parameter status
     * @param cause the error, whose message is shown; null for none
     */
    public ErrorRedirect(SecSignWebHandler request, int statusCode, Throwable cause, Connection dbConn) {
        this(request, "/?status=" + statusCode, cause, dbConn);
    }

    /**
     * A page that shows the error, if any, and then sends the browser to the target.
     */
    protected ErrorRedirect(SecSignWebHandler request, String target, Throwable cause, Connection dbConn) {
        super(request, "redirect.html", dbConn);
        this.target = target;
        this.hasError = cause != null && cause.getMessage() != null;
        if (hasError) {
            request.addError(cause.getMessage());
        }
    }

    @Override
    protected void applySiteValues(StringBuilder html) {
        Map<String, String> values = new HashMap<>();
        values.put("%redirect_target%", StringUtils.escapeHtml(target));
        // An error stays on the screen a few seconds before the browser moves on.
        values.put("%redirect_delay%", hasError ? "5" : "0");
        StringUtils.replacePlaceholders(html, values, false);
        super.applySiteValues(html);
    }
}
