/*
 * Page asking for the password of a shared-access link. It fills the dialog visibility, fixed form
 * field names, the permission flags taken from the external link session's SharedAccess, and the
 * secret supplied to the constructor.
 */
package seltato;

import java.sql.Connection;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessPwdPage extends PortalTemplatePage{

    private String secret;

    public SharedAccessPwdPage(SecSignWebHandler request, String secret, Connection c) {
        super(request, "portal_sharedaccesspwd.html", c);
        
        this.secret = secret;
    }

    
    @Override
    protected void applySiteValues(StringBuilder pattern) {
        // The dialog is shown ("block") only when the request has errors.
        boolean displaydialog = request.hasErrors();
        ExternalLinkSession externalSession = (ExternalLinkSession) super.getSession();
        // Without an external session, every permission placeholder falls back to "false".
        SharedAccess sharedaccess = externalSession != null ? externalSession.getSharedAccess() : null;
        
        super.applySiteValues(pattern);
        
        // The keys and values are matched by position, so both arrays must keep the same order and
        // length.
        StringUtils.replacePlaceholders(pattern,
                KeyValueUtil.toMap(new String[]{"%display%", "%request_mapped%", "%pwd_mapped%",
                "%secretsharedaccess_mapped%", "%read%", "%write%", "%delete%", "%viewsharedaccess_encr%",
                "%secret%"},
                new String[]{displaydialog ? "block" : "none", "request", "pwd", "secret",
                sharedaccess != null ? sharedaccess.getReadPermission().toString() : "false",
                sharedaccess != null ? sharedaccess.getExportPermission().toString() : "false",
                sharedaccess != null ? sharedaccess.getRemovePermission().toString() : "false",
                "viewsharedcontent", secret}), false);
    }

}
