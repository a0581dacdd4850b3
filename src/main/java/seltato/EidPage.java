/*
 * Renders the eID admin page from its fixed pattern: the handler's index page goes in at the
 * dashboard marker of the admin base pattern, and the render time is logged at debug level.
 */
package seltato;

import java.sql.Connection;

/**
 * Builds the html page from the secsignid-eid.html pattern.
 *
 */
public class EidPage extends AdminPage {

    public EidPage(SecSignWebHandler request, Connection dbConn) {
        super(request, "secsignid-eid.html", dbConn);
    }

    @Override
    protected StringBuilder loadPattern() {
        long t = System.currentTimeMillis();
        StringBuilder sb = super.loadPattern();
        insertAtMarker(pageConfig.getIndexPage(), sb, "%dashboard_template%");
        Log.debug("Rendering html page took " + (System.currentTimeMillis() - t) + "ms.");
        return sb;
    }
}
