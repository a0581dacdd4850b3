/*
 * Portal page for the account-types screen, rendered from portal_account_types.html with the base
 * portal behaviour.
 */
package seltato;

import java.sql.Connection;

public class PortalAccountTypesPage extends PortalTemplatePage{

    public PortalAccountTypesPage(SecSignWebHandler request,
            AbstractServerSession session, Connection c) {
        super(request, "portal_account_types.html", c);
    }

}
