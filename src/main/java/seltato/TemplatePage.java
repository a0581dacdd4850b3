/*
 * Base of pages built from an HTML pattern. The constructor captures the request's session,
 * handler data, org theme and connection; buildHtml loads the pattern through the overridable
 * loadPattern and then fills placeholders in applySiteValues. Subclasses splice sub-templates in
 * at markers with insertAtMarker and extend applySiteValues with their own values. The org id
 * comes from the session, then the user data, then the request. replacePatterns separately fills
 * fixed field and request-type placeholders for pages with a session, and getContent and getBinary
 * expose the result.
 */
package seltato;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.OrgConfig;
import welroren.http.TCPHostPort;

/**
 * Base class of HTML pages which are built from a pattern file whose placeholders are replaced by site values.
 * The page is rendered by {@link #buildHtml()}.
 * {@link #getModel()} returns an optional model of the page.
 */
public abstract class TemplatePage {
    /**
     * The web handler of the current request; the page reads session, language, errors, extra
     * parameters and templates through it, and the constructor rejects null.
     */
    protected SecSignWebHandler request;
    /**
     * Page data from the handler's getRequestStats; subclasses take the index page and an
     * alternative page from it, and ErrorPage allows it to be null.
     */
    protected RestRequestHandler2 pageConfig;
    /**
     * Name of the main pattern loaded by loadPattern; never null, and its .html suffix decides
     * whether custom CSS and JS includes are filled.
     */
    protected String patternFile;
    /**
     * May be null; each use in this class checks it first, except buildAuthSessionString.
     */
    protected AbstractServerSession session;
    /**
     * True only for a SecSignIdServer context using long polling; rendered as the %isportal%
     * value.
     */
    protected boolean portal;
    protected RequestContext settings;
    /**
     * Theme of the organization found at construction; supplies config, texts, logos, favicon and
     * the custom include flag.
     */
    protected OrgTheme siteTexts;
    /**
     * May be null, as ModelPage passes; the page never queries it itself and only hands it on to
     * theme and session lookups.
     */
    protected Connection connection;

    /**
     * Order matters: settings and session are assigned before the theme is chosen, because
     * getOrgIdOrDefault reads the session and user data; the pattern name is checked last, so a
     * null name throws NullPointerException only after the other fields are set.
     */
    protected TemplatePage(SecSignWebHandler request, String patternFile, Connection dbConn) {
        this.request = Objects.requireNonNull(request, "request object is null");
        this.settings = RequestContext.getInstance();
        this.connection = dbConn;
        this.pageConfig = request.getRequestStats();
        this.session = request.getSession();
        this.portal = false;
        this.siteTexts = settings.getOrgTheme(getOrgIdOrDefault());
        // Any other server context leaves portal false.
        if (request.getServerContext() instanceof SecSignIdServer) {
            portal = SecSignIdServer.usesLongPolling();
        }
        // Uses the same null check that subclasses rely on when they swap the pattern through
        // setPatternFile, as DashboardPage does.
        setPatternFile(patternFile);
    }

    protected void setPatternFile(String patternFile) {
        this.patternFile = Objects.requireNonNull(patternFile, "HTML pattern filename is null.");
    }

    public boolean isAjaxRequest() {
        return false;
    }

    protected AbstractServerSession getSession() {
        return this.session;
    }

    /**
     * Builds a query string of the session's login identifier and id, the auth session id and
     * state from sessionData, and the organization's mobile host port, ending with an ampersand.
     * It reads the session field, so the page must have a session; e.g. identifier id1, session id
     * 7, auth session 9 in state 1 and host port h give
     * secsignid=id1&requestid=7&authsessionid=9&authsessionstate=1&idserverurl=h&.
     */
    protected String buildAuthSessionString(SessionData sessionData) {
        ConfigProperties config = RequestContext.getInstance().getConfig();
        Long orgId = getOrgIdOrDefault();
        TCPHostPort mobileHostPort;
        try {
            // A MalformedURLException is rethrown as an unchecked IllegalArgumentException
            // carrying its message, so callers need no checked handling.
            mobileHostPort = config.getMobileHostPort(orgId);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Could not create the auth session string because the mobile host port is not set: " + ex.getMessage());
        }
        return "secsignid=" + session.getLoginIdentifier() + "&requestid=" + session.getSessionId() + "&authsessionid=" + sessionData.getAuthSessionId() + "&authsessionstate=" + sessionData.getAuthSessionState() + "&idserverurl="
                + mobileHostPort + "&";
    }

    protected RequestParams getRequestContext() {
        return this.request.getHttpRequest();
    }

    protected String getLanguage() {
        return this.request.getLanguage();
    }

    protected DaoSettings getUserData() {
        return this.request.getUserData();
    }

    /**
     * Looks at the session org id first, then the user data's org id; null when neither exists,
     * which applySiteValues renders as an empty %sessionorgid%.
     */
    protected Long getOrgId() {
        if (session != null && session.getOrgId() != null) {
            return session.getOrgId();
        }
        DaoSettings u = getUserData();
        if (u != null) {
            return u.getOrgId();
        }
        return null;
    }

    /**
     * Adds the request's own org id as the last fallback; this is what picks the theme and the
     * mobile host port.
     */
    protected Long getOrgIdOrDefault() {
        Long orgId = getOrgId();
        if (orgId == null) {
            return request.getOrgId();
        } else {
            return orgId;
        }
    }

    protected Long getUserId() {
        return (session != null && session.getUserId() != null) ? session.getUserId().getId() : null;
    }

    /**
     * Builds the HTML pattern by the {@link #loadPattern()} method and replaces site values by {@link #applySiteValues(StringBuilder)}.
     *
     * @return HTML pattern with replaced values (does not return {@code null})
     */
    public final StringBuilder buildHtml() {
        StringBuilder htmlPattern = loadPattern();
        // A null pattern skips applySiteValues and yields an empty builder.
        if (htmlPattern == null) {
            return new StringBuilder();
        }

        // Any exception from value filling is logged and the partly replaced HTML is still
        // returned, so one failed lookup does not fail the whole page.
        try {
            applySiteValues(htmlPattern);
        } catch(Exception e) {
            Log.error(e, "Cannot replace site values in html template: " + e.getMessage());
        }
        return htmlPattern;
    }

    /**
     * Default is the bare pattern file; subclasses call this and then splice sub-templates in at
     * their markers.
     */
    protected StringBuilder loadPattern() {
        return loadTemplate(patternFile);
    }

    /**
     * Inserts {@code encrH} at the position where {@code pattern} is found in {@code html}.
     * Pattern is replaced in {@code html}.
     *
     * @param encrH content to insert
     * @param html html code to modify
     * @param pattern marker to replace
     */
    protected static void insertAtMarker(StringBuilder encrH, StringBuilder html, String pattern) {
        // Handles only the first occurrence; a missing marker leaves html unchanged. E.g. html
        // a%m%b, pattern %m%, content X: start is 1, removing three characters gives ab, inserting
        // at 1 gives aXb. A null content inserts the text null, as StringBuilder.insert does.
        int start = html.indexOf(pattern);
        if (start > -1) {
            html.replace(start, start + pattern.length(), "");
            html.insert(start, encrH);
        }
    }

    /**
     * Loads the specified template file name and returns its content.
     *
     * @param templateName template file name
     * @return Template content
     */
    protected StringBuilder loadTemplate(String templateName) {
        return loadTemplate(templateName, true);
    }

    /**
     * Loads the specified template file name and returns its content.
     *
     * @param templateName template file name
     * @param overwrite if {@code true}, the pattern are overwritten/removed
     * @return Template content
     */
    protected StringBuilder loadTemplate(String templateName, boolean overwrite) {
        // Whatever the handler returns, including null, is passed on unchanged; callers such as
        // AdminPage check for null.
        return request.loadPatternText(templateName, overwrite);
    }

    /**
     * Null means the page is built from its pattern; ModelPage overrides this to return its
     * wrapped response.
     */
    public HttpResponse getModel() {
        return null;
    }

    /** The page as a loaded resource, if it is one (see {@link #getModel()}); else null and the content is sent. */
    public Binary getBinary() {
        // HttpResponse is returned as a Binary, so a page's model doubles as its loaded resource.
        return getModel();
    }

    /** The page's text with the site values put in. */
    public StringBuilder getContent() {
        // Builds the page anew on every call, so repeated calls repeat the template loads and may
        // find the error queue already cleared.
        return buildHtml();
    }

    /** Whether the browser may keep the page; one built for the request may not. */
    public boolean isCacheable() {
        return false;
    }

    /**
     * Replaces static values like the user's ID, language etc. in the rendered HTML patterns.
     *
     * @param html HTML code to modify
     */
    protected void applySiteValues(StringBuilder html) {
        if (html == null) {
            return;
        }
        // Token and login identifier come from any session, active or not; the logged-in values
        // below need an active session.
        String sessionToken = null;
        String secSignId = null;
        if (session != null) {
            sessionToken = session.getSessionToken();
            secSignId = session.getLoginIdentifier();
        }
        Long loggedInUserId = null;
        String loggedInSecSignId = null;
        if (session != null && session.isActive()) {
            loggedInUserId = session.getUserId() != null ? session.getUserId().getId() : null;
            loggedInSecSignId = session.getUserLabel();
        }

        // error handling
        Map<String, String> patternsToReplace = new HashMap<>();
        // Messages are escaped and joined with single spaces; e.g. a<b and say "hi" become a&lt;b
        // say &#39;hi&#39;.
        StringBuilder errorMessage = new StringBuilder();
        for (Iterator<String> iter = request.getErrorIterator(); iter.hasNext();) {
            String msg = iter.next();
            if (msg == null) {
                continue;
            }
            // Double quotes become single quotes before escaping, so error text never contains
            // &quot;. Messages are joined with one space.
            errorMessage.append(escapeHtml(msg.replaceAll("\"", "'")));
            if (iter.hasNext()) {
                errorMessage.append(" ");
            }
        }
        // Always set, even when empty, so the marker vanishes when there are no errors.
        patternsToReplace.put("%errormessage%", errorMessage.toString());

        // handle persistent messages
        List<String> msgList = new ArrayList<String>();
        // Session messages are escaped the same way but rendered with List.toString, e.g. [first,
        // second]; with none the value is empty.
        for (Iterator<String> iter = request.getSessionMessageIterator(); iter.hasNext();) {
            String msg = iter.next();
            if (msg == null) {
                continue;
            }
            msgList.add(escapeHtml(msg.replaceAll("\"", "'")));
        }
        if (msgList.isEmpty()) {
            patternsToReplace.put("%persistentmessage%", "");
        } else {
            patternsToReplace.put("%persistentmessage%", msgList.toString());
        }

        // Uses getOrgId, not the request fallback, so pages without a session or user data get an
        // empty org id.
        Long orgId = getOrgId();
        if (orgId == null) {
            patternsToReplace.put("%sessionorgid%", "");
        } else {
            patternsToReplace.put("%sessionorgid%", String.valueOf(orgId));
        }

        if (secSignId == null) {
            patternsToReplace.put("%secsignid%", "");
        } else {
            patternsToReplace.put("%secsignid%", escapeHtml(secSignId));
        }

        if (loggedInSecSignId == null) {
            patternsToReplace.put("%loggedinsecsignid%", "");
            patternsToReplace.put("%loggedinsecsignidurlencoded%", "");
        } else {
            // The label is given HTML-escaped for page text and URL-encoded for use in links.
            patternsToReplace.put("%loggedinsecsignid%", escapeHtml(loggedInSecSignId));
            patternsToReplace.put("%loggedinsecsignidurlencoded%", StringUtils.urlEncode(loggedInSecSignId));
        }

        if (loggedInUserId == null) {
            patternsToReplace.put("%loggedinuserid%", "");
        } else {
            patternsToReplace.put("%loggedinuserid%", loggedInUserId.toString());
        }

        // Without a session the value is null and is handed to replacePlaceholders as such.
        patternsToReplace.put("%csrf-token%", sessionToken);
        patternsToReplace.put("%isportal%", Boolean.toString(portal));
        OrgConfig config = siteTexts.getConfig(connection);
        // Map order matters: later puts replace earlier ones with the same key, so theme texts,
        // extra parameters and custom includes win over these config-derived values.
        patternsToReplace.putAll(DashboardLoginPaths.toPlaceholderMap(RestRequestHandler2.toMap(config)));

        String language = getLanguage();
        patternsToReplace.put("%lang%", language);
        patternsToReplace.put("%serverlang%", siteTexts.getLocale(connection));
        patternsToReplace.put("%serverurl%", siteTexts.getOrgCode());
        patternsToReplace.put("%secsignidserverversion%", SecSignIdServer.getVersion());
        OrgTheme siteTemplate;
        // A ResourceRequestProxy whose session caches texts gets a resolver built from that cache
        // and the org config for the names, logos and texts below; all other pages use the org
        // theme.
        if (request instanceof ResourceRequestProxy && session != null && session.hasGenericCache("texts")) {
            Map<String, ?> object = session.getGenericCache("texts");
            siteTemplate = ((ResourceRequestProxy) request).createResolver(object, config);
        } else {
            siteTemplate = siteTexts;
        }
        // Server name and service name come from the same lookup and so are always equal.
        patternsToReplace.put("%secsignidservername%", siteTemplate.getStringForKey(language, connection));
        patternsToReplace.put("%servicename%", siteTemplate.getStringForKey(language, connection));
        patternsToReplace.put("%dashboardname%", siteTemplate.getDashboardName(language, connection));
        patternsToReplace.put("%signatureportalname%", siteTemplate.getSignaturePortalName(language, connection));
        patternsToReplace.put("%spdashboardname%", siteTemplate.getSignaturePortalDashboardName(language, connection));
        patternsToReplace.putAll(DashboardLoginPaths.toPlaceholderMap(siteTemplate.getLogos(connection)));
        patternsToReplace.putAll(DashboardLoginPaths.toPlaceholderMap(siteTemplate.getTextProperties(language, connection)));
        patternsToReplace.putAll(DashboardLoginPaths.toPlaceholderMap(siteTemplate.getTextValues(language, connection, "metaKeywords", "metaDescription")));
        patternsToReplace.put("%redirect%", getRedirectUrl());

        // replace additional custom values
        patternsToReplace.putAll(request.getExtraParameters());

        // Custom include links are filled only for .html patterns, and after the extra parameters,
        // so they override any of the same name.
        if (patternFile.endsWith(".html")) {
            // include custom js and css if present
            putCustomIncludes(patternsToReplace);
        }

        // Collects the placeholders actually found, which decides below whether the errors were
        // shown.
        Set<String> replacedPatterns = new HashSet<>();
        StringUtils.replacePlaceholders(html, patternsToReplace, replacedPatterns, false);

        // clear the error messages once they were shown
        if (replacedPatterns.contains("%errormessage%")) {
            // Errors stay queued when the pattern has no %errormessage% marker, so a later page
            // can still show them.
            request.clearErrors();
        }

        // replace favicon
        patternsToReplace = new HashMap<>();
        // Favicon values use the @{...} form and a second replacement pass over the already filled
        // HTML.
        patternsToReplace.put("@{favicon}", StringUtils.asString(siteTexts.getFavicon(connection)));
        patternsToReplace.put("@{faviconmimetype}", StringUtils.asString(siteTexts.getFaviconMimeType(connection)));
        StringUtils.replacePlaceholders(html, patternsToReplace);
    }

    /**
     * Encodes the HTML special characters of a plain text value.
     *
     * @param text plain text
     * @return HTML encoded text
     */
    private static String escapeHtml(String text) {
        // Callers check for null first, since text.length() would throw. Each of the five special
        // characters grows the output, e.g. a&b gives a&amp;b and it's gives it&#39;s.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Puts links to the custom js and css files into the replacement map, or empty values if there are none.
     *
     * @param patternsToReplace map of pattern values
     */
    private final void putCustomIncludes(Map<String,String> patternsToReplace){

        // Custom JS is linked only together with custom CSS; both placeholders are emptied
        // otherwise.
        if(siteTexts.hasCustomCss()){
            // include custom css and js, with the server version as parameter
            patternsToReplace.put("%css_cust_include%", "<link rel='stylesheet' href='/custom.css?v="+SecSignIdServer.getVersion()+"' type='text/css' />");
            patternsToReplace.put("%js_cust_include%", "<script type='text/javascript' src='/custom.js?v="+SecSignIdServer.getVersion()+"'></script>");
        } else{
            patternsToReplace.put("%css_cust_include%", "");
            patternsToReplace.put("%js_cust_include%", "");
        }
    }

    protected void replacePatterns(StringBuilder html) {
        // Pages without a session are left unchanged.
        AbstractServerSession sessionData = getSession();
        if (sessionData == null) {
            return;
        }
        long t = System.currentTimeMillis();

        // The two arrays line up entry by entry and are turned into one map, e.g. %message_mapped%
        // beside textnote and %checktime_mapped% beside time; an entry added to one array needs
        // its partner at the same index in the other.
        String[] mappedPatterns = { "%secsignid_mapped%", "%request_mapped%", "%authsessionid_mapped%", "%receiver_mapped%", "%to_mapped%", "%cc_mapped%", "%bcc_mapped%", "%subject_mapped%", "%message_mapped%",
                "%secsignidtocheck_mapped%", "%name_mapped%", "%pwd_mapped%", "%grpname_mapped%", "%grpmbr_mapped%", "%grpid_mapped%", "%keyword_mapped%", "%label_mapped%", "%highlight_mapped%", "%expandpath_mapped%",
                "%position_mapped%", "%type_mapped%", "%filter_mapped%", "%actions_mapped%", "%firstname_mapped%", "%middlename_mapped%", "%familyname_mapped%", "%company_mapped%", "%emailaddress_mapped%",
                "%city_mapped%", "%statename_mapped%", "%zipcode_mapped%", "%country_mapped%", "%firstname_visibility_mapped%", "%middlename_visibility_mapped%", "%familyname_visibility_mapped%",
                "%company_visibility_mapped%", "%emailaddress_visibility_mapped%", "%city_visibility_mapped%", "%state_visibility_mapped%", "%zipcode_visibility_mapped%", "%country_visibility_mapped%",
                "%msgrcv_mapped%", "%shareinv_mapped%", "%writeshare_mapped%", "%invaccepted_mapped%", "%showhelp_mapped%", "%emptyfolderhelp_mapped%", "%contenthelp_mapped%", "%mobilehelp_mapped%",
                "%ipadhelp_mapped%", "%iphonehelp_mapped%", "%signuploads_mapped%", "%storeorigdoc_mapped%", "%newsletter_mapped%", "%language_mapped%", "%checktime_mapped%", "%folderid_mapped%",
                "%parentfolderid_mapped%", "%sorttype_mapped%", "%sortorder_mapped%", "%msgid_mapped%", "%draftid_mapped%", "%noteid_mapped%", "%delattach_mapped%", "%markdel_mapped%", "%isread_mapped%",
                "%sharedaccesslnkid_mapped%", "%sharedaccesssecret_mapped%", "%sharedaccessmail_mapped%", "%sharedaccesspwd_mapped%", "%sharedaccesslink_mapped%", "%retentionperiod_mapped%",
                "%sharedaccesscanread_mapped%", "%sharedaccesscanwrite_mapped%", "%sharedaccesscandel_mapped%", "%sharedaccesscanshare_mapped%", "%ispublic_mapped%", "%invstate_mapped%", "%id_mapped%",
                "%fileid_mapped%", "%filesize_mapped%", "%allversions_mapped%", "%view_mapped%", "%surveyres_mapped%" };

        String[] mappedNames = { "secsignid", "request", "authsessionid", "receiver", "to", "cc", "bcc", "subject", "textnote", "secsignidtocheck", "name", "pwd",
                "grpname", "grpmembers", "grpid", "keywords", "label", "highlight", "expandpath", "position", "type", "filter", "actions", "firstname", "middlename", "familyname", "company", "email", "city",
                "statename", "zipcode", "country", "firstname_visibility", "middlename_visibility", "familyname_visibility", "company_visibility", "email_visibility", "city_visibility", "statename_visibility",
                "zipcode_visibility", "country_visibility", "msgrcv", "shareinv", "writeshare", "invaccepted", "showhelp", "emptyfolderhelp", "contenthelp", "mobilehelp", "ipadhelp", "iphonehelp", "signuploads",
                "storeorigdoc", "newsletter", "language", "time", "folderid", "parentfolderid", "sorttype", "sortorder", "msgid", "draftid", "noteid", "deleteattach", "markasdeleted", "markasread",
                "sharedaccesslnkid", "secret", "mailsharedaccess", "pwd", "sharedaccesslink", "retentionperiod", "canread", "canwrite", "candelete", "canshare", "ispublic", "invstate", "id", "fileid", "filesize",
                "allversions", "view", "surveyresult" };

        StringUtils.replacePlaceholders(html, MapUtils.toMap(mappedPatterns, mappedNames), false);

        String[] patterns = { "%checksecsignid_encr%", "%checkquota_encr%", "%sendmsgconfirm_encr%", "%fileuploadconfirm_encr%", "%getfolderlist_encr%", "%getfolderandparentslist_encr%", "%getdatainfolderlist_encr%",
                "%getdeleteditemslist_encr%", "%getgrouplist_encr%", "%getappfolderlist_encr%", "%gethistorylist_encr%", "%getfolderhistory_encr%", "%getdochistory_encr%", "%getaddressbook_encr%",
                "%addaddressentry_encr%", "%deleteaddressentry_encr%", "%searchprofile_encr%", "%updateprofile_encr%", "%updateoptions_encr%", "%uploadcert_encr%", "%delcert_encr%", "%createcert_encr%",
                "%search_encr%", "%creategroup_encr%", "%deletegroup_encr%", "%updategroup_encr%", "%addgrpmbrs_encr%", "%deletegrpmbrs_encr%", "%getdraftlist_encr%", "%getdraft_encr%", "%savedraft_encr%",
                "%deletedraft_encr%", "%labelitem_encr%", "%createfolder_encr%", "%deletefolder_encr%", "%movefolder_encr%", "%copyfolder_encr%", "%renamefolder_encr%", "%restorefolder_encr%", "%movemsg_encr%",
                "%copymsg_encr%", "%movefile_encr%", "%copyfile_encr%", "%signfile_encr%", "%deletefile_encr%", "%restorefile_encr%", "%downloadfile_encr%", "%renamefile_encr%", "%getdocversions_encr%",
                "%getitemdata_encr%", "%getnotelist_encr%", "%createnote_encr%", "%updatenote_encr%", "%deletenote_encr%", "%createaccesslink_encr%", "%sendaccesslink_encr%", "%delsharedaccesslnk_encr%",
                "%createupdatefolderaccess_encr%", "%createglobalfolderaccess_encr%", "%getsharedfolderlist_encr%", "%setsharedfolderstatus_encr%", "%delsharedfolder_encr%", "%numofinv_encr%", "%deletemsg_encr%",
                "%restoremsg_encr%", "%getmsg_encr%", "%checkinbox_encr%", "%updmsgstatus_encr%", "%numofunreadmsg_encr%", "%sendconfirmmail_encr%", "%sortorderupdate_encr%", "%sessiondataupdate_encr%",
                "%getsessiondata_encr%", "%getusageinfodata_encr%", "%accounttypes_encr%", "%logout_encr%", "%typemessage_encr%", "%typedocument_encr%", "%typemsgdraft_encr%", "%typesharedaccesslnk_encr%",
                "%typecontactsentry_encr%", "%typehistoryentry_encr%", "%typegroup_encr%", "%typenull_encr%", "%sendintrosurvey_encr%" };

        // Lined up with patterns the same way; the type placeholders near the end get numeric
        // codes written with String.valueOf, e.g. %typemessage_encr% gets 200 and %typenull_encr%
        // gets 0.
        String[] names = { "reqCheckSecSignId", "reqCheckQuota", "reqSendMessage", "reqUploadDocument", "reqGetFolderList", "reqGetFolderAndParentsList", "reqGetFolderDataAsList", "reqGetDeletedItemsAsList",
                "reqGetGroupList", "reqGetAppFolderList", "reqGetHistoryList", "reqGetFolderHistoryList", "reqGetDocumentHistoryList", "reqGetContactList", "reqAddContact", "reqDelContact", "reqSearchProfile",
                "reqUpdateProfile", "reqUpdateOptions", "reqUploadCertificate", "reqDeleteCertificate", "reqCreateCertificate", "reqSearch", "reqCreateGroup", "reqDeleteGroup", "reqUpdateGroup", "reqAddGroupMembers",
                "reqDeleteGroupMembers", "reqGetDraftList", "reqGetDraft", "reqSaveDraft", "reqDeleteDraft", "reqLabelItem", "reqCreateFolder", "reqDeleteFolder", "reqMoveFolder", "reqCopyFolder",
                "reqRenameFolder", "reqRestoreFolder", "reqMoveMessage", "reqCopyMessage", "reqMoveDocument", "reqCopyDocument", "reqSignDocument", "reqDeleteDocument", "reqRestoreDocument", "reqDownloadDocument",
                "reqRenameDocument", "reqGetDocumentVersion", "reqGetItemData", "reqGetNoteList", "reqCreateNote", "reqUpdateNote", "reqDeleteNote", "reqCreateSharedAccessLink", "reqSendSharedAccessLink",
                "reqDeleteSharedAccessLink", "reqCreateAndUpdateFolderAccess", "reqCreateGlobalFolderAccess", "reqGetSharedFolderList", "reqSetSharedFolderStatus", "reqDeleteSharedFolder", "reqNumberOfInvitations",
                "reqDeleteMessage", "reqRestoreMessage", "reqGetMessage", "reqCheckInbox", "reqUpdateMsgStatus", "reqGetNumberOfUnreadMsg", "reqSendConfirmEMail", "reqUpdateSortType", "reqUpdateUserSession",
                "reqGetUserSessionData", "reqGetUserUsageInfoData", "reqAccountTypes", "reqLogout", String.valueOf(200),
                String.valueOf(201), String.valueOf(202), String.valueOf(203),
                String.valueOf(301), String.valueOf(400), String.valueOf(302),
                String.valueOf(0), "reqSendSurveyResult" };

        StringUtils.replacePlaceholders(html, MapUtils.toMap(patterns, names), false);

        // set the login identifier
        HashMap<String, String> patternsToReplace = new HashMap<>();
        // %secsignid_encr% is in neither array and gets the session's login identifier as it is.
        patternsToReplace.put("%secsignid_encr%", sessionData.getLoginIdentifier());
        StringUtils.replacePlaceholders(html, patternsToReplace, false);
        Log.info("Pattern replacement in " + (System.currentTimeMillis() - t) + " milliseconds processed.");
    }

    protected String getRedirectUrl() {
        // Encodes the URL only when decoding leaves it unchanged, so an already encoded URL is not
        // encoded twice; e.g. a/b?x=1 is encoded, while a%2Fb decodes to a/b and is returned as
        // is. A null URL is returned as null.
        String redirectUrl = request.getRedirectUrl();
        if (redirectUrl != null && redirectUrl.equals(StringUtils.urlDecode(redirectUrl))) {
            return StringUtils.urlEncode(redirectUrl);
        }
        return redirectUrl;
    }
}
