/*
 * Builds the external admin dashboard by splicing admin metatags, an external signature-portal
 * footer and the dashboard template into its own pattern, then filling %themelinks% with the
 * organization's text list as JSON.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;

public class DashboardPage extends AdminDashboardPage {

    public DashboardPage(SecSignWebHandler request, Connection dbConn) {
        super(request, dbConn);
        setPatternFile("secsignid-admin-dashboard-external.html");
    }

    @Override
    protected StringBuilder loadPattern() {
        // Does not call super.loadPattern(), so any pattern building in the parent classes is
        // skipped here.
        StringBuilder dashboard = loadTemplate(patternFile);
        insertAtMarker(loadTemplate("template_metatags_admin.html"), dashboard, "%template_metatags_admin%");
        insertAtMarker(loadTemplate("signatureportal/signatureportal_signature_external_footer.html"), dashboard, "%template_footer_admin_external%");
        insertAtMarker(loadTemplate(), dashboard, "%dashboard_template%");

        String themeJson = JsonUtil.toJson(siteTexts.getTextList(getLanguage(), connection));
        StringUtils.replacePlaceholders(dashboard, Collections.singletonMap("%themelinks%", themeJson), false);
        return dashboard;
    }
}
