/*
 * Serves an organization's single workflow protocol configuration over REST: GET returns it,
 * POST/PUT creates or updates it, and DELETE is refused. Read and write are each guarded by their
 * own session permission and answer 403 without it. buildProtocolConfig turns the request
 * parameters into a WorkflProtConf stamped with the orgId, the logged-in user and the current
 * time. Writes insert when the organization has no row, update when it has exactly one, and fail
 * when it has more.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.workflow.bo.WorkflProtConf;

public class WorkflowProtocolConfigResource extends WorkflowAccessBase {

    /**
     * Builds a configuration from the request parameters. The flags become true only for "true" in
     * any letter case. The two mask values are stored as absolute values, for example "-3" becomes
     * 3, and a non-numeric value makes parseInt throw. When pGroupId is true, empty mask
     * parameters are passed to setFieldsToNull; when it is false they are simply left unset.
     */
    private final WorkflProtConf buildProtocolConfig(boolean pGroupId) {
        final WorkflProtConf lWorkflProtConf = new WorkflProtConf();
        lWorkflProtConf.setOrgId(this.getOrgId());
        lWorkflProtConf.setModifiedBy(this.getLoggedInUserIdId());
        // Each build stamps the modifier and the time, so every insert or update records the
        // current user and moment.
        lWorkflProtConf.setModifiedDate(new Date());

        final List<String> lInvalidFields = new ArrayList<>();
        lWorkflProtConf.setAddIpAddress(Boolean.valueOf(this.getParameter("addipaddress")));
        lWorkflProtConf.setAddBrowserUserAgent(Boolean.valueOf(this.getParameter("addbrowserusragnt")));
        lWorkflProtConf.setAddTelefonNumber(Boolean.valueOf(this.getParameter("addtelefonnumber")));
        lWorkflProtConf.setAddEmailAddress(Boolean.valueOf(this.getParameter("addemailaddress")));
        lWorkflProtConf.setAddFullName(Boolean.valueOf(this.getParameter("addfullname")));
        lWorkflProtConf.setAddLtaInfo(Boolean.valueOf(this.getParameter("addltainfo")));
        lWorkflProtConf.setAddLoginInfo(Boolean.valueOf(this.getParameter("addlogininfo")));
        lWorkflProtConf.setAddAuthInfo(Boolean.valueOf(this.getParameter("addauthinfo")));
        lWorkflProtConf.setAddSigApprovalInfo(Boolean.valueOf(this.getParameter("addsigapprvinfo")));
        lWorkflProtConf.setAddWorkflowActionInfo(Boolean.valueOf(this.getParameter("addwflactioninfo")));
        lWorkflProtConf.setAddPrtfMetadata(Boolean.valueOf(this.getParameter("addprtfmetadata")));
        lWorkflProtConf.setAddEmailHistory(Boolean.valueOf(this.getParameter("addemailhistory")));
        lWorkflProtConf.setAddDownloadHistory(Boolean.valueOf(this.getParameter("adddownloadhistory")));
        lWorkflProtConf.setAddAcademicTitle(Boolean.valueOf(this.getParameter("addacademictitle")));
        lWorkflProtConf.setAddDateOfBirth(Boolean.valueOf(this.getParameter("adddateofbirth")));
        lWorkflProtConf.setAddPlaceOfBirth(Boolean.valueOf(this.getParameter("addplaceofbirth")));

        // Mask telefone number
        String lMaskTelefonNumberString = this.getParameter("masktelefonnumber");
        // An empty mask parameter is only recorded as invalid here; what happens to it depends on
        // pGroupId at the end.
        if(StringUtils.isEmpty(lMaskTelefonNumberString))
        {
            lInvalidFields.add("maskTelefonNumber");
        }
        else
        {
            int lMaskTelefonNumber = Integer.parseInt(lMaskTelefonNumberString);
            lWorkflProtConf.setMaskTelefonNumber(Integer.valueOf(Math.abs(lMaskTelefonNumber)));
        }

        // Mask email address
        String lMaskEmailAddressString = this.getParameter("maskemailaddress");
        if(StringUtils.isEmpty(lMaskEmailAddressString))
        {
            lInvalidFields.add("maskEmailAddress");
        }
        else
        {
            int lMaskEmailAddress = Integer.parseInt(lMaskEmailAddressString);
            lWorkflProtConf.setMaskEmailAddress(Integer.valueOf(Math.abs(lMaskEmailAddress)));
        }

        // Language
        final String lLanguageIdString = this.getParameter("languageid");
        if(StringUtils.isEmpty(lLanguageIdString))
        {
            // A missing language falls back to the id that LanguageHandler gives for "en"; a
            // non-numeric languageid makes Integer.valueOf throw.
            lWorkflProtConf.setLanguageId(Integer.valueOf(LanguageHandler.getId("en")));
        }
        else
        {
            lWorkflProtConf.setLanguageId(Integer.valueOf(lLanguageIdString));
        }

        if(pGroupId && !lInvalidFields.isEmpty()) {
            lWorkflProtConf.setFieldsToNull(lInvalidFields.toArray(new String[0]));
        }

        return lWorkflProtConf;
    }

    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_134;
    }

    /**
     * Only the collection path without parameters is accepted, and reading needs the get
     * permission; otherwise the request fails with 403.
     */
    @Override
    protected void handleGet(final RequestContext pCtx, final Connection pDbCon) throws SQLException, ServiceException, RestException {
        if(this.getPathParamCount() == 0)
        {
            if(this.session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",pCtx,pDbCon)) {
                this.data = this.toMap(this.getProtocolConf(this.getOrgId(),pCtx,pDbCon));
            }
            else
            {
                throw new RestException("User '" + this.session.getUserName() + "' is not allowed to get signature portal workflow protocol configuration.", 403);
            }
        }
        else
        {
            throw this.wrongParameterCountException();
        }
    }

    @Override
    protected void handlePostOrPut(final RequestContext pCtx, final Connection pDbCon) throws SQLException, ServiceException, RestException {
        // Upsert by organization: the row is looked up by orgId, and the same lookup object then
        // serves as the update criterion.
        if(this.session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration", pCtx, pDbCon))
        {
            final WorkflProtConf lRef = new WorkflProtConf();
            lRef.setOrgId(this.getOrgId());
            final WorkflProtConfService lProtConfService = new WorkflProtConfService(pCtx,this.getDaoSettings());
            final List<WorkflProtConf> lProtocolConfs = lProtConfService.find(lRef,pDbCon);

            if(lProtocolConfs.isEmpty())
            {
                // false here: a new row is inserted without calling setFieldsToNull, even if mask
                // values are empty.
                final WorkflProtConf lWorkflProtConf = this.buildProtocolConfig(false);
                try
                {
                    lProtConfService.insert(lWorkflProtConf, pDbCon);
                }
                catch (final DatabaseException e)
                {
                    throw this.serverErrorWithCauseException("Cannot insert workflow protocol config for org id " + this.getOrgId(), e);
                }
            }
            else
            {
                // More than one row for an organization is refused rather than updating all of
                // them.
                if(lProtocolConfs.size() > 1)
                {
                    throw serverErrorException("Cannot update workflow protocol configuration. Found " + lProtocolConfs.size() + " entries for org id " + this.getOrgId() + " in database. Must be exactly 1.");
                }

                // true here: empty mask parameters are passed to setFieldsToNull for the update.
                final WorkflProtConf lWorkflProtConf = this.buildProtocolConfig(true);

                try
                {
                    lProtConfService.update(lWorkflProtConf,lRef, pDbCon);
                }
                catch (DatabaseException e)
                {
                    throw this.serverErrorWithCauseException("Cannot update workflow protocol config for org id " + this.getOrgId(), e);
                }
            }
        }
        else
        {
            throw new RestException("User '" + this.session.getUserName() + "' is not allowed to update signature portal workflow protocol configuration.", 403);
        }
    }

    /**
     * Deleting is not offered; every DELETE is answered with method-not-allowed.
     */
    @Override
    protected void handleDelete(final RequestContext pCtx, final Connection pDbCon) throws RestException {
        // No action implemented
        throw this.methodNotAllowedException();
    }

    /**
     * No HTML page exists for this resource, so null is returned.
     */
    @Override
    public StringBuilder getIndexPage()
    {
        // No action implemented
        return null;
    }
}
