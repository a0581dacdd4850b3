package seltato;

import java.sql.Connection;

public class PortalAccountTypesPage extends PortalTemplatePage{

    public PortalAccountTypesPage(SecSignWebHandler cmdRes,
            AbstractServerSession session, Connection c) {
        // Renders portal_account_types.html inside the shared portal frame.
        super(cmdRes, "portal_account_types.html", c);
    }

}
