/*
 * Model page for the FIDO conformance test web app. After the shared site values are applied, the
 * sample organization name in the pattern becomes the given name, or a default when that is null
 * or empty. The sample endpoint is pointed at this organization's REST conformance path.
 */
package seltato;

import java.sql.Connection;

/**
 * Model page for the FIDO conformance test site.
 *
 */
public class FidoConformancePage extends AdminPage {

    private String organizationName;

    public FidoConformancePage(String organizationName, SecSignWebHandler request, Connection dbConn) {
        super(request, "fido_conformance_test_interop_webapp.html", dbConn);
        this.organizationName = organizationName;
    }

    @Override
    protected void applySiteValues(StringBuilder html) {
        super.applySiteValues(html);
        String baseUrl = OrgConfigService.getBaseUrl(request.getOrgId());
        String orgName;
        if (organizationName == null || organizationName.isEmpty()) {
            orgName = "Acme Identity";
        } else {
            orgName = organizationName;
        }

        // replace organization name
        String placeholder = "EXAMPLE CORPORATION";
        // Replaces only the first occurrence, and the pattern must contain this text.
        int pos = html.indexOf(placeholder);
        html.replace(pos, pos + placeholder.length(), orgName);

        // replace rest end point
        placeholder = "https://webauthn.org";
        pos = html.indexOf(placeholder);
        html.replace(pos, pos + placeholder.length(), baseUrl + "/rest/v2/FIDOConformanceTest");
    }
}
