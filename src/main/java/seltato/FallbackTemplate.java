package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * The content of the dashboard for a request that no REST resource answers: the start page of
 * the dashboard.
 */
public class FallbackTemplate {

    private final SecSignWebHandler request;

    public FallbackTemplate(SecSignWebHandler request) {
        this.request = request;
    }

    public StringBuilder loadTemplate() {
        return request.loadPattern("pattern/pattern_dashboard_start.html");
    }

    /** The values of the start page: the version of the server. */
    public Map<String, Object> buildPlaceholders(RequestContext requestContext, Connection connection) {
        Map<String, Object> values = new HashMap<>();
        values.put("serverversion", ServerVersion.getVersion());
        return values;
    }
}
