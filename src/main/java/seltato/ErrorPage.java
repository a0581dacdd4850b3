/*
 * Renders an error page from the error template, or from an alternative page supplied by the
 * request handler. ErrorRenderer then fills in the status code and cause before the shared site
 * values are applied. The status is 500 when only a cause is given.
 */
package seltato;

import java.sql.Connection;

/**
 * Admin page which reports failure by status code and message.
 *
 */
public class ErrorPage extends AdminDashboardPage {

    private Throwable cause;
    private String errorTemplate;
    private int statusCode;

    public ErrorPage(SecSignWebHandler request, Throwable cause, Connection dbConn) {
        this(request, 500, cause, dbConn);
    }

    public ErrorPage(SecSignWebHandler request, int statusCode, Throwable cause, Connection dbConn) {
        super(request, dbConn);
        this.cause = cause;
        this.errorTemplate = "pattern/pattern_error.html";
        this.statusCode = statusCode;
    }

    protected String getErrorTemplate() {
        return errorTemplate;
    }

    /**
     * Overwrites the template path for the error.
     *
     * @param errorTemplate path to the error HTML page
     */
    protected void setErrorTemplate(String errorTemplate) {
        this.errorTemplate = errorTemplate;
    }

    @Override
    protected StringBuilder loadTemplate() {
        // The error template is loaded even when the alternative page is returned instead below.
        StringBuilder errorBuilder = new StringBuilder(request.loadPattern(getErrorTemplate()));
        // optional html of the request handler
        if (pageConfig != null) {
            StringBuilder optionalHtml = pageConfig.getAlternativePage();
            if (optionalHtml != null) {
                // For HTML responses the alternative page replaces the error template entirely;
                // for other responses it is appended after it.
                if (request.isHtmlResponse()) {
                    return optionalHtml;
                } else {
                    errorBuilder.append(optionalHtml);
                }
            }
        }


        return errorBuilder;
    }

    @Override
    protected void applySiteValues(StringBuilder html) {
        // Sysadmin status is looked up only when there is both a cause and a session, and it is
        // passed to the renderer along with the cause.
        boolean isSysAdmin = cause != null && session != null && session.isSysAdmin(settings, connection);
        ErrorRenderer.render(html, request, siteTexts, getLanguage(), statusCode, cause, isSysAdmin);
        // Runs after the error values, so any placeholders the renderer leaves or inserts are
        // still filled by the base pass.
        super.applySiteValues(html);
    }
}
