/*
 * Admin page showing the REST API in Swagger form. After the base site values, it puts the page
 * configuration's response data, serialized as JSON, and the REST URL into the template.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class SwaggerPage extends AdminPage {

    public SwaggerPage(SecSignWebHandler request, Connection dbConn) {
        // Renders the Swagger admin page on the request's database connection.
        super(request, "secsignid-admin-swagger-rest-api.html", dbConn);

    }

    @Override
    protected void applySiteValues(StringBuilder pattern) {
        super.applySiteValues(pattern);
        
        Map<String, String> vals = new HashMap<>();
        
        // The response data is written as JSON text so the page can use it directly.
        vals.put("%swagger-json%", JsonUtil.toJson(this.pageConfig.getResponseData()));
        vals.put("%resturl%", pageConfig.getRestUrl());
        
        StringUtils.replacePlaceholders(pattern, vals, false);
    }
    
    
}
