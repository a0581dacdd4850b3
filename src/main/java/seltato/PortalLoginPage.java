package seltato;

import java.sql.Connection;

public class PortalLoginPage extends PortalTemplatePage {

    public PortalLoginPage(SecSignWebHandler cmdRes, Connection c) {
        // Renders portal_login.html with only the base class's values.
        super(cmdRes, "portal_login.html", c);
    }


    @Override
    protected void applySiteValues(StringBuilder pattern) {
        super.applySiteValues(pattern);
        
    }

}
