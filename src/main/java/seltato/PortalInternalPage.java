/*
 * Renders the internal portal page for a PortalSession. Depending on session flags it can embed
 * the intro and fill-profile dialog templates, and it writes session attributes, history, stored
 * timestamp, login identifier and the qualified-signature flag into the page. After the base
 * placeholders and patterns are applied, the session attributes are cleared.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class PortalInternalPage extends PortalTemplatePage{

    public PortalInternalPage(SecSignWebHandler request, Connection c) {
        super(request, "portal_internal.html", c);
    }
    
    @Override
    protected void applySiteValues(StringBuilder pattern) {
        PortalSession portalSession = (PortalSession) super.getSession();
        // Without a portal session or pattern, nothing is replaced at all, including the base site
        // values.
        if (portalSession == null || pattern == null) {
            return;
        }
        
        RequestParams requestContext = super.getRequestContext();
        String qualifiedVerificationCodes = super.settings.getConfig().getQualifiedSignature();
        // The intro dialog is suppressed for embedded requests even when the session flag is set.
        boolean displayportalIntroDialog = false == requestContext.isEmbedded() 
                && portalSession.getBooleanAttribute("showportalintrodialog");
        boolean displayfillprofileDialog = portalSession.getBooleanAttribute("showfillprofiledialog");
            
        Map<String, String> vals = new HashMap<String, String>();
        // Both dialog placeholders are always put in the map, as null, and only filled when their
        // dialog is shown.
        vals.put("%showportalintrodialog%", null);
        vals.put("%showfillprofiledialog%", null);
        
        if (displayportalIntroDialog) {
            StringBuilder template = loadTemplate("portal_intro.html");
            vals.put("%showportalintrodialog%", template.toString());
        }
        if (displayfillprofileDialog) {
            StringBuilder template = this.loadTemplate("portal_fillprofile.html");
            vals.put("%showfillprofiledialog%", template.toString());
        }
        vals.put("%sessiondata%", portalSession.attributesToString());
        vals.put("%historydata%", portalSession.historyToString());
        vals.put("%rootnode_encr%", String.valueOf(portalSession.getStoredTimestamp()));
        vals.put("%secsignid_encr%", portalSession.getLoginIdentifier());
        // True only for a non-null, non-empty qualified-signature setting.
        vals.put("%qualsigned%", Boolean.toString(qualifiedVerificationCodes != null && false == qualifiedVerificationCodes.isEmpty()));
        
        StringUtils.replacePlaceholders(pattern, vals, false);

        // This page's own placeholders are replaced before the base site values and portal
        // patterns, so its values take effect first.
        super.applySiteValues(pattern);
        super.replacePatterns(pattern);
        
        // Runs last, after attributesToString() and the dialog flags were read; moving it earlier
        // would empty %sessiondata% and hide the dialogs.
        portalSession.clearAttributes();
    }

}
