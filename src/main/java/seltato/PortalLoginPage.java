/*
 * Portal login page from portal_login.html; its applySiteValues override only delegates to the
 * base implementation.
 */
package seltato;

import java.sql.Connection;

public class PortalLoginPage extends PortalTemplatePage {

    public PortalLoginPage(SecSignWebHandler request, Connection c) {
        super(request, "portal_login.html", c);
    }


    @Override
    protected void applySiteValues(StringBuilder pattern) {
        super.applySiteValues(pattern);
        
    }

}
