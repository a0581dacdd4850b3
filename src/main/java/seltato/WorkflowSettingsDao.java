/*
 * Keeps per-organization settings as WorkflowSettings rows, each holding an org id, a setting name
 * and a text value, and reads and writes them through the query-by-example methods inherited from
 * AbstractDao. A static, read-only table of default values lives alongside the DAO methods, but
 * none of the lookup methods consult it, so a caller that finds no row must fall back to
 * getDefaults itself. findSetting is the core lookup: getSettingValue unwraps its value, and
 * findAllSettings and getSettingsMap list every row of one organization. setSetting replaces a
 * value by first deleting every row for that org and name and then inserting one fresh row stamped
 * with the current date and, when known, the requesting user's id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowSettings;

/**
 * DAO for {@link WorkflowSettings} entries.
 *
 * @see WorkflowSettings
 */
public class WorkflowSettingsDao extends AbstractDao<WorkflowSettings> {
    
    /** Preset default settings. */
    private static Map<String, String> defaults;
    static {
        // Every value is kept as text. Booleans go through Boolean.toString and become "true" or
        // "false", numbers go through Integer.toString and become decimal strings, so callers must
        // parse them: Boolean.parseBoolean(getDefaults().get("showuser")) yields true. Each key
        // should appear only once, because a second put on the same key silently replaces the
        // first value.
        Map<String, String> m = new HashMap<>();
        m.put("showsignatureportalpages", Boolean.toString(true));
        m.put("showsignatureportalpage_unstarted_workflows", Boolean.toString(false));
        m.put("showsignatureportalpage_archive", Boolean.toString(true));
        m.put("showsignatureportalpage_deleted_workflows", Boolean.toString(true));
        m.put("showuser", Boolean.toString(true));
        m.put("showexternaluser", Boolean.toString(true));
        m.put("showusergroups", Boolean.toString(true));
        m.put("showplaceholder", Boolean.toString(true));
        m.put("showadhocsig_workflowtype", Boolean.toString(true));
        m.put("showcontexts_workflowtype", Boolean.toString(true));
        m.put("showtemplates_workflowtype", Boolean.toString(true));
        m.put("showstepbystepexternpages", Boolean.toString(true));
        m.put("showexterninfopage", Boolean.toString(false));
        m.put("externprocurabbrv", Boolean.toString(false));
        m.put("showdwnlprotocolbtn", Boolean.toString(false));
        m.put("notificationnotimeout", Boolean.toString(false));
        m.put("showdownloadbtn_status_external_signer", Boolean.toString(true));
        m.put("showdownloadbtn_status_finished", Boolean.toString(false));
        m.put("showdownloadbtn_status_external_signer_finished", Boolean.toString(false));
        m.put("enforcepdfonly", Boolean.toString(false));
        m.put("signature_verification_newest_sig_first", Boolean.toString(true));
        m.put("verifyacceptqualsigonly", Boolean.toString(false));
        m.put("verifyacceptqualsigwarning", Boolean.toString(true));
        m.put("verifyacceptqualsigignore", Boolean.toString(false));
        m.put("unsignedpdfdocversionserror", Boolean.toString(false));
        m.put("unsignedpdfdocversionswarning", Boolean.toString(true));
        m.put("unsignedpdfdocversionsignore", Boolean.toString(false));
        m.put("untrustedissuercerterror", Boolean.toString(true));
        m.put("untrustedissuercertwarning", Boolean.toString(false));
        m.put("untrustedissuercertignore", Boolean.toString(false));
        m.put("unknownissuercerterror", Boolean.toString(true));
        m.put("unknownissuercertwarning", Boolean.toString(false));
        m.put("unknownissuercertignore", Boolean.toString(false));
        m.put("workflow_declinable", Boolean.toString(true));
        m.put("workflow_declinable_ext_user", Boolean.toString(true));
        m.put("anonymize_externaluser", Boolean.toString(true));
        // A few entries hold free text rather than a boolean or a number, such as this one and
        // signer_role_in_workflow, so parsing them as booleans would always give false.
        m.put("signme_phonenr_allowed_shadow_accounts", "signme_mobilephonenr");
        m.put("secsigner_signeddocs_must_be_approved", Boolean.toString(true));
        // Integer-valued defaults are stored as decimal strings; here the string is "0", and
        // Integer.parseInt turns it back into 0.
        m.put("secsigner_certificate_expiration_warning", Integer.toString(0));
        m.put("secsigner_certificate_expiration_warning_max_count", Integer.toString(1));
        m.put("assign_user_secsigner_certificates", Boolean.toString(false));
        m.put("allow_rem_sig_account_internaluser", Boolean.toString(true));
        m.put("signme_shadowaccounts_internaluser", Boolean.toString(false));
        m.put("signme_shadowaccounts_externaluser", Boolean.toString(false));
        m.put("allow_rem_sig_account_externaluser", Boolean.toString(true));
        m.put("store_remotesigprov_account_externaluser", Boolean.toString(true));
        m.put("store_remotesigprov_accountdata_in_profile", Boolean.toString(false));
        m.put("delete_remotesigprov_account_internaluser_inactive", Integer.toString(0));
        m.put("delete_remotesigprov_account_externaluser_inactive", Integer.toString(0));
        m.put("remotesigprov_account_ident_expiration_warning", Integer.toString(0));
        m.put("remotesigprov_account_ident_expiration_warning_max_count", Integer.toString(1));
        m.put("remotesignature_timeadjust", Integer.toString(0));
        m.put("signature_pdfestsigbytelen", Integer.toString(70000));
        m.put("forms_feature_enabled", Boolean.toString(false));
        // The value is one comma-separated string with a space after each comma, so a caller
        // splitting on "," has to trim each part before comparing.
        m.put("alloweduplfileext", "PDF, PNG, JPG, JEPG, GIF");
        m.put("allow_pdf_document_merge", Boolean.toString(false));
        // String.valueOf(Boolean.FALSE) gives the same "false" text as Boolean.toString(false), so
        // this entry reads exactly like the other boolean defaults.
        m.put("convert_documents", String.valueOf(Boolean.FALSE));
        m.put("add_protocol_to_simple_signed_documents", Boolean.toString(false));
        m.put("add_protocol_to_all_documents", Boolean.toString(false));
        m.put("inform_workflow_starter_days_before_portfolio_deletion", Integer.toString(0));
        m.put("fixed_signature_image_enabled", Boolean.toString(false));
        m.put("fixed_signature_images_activated_from_days", Integer.toString(0));
        m.put("fixed_signature_images_activated_from_days_reminder", Integer.toString(0));
        m.put("signer_role_in_workflow", "signer_role_norole");
        m.put("addvrfyreportinzip_starter", Boolean.toString(true));
        m.put("addvrfyreportinzip_observer", Boolean.toString(true));
        m.put("addvrfyreportinzip_signer", Boolean.toString(true));
        m.put("addvrfyreportinzip_external", Boolean.toString(true));
        m.put("addvrfyreportinzip_directsig", Boolean.toString(true));
        m.put("addprotocolinzip_starter", Boolean.toString(true));
        m.put("addprotocolinzip_observer", Boolean.toString(true));
        m.put("addprotocolinzip_signer", Boolean.toString(false));
        m.put("addprotocolinzip_external", Boolean.toString(false));
        m.put("addprotocolinzip_directsig", Boolean.toString(false));
        m.put("adddocumentsinzip_starter", Boolean.toString(true));
        m.put("adddocumentsinzip_observer", Boolean.toString(true));
        m.put("adddocumentsinzip_signer", Boolean.toString(true));
        m.put("adddocumentsinzip_external", Boolean.toString(true));
        m.put("adddocumentsinzip_directsig", Boolean.toString(false));
        m.put("addsignaturesinzip_starter", Boolean.toString(true));
        m.put("addsignaturesinzip_observer", Boolean.toString(true));
        m.put("addsignaturesinzip_signer", Boolean.toString(true));
        m.put("addsignaturesinzip_external", Boolean.toString(true));
        m.put("addsignaturesinzip_directsig", Boolean.toString(true));
        m.put("genzipforsingledoc_starter", Boolean.toString(false));
        m.put("genzipforsingledoc_observer", Boolean.toString(false));
        m.put("genzipforsingledoc_signer", Boolean.toString(false));
        m.put("genzipforsingledoc_external", Boolean.toString(false));
        m.put("genzipforsingledoc_directsig", Boolean.toString(false));
        m.put("allowedexternaluser_initials", Boolean.toString(true));
        m.put("allowedexternaluser_simplesig", Boolean.toString(true));
        m.put("allowedexternaluser_remote_simplesig", Boolean.toString(false));
        m.put("allowedexternaluser_remote_advsig", Boolean.toString(false));
        m.put("allowedexternaluser_remote_qualsig", Boolean.toString(true));
        m.put("allowedexternaluser_remote_seal", Boolean.toString(false));
        m.put("allowedexternaluser_secsigner", Boolean.toString(false));
        m.put("allowed_postalfinish_extuser_initals", Boolean.toString(false));
        m.put("allowed_postalfinish_extuser_simplesig", Boolean.toString(false));
        m.put("allowed_postalfinish_extuser_remote_simplesig", Boolean.toString(false));
        m.put("allowed_postalfinish_extuser_remote_advsig", Boolean.toString(true));
        m.put("allowed_postalfinish_extuser_remote_qualsig", Boolean.toString(true));
        m.put("allowed_postalfinish_extuser_remote_seal", Boolean.toString(false));
        m.put("allowed_postalfinish_extuser_viewcheck", Boolean.toString(false));
        m.put("allowed_postalfinish_extuser_checkdocuments", Boolean.toString(false));
        m.put("allowed_postalfinish_extuser_uploaddocuments", Boolean.toString(false));
        m.put("showerrormsg_in_modal_dlg", Boolean.toString(false));
        m.put("clearerrormsg_in_seconds", Integer.toString(10));
        m.put("show_signing_tutorial", Boolean.toString(true));
        m.put("dnscheck_email_address", Boolean.toString(false));
        m.put("redirecturl_add_portfolioid", Boolean.toString(false));
        // HashMap accepts a null value, so this key is present with no value: get returns null,
        // just as for an unknown key, while containsKey returns true.
        m.put("default_workflow_name_pattern", null);
        m.put("showdocname_in_sigrequest_list", Boolean.toString(false));
        m.put("showdocname_in_startedworkflow_list", Boolean.toString(true));
        m.put("show_unstarted_workflows_in_startedworklow_list", Boolean.toString(false));
        m.put("workflow_starter_overrides_seal_config", Boolean.toString(false));
        m.put("signature_portal_api_overrides_seal_config", Boolean.toString(false));
        m.put("workflow_starter_overrides_wrflstarter_mail_config", Boolean.toString(false));
        m.put("signature_portal_api_overrides_wrflstarter_mail_config", Boolean.toString(false));
        m.put("workflow_starter_overrides_signer_mail_config", Boolean.toString(false));
        m.put("signature_portal_api_overrides_signer_mail_config", Boolean.toString(false));
        m.put("mailaddressoncancl_adddocuments",  Boolean.toString(true));
        m.put("mailaddressoncancl_addsignatures", Boolean.toString(true));
        m.put("mailaddressoncancl_addvrfyreport", Boolean.toString(true));
        m.put("mailaddressoncancl_addprotocol",   Boolean.toString(true));
        m.put("mailaddressonerror_adddocuments",  Boolean.toString(true));
        m.put("mailaddressonerror_addsignatures", Boolean.toString(true));
        m.put("mailaddressonerror_addvrfyreport", Boolean.toString(true));
        m.put("mailaddressonerror_addprotocol",   Boolean.toString(true));
        m.put("signer_mail_documents_zip", Boolean.toString(true));
        m.put("signer_mail_documents_as_attachment", Boolean.toString(true));
        m.put("signer_mail_documents_as_download_link", Boolean.toString(false));
        m.put("external_user_mail_documents_zip", Boolean.toString(true));
        m.put("external_user_mail_documents_as_attachment", Boolean.toString(true));
        m.put("external_user_mail_documents_as_download_link", Boolean.toString(false));
        m.put("workflow_starter_mail_documents_zip", Boolean.toString(true));
        m.put("workflow_starter_mail_documents_as_attachment", Boolean.toString(true));
        m.put("workflow_starter_mail_documents_as_download_link", Boolean.toString(false));
        m.put("workflow_manager_mail_documents_zip", Boolean.toString(true));
        m.put("workflow_manager_mail_documents_as_attachment", Boolean.toString(true));
        m.put("workflow_manager_mail_documents_as_download_link", Boolean.toString(false));
        m.put("workflow_observer_mail_documents_zip", Boolean.toString(true));
        m.put("workflow_observer_mail_documents_as_attachment", Boolean.toString(true));
        m.put("workflow_observer_mail_documents_as_download_link", Boolean.toString(false));
        m.put("archive_mail_documents_zip", Boolean.toString(true));
        m.put("workflow_error_mail_documents_zip", Boolean.toString(true));
        m.put("workflow_cancel_mail_documents_zip", Boolean.toString(true));
        m.put("seal-approval-no-auth", Boolean.toString(true));
        m.put("seal-approval-auth-sms-otp", Boolean.toString(false));
        m.put("seal-approval-auth-mail-otp", Boolean.toString(false));
        m.put("seal-approval-auth-password", Boolean.toString(false));
        // String.valueOf(1) produces "1", the same text Integer.toString(1) would give.
        m.put("sig_approval_for_seal", String.valueOf(1));
        m.put("allow_search_external_user", Boolean.toString(true));
        m.put("decrypt_purview_pdfs", Boolean.toString(false));

        // Wrapping the map makes the published view read-only, so put or remove through
        // getDefaults throws UnsupportedOperationException. The backing map m is referenced
        // nowhere else, so the defaults cannot change after class initialization.
        defaults = Collections.unmodifiableMap(m);
    }
    
    /**
     * Returns the same shared read-only map on every call; a caller that needs to merge in
     * organization values should copy it into a new map first.
     */
    public static Map<String, String> getDefaults() {
        return defaults;
    }
    
    /** Creates a WorkflowSettingsDao with the given request context and DAO settings.
     *
     * @param requestContext The context of the current request.
     * @param daoSettings The DAO settings.
     */
    public WorkflowSettingsDao(RequestContext requestContext, DaoSettings daoSettings) {
        // setSetting later reads the inherited requestContext to find the user who made the
        // change, so a null context is tolerated but leaves changedBy unset.
        super(requestContext, daoSettings);
    }

    @Override
    protected WorkflowSettings create() {
        return new WorkflowSettings();
    }

    @Override
    public void save(Entity entity, Connection connection) throws ServiceException, FieldValidationException, SQLException {
        // setSetting inserts its new row through this override, so every setting row it writes
        // passes false as keepId.
        super.save(entity, connection, false /*keepId*/);
    }

    /** Tries to find the setting specified by {@code name} for the organization specified by {@code orgId}.
     *
     * @param name defines setting to be retrieved.
     * @param orgId the organization whose setting is requested.
     * @param connection database connection to send request to.
     * @return Found WorkflowSettings-object containing setting-value specified by {@code name}, or {@code null} if none was found
     * @throws ServiceException if {@code orgId} or {@code name} is {@code null}, or more than one matching entry exists in DB
     */
    public WorkflowSettings findSetting(String name, Long orgId, Connection connection) throws ServiceException, SQLException {
        // orgId is checked before name, so when both are null the message speaks of the org id and
        // names the setting as 'null'.
        if (orgId == null) {
            throw new ServiceException("Cannot get the workflow setting '" + name + "'. Org ID is null.");
        }
        if (name == null) {
            throw new ServiceException("Cannot get the workflow setting. Setting name is null.");
        }
        // Only orgId and name are set on the probe object, and these two fields are what
        // findByExample is given to match against.
        WorkflowSettings example = new WorkflowSettings();
        example.setOrgId(orgId);
        example.setName(name);
        List<WorkflowSettings> entries = findByExample(example, connection);
        // Zero matches return null, one match returns that row, and more than one throws. For
        // example, two rows named "showuser" for org 5 raise the code-115 exception with the text
        // "Found 2 instances ... Must be exactly 1."
        if (entries.isEmpty()) {
            return null;
        } else if (entries.size() > 1) {
            throw new ServiceException(
                    115,
                    "Found " + entries.size() + " instances of WorkflowSettings in database for name '" + name
                            + "' and Org ID '" + orgId + "'. Must be exactly 1.");
        } else {
            return entries.get(0);
        }
    }

    /** Tries to find value for requested setting name and given organization.
     *
     * @return Value of setting for organization, or {@code null} if none was found
     * @throws ServiceException if {@code orgId} or {@code name} is {@code null}, or more than one matching entry exists in DB
     */
    public String getSettingValue(String name, Long orgId, Connection connection) throws ServiceException, SQLException {
        // A null result has two causes that cannot be told apart here: no row exists, or a row
        // exists whose value is null. Defaults are not applied in either case.
        WorkflowSettings setting = findSetting(name, orgId, connection);
        if(setting != null) {
            return setting.getValue();
        }
        return null;
    }

    /** Tries to find all workflowsettings.
     *
     * @param orgId The organization for whom to return the list.
     * @param connection database connection to send request to.
     * @return Found list of WorkflowSettings-objects
     * @throws ServiceException if orgId is {@code null}
     */
    @NotNull
    public List<WorkflowSettings> findAllSettings(Long orgId, Connection connection) throws ServiceException, SQLException {
        // Only orgId is set on the probe, so every setting row of the organization is returned,
        // and the list may be empty.
        if (orgId == null) {
            throw new ServiceException("Cannot get list ofworkflow settings. Org ID is null.");
        }
        WorkflowSettings example = new WorkflowSettings();
        example.setOrgId(orgId);
        return findByExample(example, connection);
    }
    
    /** Tries to find all workflowsettings.
     *
     * @param orgId The organization for whom to return the list.
     * @param connection database connection to send request to.
     * @return Found map of setting-name -&gt; setting-value
     * @throws ServiceException if orgId is {@code null}
     * @see #findAllSettings(java.lang.Long, java.sql.Connection)
     */
    public Map<String, String> getSettingsMap(Long orgId, Connection connection) throws ServiceException, SQLException  {
        // Names missing from the database are simply absent from the map and are not filled in
        // from the defaults. If two rows share a name, the one that comes later in the list
        // overwrites the earlier value.
        Map<String, String> map = new HashMap<>();
        List<WorkflowSettings> allSettings = findAllSettings(orgId, connection);
        for (WorkflowSettings workflowSettings : allSettings) {
            map.put(workflowSettings.getName(), workflowSettings.getValue());
        }
        return map;
    }

    /** Sets (or resets) a workflowsetting on an organization.
     * If a setting for name already exists, delete all entries in DB.
     * Then saves new workflow setting.
     *
     * @param settingName name of the setting
     * @param settingValue value of setting {@code settingName}
     * @param orgId The organization on whom to set this setting.
     * @param connection database connection to send request to.
     * @throws ServiceException if orgId or settingName is {@code null}, or deleting or saving fails
     */
    public void setSetting(String settingName, String settingValue, Long orgId, Connection connection) throws ServiceException {
        // The method declares only ServiceException, so the SQL and database failures raised below
        // are caught and rethrown as ServiceException.
        if (orgId == null) {
            throw new ServiceException("Cannot update the workflow setting '" + settingName + "'. Org ID is null.");
        }
        if (settingName == null) {
            throw new ServiceException("Cannot update the workflow setting. Setting name is null.");
        }
        
        WorkflowSettings example = new WorkflowSettings();
        example.setOrgId(orgId);
        example.setName(settingName);
        long deleteCount;
        // Deleting every row that matches org and name, rather than updating one, also clears
        // duplicates that would otherwise make findSetting throw.
        try {
            deleteCount = deleteByExample(example, connection);
        } catch (ServiceException | SQLException e) {
            throw new ServiceException("Cannot delete existing entries in WorkflowSettings for '" + settingName + "'.");
        }
        // The count is 0 when the setting is written for the first time, and greater than 1 when
        // duplicates existed before.
        Log.debug("Deleted " + deleteCount + " entries in WorkflowSettings to store a new entry for '" + settingName + "'.");
        
        WorkflowSettings workflowSettings = new WorkflowSettings();
        workflowSettings.setOrgId(orgId);
        workflowSettings.setName(settingName);
        // settingValue is not checked, so a null value is stored as given, and getSettingValue
        // will later return null for it.
        workflowSettings.setValue(settingValue);
        workflowSettings.setChangeDate(new Date());
        // The changing user is recorded only when both the request context and its user are
        // present; otherwise changedBy keeps whatever a new WorkflowSettings holds.
        if((requestContext != null) && (requestContext.getUser() != null)) {
            workflowSettings.setChangedBy(requestContext.getUser().getId());
        }
        // The delete and the insert run as separate statements on the same connection, so whether
        // they commit together depends on that connection's transaction settings. The cause of a
        // failed insert is kept as e, and its message is appended to the new message.
        try {
            save(workflowSettings, connection);
        } catch (DatabaseException | ServiceException | SQLException e) {
            throw new ServiceException("Cannot insert entry in WorkflowSettings for '" + settingName + "': " + e.getMessage(), e);
        }
    }

}
