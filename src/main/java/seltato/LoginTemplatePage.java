/*
 * A template page for the login screens that treats some file names as open static resources:
 * login JavaScript, localized bundles and secsignid_ assets. The constructor decides this once and
 * stores it in renderable, and that flag then drives loadTemplate and getModel. A renderable
 * pattern is loaded as a full HttpResponse model instead of a template. For login patterns,
 * applySiteValues adds the current authentication session to the placeholders when its state and
 * expiry allow it. It then fills in the preview, redirect and service-name values and either
 * replaces portal patterns or removes brackets as the session attribute lists.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LoginTemplatePage extends TemplatePage {

    /** True unless the pattern is one of the well-known open resources.
     * This flag is set in the constructor. */
    private boolean renderable;
    
    /** Variable to store the model whenever the renderable flag is set. */
    private HttpResponse model;
    
    public LoginTemplatePage(SecSignWebHandler request, String pattern, Connection c) {
        super(request, pattern, c);
        // Only the file name of the pattern is checked, so a directory in the pattern does not
        // affect the open-resource test.
        String patternBaseName = FileNameUtils.getFileName(pattern);
        // Well-known open resources
        this.renderable = !(patternBaseName.startsWith("secsignid_")
                || patternBaseName.equals("custom.js")
                || patternBaseName.equals("login_index.js")
                || patternBaseName.startsWith("login_localBundle_"));
                
    }
    
    /**
     * @return False if the pattern matched one of the well-known
     *      open resources.
     */
    @Override
    public boolean isAjaxRequest() {
        // The answer is the renderable flag itself, so open resources report false and every other
        // pattern reports true.
        return this.renderable;
    }
    
    @Override
    protected StringBuilder loadTemplate(String pattern) {
        // A renderable pattern is loaded as a full response into this.model, and null is
        // returned in its place. Open resources return the raw template.
        if (this.renderable) {
            try {
                this.model = (HttpResponse) super.request.loadResource(pattern, 
                        this.getOrgIdOrDefault(), true);
            } catch (Exception e) {
                // Load failures are logged only. this.model stays null, so getModel returns
                // null.
                Log.error(e, "Cannot get pattern '" + pattern + "'");
            }
            // A renderable pattern has no template text; callers must use getModel() instead of
            // the returned builder.
            return null;
        } else {
            return super.request.getTemplate(pattern);
        }
    }

    @Override
    public HttpResponse getModel() {
         // The model is loaded lazily on first access. If loading failed before, it is retried on
         // each call and stays null while it keeps failing.
         if (this.renderable && this.model == null) {
             this.loadTemplate(this.patternFile);
         }
         return this.model;
    }
    
    @Override
    protected void applySiteValues(StringBuilder pattern) {
        super.applySiteValues(pattern);
        
        AbstractServerSession serverSession = super.getSession();
        // Preview mode is on only when the request parameter v is exactly "preview".
        boolean displaypreview = "preview".equals(super.request.getParams().getParameter("v"));
        SessionData authSession = serverSession != null ? serverSession.getAuthSession() : null;
        String authsessionStr = null;
        
        // The auth session is considered only for patterns whose name contains "login". Only
        // states 7, 1 and 3 with an expiry still in the future produce authsessionStr.
        if (this.patternFile.contains("login") && authSession != null) {
            if (authSession.getState() == 7 || authSession.getState() == 1
                    || authSession.getState() == 3) {
                Date expiryDate = authSession.getExpiryDate(); 
                // compareTo is below zero only while now is before the expiry, so a session
                // expiring at this exact moment counts as expired.
                if (new Date().compareTo(expiryDate) < 0) {
                    // Session is current!
                    authsessionStr = this.buildAuthSessionString(authSession);
                    
                    String authsessionIconData = null;
                    if (authSession.getIconData() != null) {
                        // The icon data is Base64-decoded and read as UTF-8 text. Without icon
                        // data the suffix becomes "authsessionicondata=null".
                        byte[] iconDataBytes = Base64Codec.decode(authSession.getIconData(), false);
                        authsessionIconData = new String(iconDataBytes, StandardCharsets.UTF_8);
                    }
                    
                    authsessionStr = authsessionStr + "authsessionicondata=" + authsessionIconData;
                } else {
                    // Stored auth session has expired.
                    Log.info("Found authentication session in server session "
                            + "object which is expired at " + expiryDate 
                            + ". Therefore will not insert auth session into "
                            + "html template.");
                }
            } else {
                Log.info("Found authentication session in server session "
                        + "object with state " + SessionState.getName(authSession.getState()) 
                        + " (" + authSession.getState() + "). Therefore will not insert "
                                + "auth session into html template.");
            }
        }
        
        String serviceName = "Example Hub";
        
        Map<String, String> vals = new HashMap<String, String>();
        vals.put("%ispreview%", String.valueOf(displaypreview));
        // String.valueOf turns a null authsessionStr into the text "null", so the placeholder is
        // always filled, either with session data or with "null".
        vals.put("%currentlogin_param%", String.valueOf(authsessionStr));
        vals.put("%redirect%", this.getRedirectUrl());
        vals.put("%servicename_value%", serviceName);
        
        StringUtils.replacePlaceholders(pattern, vals, false);
        
        // Portal pages get the full pattern replacement. Other pages only have the brackets listed
        // in the session attribute removed, and only when a session with that attribute exists.
        if (this.portal) {
            super.replacePatterns(pattern);
        } else if (super.session != null) {
            @SuppressWarnings("unchecked")
            HashSet<String> removeBrackets = (HashSet<String>) super.session.getAttribute("dataProcessRights-DeleteBracket-Set");
            if (removeBrackets != null) {
                StringUtils.removeBrackets(pattern, removeBrackets);
            }
        }
    }
    
    
}
