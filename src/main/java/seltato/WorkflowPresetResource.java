/*
 * Serves a REST resource for an organization's workflow presets. GET returns one preset with its
 * linked generic user groups and default user group, or the list of all presets. POST/PUT creates
 * a preset, updates one (its fields, its enabled status or its group links) or renumbers the menu
 * order, and DELETE removes presets. Each operation first calls checkDataAccess with its own
 * action key, then works through WorkflowPresetDao or PresetGroupLinker scoped to getOrgId().
 * Request parameters become a WorkflowPreset in buildPresetFromRequest, and presets become
 * response maps in toPresetMap, which the handlers store in the inherited data field that
 * getIndexPage renders.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

public class WorkflowPresetResource extends AbstractSingleResource {

    /**
     * Creates a new preset from the request parameters, then refreshes the preset cache, the
     * sessions and the organization theme so the new preset shows up, and returns it in the same
     * map shape that GET uses.
     */
    private final Map<String, Object> createPreset(final RequestContext pCtx, final Connection pDbCon) throws RestException, ServiceException, SQLException {

        // Check action rights
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset", pCtx, pDbCon);
        // Passing null marks this as a create: the builder sets serverDefault to false and the
        // current orgId, and it skips the checks that apply only to updates.
        final WorkflowPreset lWorkflowPresetFromBody = this.buildPresetFromRequest(null);
        final WorkflowPresetDao lWorkflowPresetDao = new WorkflowPresetDao(pCtx,getDaoSettings());

        try {

            // The map is built from the same object after the insert, so its "id" holds whatever
            // the DAO sets on insert; a database failure becomes a server error before any cache
            // or session is touched.
            lWorkflowPresetDao.insert(lWorkflowPresetFromBody,pDbCon);

        }
        catch (final DatabaseException e)
        {
            Log.error(e,"Cannot insert workflow preset");
            throw this.serverErrorWithCauseException("Cannot insert workflow preset",e);
        }

        // Call cache updater
        final WorkflowPresetCacheUpdater lCacheUpd = new WorkflowPresetCacheUpdater(pCtx,this.getDaoSettings());
        // The cache refresh has to run after the insert has succeeded, otherwise the cache would
        // still hold the old preset set.
        lCacheUpd.refresh(pDbCon);

        this.refreshAllSessions();

        // The second argument true is passed to reload for this organization's theme, which is
        // called after every create, update and delete.
        pCtx.getOrgTheme(this.getOrgId()).reload(pDbCon,true);
        return this.toPresetMap(lWorkflowPresetFromBody);
    }

    /**
     * Builds a preset holding only the values taken from the request. A null argument means
     * create; a loaded preset means update, and its serverDefault flag decides which fields may
     * change. Boolean.valueOf yields true only for "true" in any letter case, so a missing flag
     * parameter becomes false. Fields whose input fails a check are collected and handed to
     * setFieldsToNull.
     */
    private final WorkflowPreset buildPresetFromRequest(final WorkflowPreset pWorkflowPresetFromDb)
    {
        final WorkflowPreset lWorkflowPresetFromBody = new WorkflowPreset();

        // Only on create are serverDefault and orgId set; an update body leaves them unset.
        if(pWorkflowPresetFromDb == null) {
            lWorkflowPresetFromBody.setServerDefault(Boolean.FALSE);
            lWorkflowPresetFromBody.setOrgId(this.getOrgId());
        }

        final String lPresetName = this.getParameter("presetName");
        final String lInfo = this.getParameter("infoText");
        final String lShowMenuItem = this.getParameter("showMenuItem");
        final String lMenuItemLabel = this.getParameter("menuItemLabel");
        final String lMenuItemIndex = this.getParameter("menuItemIndex");
        final String lShowTabAdvanced = this.getParameter("showTabAdvanced");
        final String lShowTabProfile = this.getParameter("showTabProfile");
        final String lShowTabAuth = this.getParameter("showTabAuth");
        final String lShowTabRestriction = this.getParameter("showTabRestriction");
        final String lShowTabEmail = this.getParameter("showTabSignerEmail");
        final String lShowTabPage = this.getParameter("showTabSigPage");
        final String lShowTabForm = this.getParameter("showTabFormRequest");
        final String lShowTabUpload = this.getParameter("showTabUpload");
        final String lShowTabProcuration = this.getParameter("showTabProcuration");
        final String lDirectSig = this.getParameter("directSignature");
        final String lAllowedActType = this.getParameter("allowedActTypeId");
        final String lAllowTypeSelect = this.getParameter("allowTypeSelect");
        final String lAllowWfName = this.getParameter("allowName");
        final String lShowMaintainOrderSigner = this.getParameter("showMntOrderSigner");
        final String lShowAllPosEditableBySigner = this.getParameter("showPosEditSigner");
        final String lShowWorkflowName = this.getParameter("showName");
        final String lShowWorkflowEmailTemplate = this.getParameter("showEmailTemplates");
        final String lShowWorkflowSeal = this.getParameter("showSealSettings");
        final String lShowWorkflowInform = this.getParameter("showInformSettings");
        final String lShowWorkflowReports = this.getParameter("showManager");
        final String lShowWorkflowNote = this.getParameter("showNote");
        final String lShowWorkflowTermination = this.getParameter("showActTermination");

        lWorkflowPresetFromBody.setShowMenuItem(Boolean.valueOf(lShowMenuItem));
        // A missing or empty index becomes 0. A non-numeric value makes Long.valueOf throw
        // NumberFormatException, and the method does not catch it.
        if(StringUtils.isNotEmpty(lMenuItemIndex)) {
            lWorkflowPresetFromBody.setMenuItemIndex(Long.valueOf(lMenuItemIndex));
        }
        else
        {
            lWorkflowPresetFromBody.setMenuItemIndex(Long.valueOf(0));
        }

        // For a server default preset only showMenuItem and menuItemIndex are copied from the
        // request, so a request cannot change its name, texts, tabs or the other flags.
        if(pWorkflowPresetFromDb == null || BooleanUtils.isNotTrue(pWorkflowPresetFromDb.getServerDefault())) // Server default monde rules must not be edited.
        {
            lWorkflowPresetFromBody.setPresetName(lPresetName);
            lWorkflowPresetFromBody.setInfoText(lInfo);
            lWorkflowPresetFromBody.setMenuItemLabel(lMenuItemLabel);
            lWorkflowPresetFromBody.setShowTabAdvanced(Boolean.valueOf(lShowTabAdvanced));
            lWorkflowPresetFromBody.setShowTabProfile(Boolean.valueOf(lShowTabProfile));
            lWorkflowPresetFromBody.setShowTabAuthentication(Boolean.valueOf(lShowTabAuth));
            lWorkflowPresetFromBody.setShowTabRestrictions(Boolean.valueOf(lShowTabRestriction));
            lWorkflowPresetFromBody.setShowTabSignerEmail(Boolean.valueOf(lShowTabEmail));
            lWorkflowPresetFromBody.setShowTabSignaturePage(Boolean.valueOf(lShowTabPage));
            lWorkflowPresetFromBody.setShowTabFormRequest(Boolean.valueOf(lShowTabForm));
            lWorkflowPresetFromBody.setShowTabUpload(Boolean.valueOf(lShowTabUpload));
            lWorkflowPresetFromBody.setShowTabProcuration(Boolean.valueOf(lShowTabProcuration));
            lWorkflowPresetFromBody.setDirectSignature(Boolean.valueOf(lDirectSig));

            // Collects the names of the fields that fail a check, so those fields can be handed to
            // setFieldsToNull in one call.
            final List<String> lFailureFields = new ArrayList<>();
            if(!StringUtils.isEmpty(lAllowedActType)) {
                final Long lSignatureType = Long.valueOf(lAllowedActType);

                // -1 is treated as "no type": "-1" adds allowedActTypeId to the failure list, "7"
                // stores 7, and an empty parameter leaves the field unset without adding it.
                if(lSignatureType == -1L)
                {
                    lFailureFields.add("allowedActTypeId");
                }
                else {
                    lWorkflowPresetFromBody.setAllowedActTypeId(lSignatureType);
                }
            }
            lWorkflowPresetFromBody.setAllowTypeSelect(Boolean.valueOf(lAllowTypeSelect));
            lWorkflowPresetFromBody.setAllowName(Boolean.valueOf(lAllowWfName));
            lWorkflowPresetFromBody.setShowMaintainOrderSigners(Boolean.valueOf(lShowMaintainOrderSigner));
            lWorkflowPresetFromBody.setShowPosEditBySigner(Boolean.valueOf(lShowAllPosEditableBySigner));
            lWorkflowPresetFromBody.setShowName(Boolean.valueOf(lShowWorkflowName));
            lWorkflowPresetFromBody.setShowEmailTemplates(Boolean.valueOf(lShowWorkflowEmailTemplate));
            lWorkflowPresetFromBody.setShowSealSettings(Boolean.valueOf(lShowWorkflowSeal));
            lWorkflowPresetFromBody.setShowInformSettings(Boolean.valueOf(lShowWorkflowInform));
            lWorkflowPresetFromBody.setShowManagers(Boolean.valueOf(lShowWorkflowReports));
            lWorkflowPresetFromBody.setShowNote(Boolean.valueOf(lShowWorkflowNote));
            lWorkflowPresetFromBody.setShowActionTermination(Boolean.valueOf(lShowWorkflowTermination));

            // Only an update requires infoText and menuItemLabel; if either is empty, its name is
            // added to the failure list.
            if(pWorkflowPresetFromDb != null) { // Actual update => Check
                if (StringUtils.isEmpty(lWorkflowPresetFromBody.getInfoText()))
                {
                    lFailureFields.add("infoText");
                }
                if (StringUtils.isEmpty(lWorkflowPresetFromBody.getMenuItemLabel())){
                    lFailureFields.add("menuItemLabel");
                }
            }

            // Called even when the list is empty, so setFieldsToNull always gets an array,
            // possibly of length 0.
            lWorkflowPresetFromBody.setFieldsToNull(lFailureFields.toArray(new String[0]));
        }

        return lWorkflowPresetFromBody;
    }

    /**
     * Flattens a preset into the response map. Name, info text and menu label go through
     * WorkflowPresetDao.translate with the request language, and the other values are copied as
     * they are, some under different keys (for example allowedActTypeId becomes "sigType").
     */
    private final Map<String, Object> toPresetMap(WorkflowPreset pWorkflowPreset) {
        final Map<String, Object> lPresetMap = new HashMap<>();
        lPresetMap.put("id",pWorkflowPreset.getId());
        lPresetMap.put("header", WorkflowPresetDao.translate(pWorkflowPreset, pWorkflowPreset.getPresetName(),this.getLanguage()));
        lPresetMap.put("infotext", WorkflowPresetDao.translate(pWorkflowPreset, pWorkflowPreset.getInfoText(), this.getLanguage()));
        lPresetMap.put("showMenuItem", pWorkflowPreset.getShowMenuItem());
        lPresetMap.put("menuItemLabel", WorkflowPresetDao.translate(pWorkflowPreset, pWorkflowPreset.getMenuItemLabel(), this.getLanguage()));
        lPresetMap.put("menuItemIndex", pWorkflowPreset.getMenuItemIndex());
        lPresetMap.put("serverDefault", pWorkflowPreset.getServerDefault());
        lPresetMap.put("directSignature", pWorkflowPreset.getDirectSignature());
        lPresetMap.put("tabAdvanced", pWorkflowPreset.getShowTabAdvanced());
        lPresetMap.put("tabAuthentication", pWorkflowPreset.getShowTabAuthentication());
        lPresetMap.put("tabRestrictions", pWorkflowPreset.getShowTabRestrictions());
        lPresetMap.put("tabSignerEmail",pWorkflowPreset.getShowTabSignerEmail());
        lPresetMap.put("tabSignaturePage", pWorkflowPreset.getShowTabSignaturePage());
        lPresetMap.put("tabFormRequest", pWorkflowPreset.getShowTabFormRequest());
        lPresetMap.put("tabUpload",pWorkflowPreset.getShowTabUpload());
        lPresetMap.put("tabProfile", pWorkflowPreset.getShowTabProfile());
        lPresetMap.put("tabProcuration", pWorkflowPreset.getShowTabProcuration());
        lPresetMap.put("sigType", pWorkflowPreset.getAllowedActTypeId());
        lPresetMap.put("wfTypeSelect", pWorkflowPreset.getAllowTypeSelect());
        lPresetMap.put("wfName",pWorkflowPreset.getAllowName());
        lPresetMap.put("showMaintainOrderSigners",pWorkflowPreset.getShowMaintainOrderSigners());
        lPresetMap.put("showAllPosEditableBySigner",pWorkflowPreset.getShowPosEditBySigner());
        lPresetMap.put("showWfName",pWorkflowPreset.getShowName());
        lPresetMap.put("showWfEmailTemplates", pWorkflowPreset.getShowEmailTemplates());
        lPresetMap.put("showWfSealSettings", pWorkflowPreset.getShowSealSettings());
        lPresetMap.put("showWfInformSettings", pWorkflowPreset.getShowInformSettings());
        lPresetMap.put("showWfManagers", pWorkflowPreset.getShowManagers());
        lPresetMap.put("showWfNote",pWorkflowPreset.getShowNote());
        lPresetMap.put("showWfActionTermination",pWorkflowPreset.getShowActionTermination());

        // Adds the active status derived from showMenuItem, so the enabled state and the menu
        // visibility are the same flag.
        this.putActiveStatus(pWorkflowPreset.getShowMenuItem(), lPresetMap);

        return lPresetMap;
    }

    /**
     * Returns all presets of the current organization, keyed by id string, in ascending
     * menuItemIndex order; if none are found the map is empty.
     */
    private final Map<String, Object> listPresets(final RequestContext pCtx, final Connection pDbCon) throws RestException, SQLException {
        // Check action rights
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList", pCtx, pDbCon);
        final WorkflowPresetDao lWorkflowPresetDao = new WorkflowPresetDao(pCtx,getDaoSettings());

        final WorkflowPreset lWflPreset = new WorkflowPreset();
        lWflPreset.setOrgId(getOrgId());
        // The sort comes from the database query; the LinkedHashMap below keeps that order in the
        // response.
        lWflPreset.setOrderBy("menuItemIndex ASC");
        final List<WorkflowPreset> lWflPresets = lWorkflowPresetDao.find(lWflPreset, pDbCon);
        final Map<String, Object> lWorkflowPresetListMap = new LinkedHashMap<>();

        for(final WorkflowPreset lWorkflowPresetFromList:lWflPresets
        ) {
            final Map<String, Object> lWorkflowPreset = this.toPresetMap(lWorkflowPresetFromList);
            // Keys are id strings, which matches the keys that the group list in getPresetDetails
            // uses.
            lWorkflowPresetListMap.put(lWorkflowPresetFromList.getId().toString(), lWorkflowPreset);
        }

        return lWorkflowPresetListMap;
    }

    /**
     * Returns the preset map with two extras: the linked generic user groups under "genericgroups"
     * and the default user group id and its REST URL. loadPreset throws not-found when the id is
     * not in the current organization, and a link to a group of another organization fails the
     * whole request.
     */
    private final Map<String, Object> getPresetDetails(Long pWorkflowPresetId, final RequestContext pCtx, final Connection pDbCon) throws RestException, SQLException, ServiceException {
        // Check action rights
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails", pCtx, pDbCon);
        final Long lOrgId = this.getOrgId();
        final PresetGroupLinker lLinkHandler = new PresetGroupLinker(pCtx,getDaoSettings());
        final GenericUserGroupDao lGenGroupDao = new GenericUserGroupDao(pCtx,getDaoSettings());

        // Must run before the group links are read, so an unknown id or an id from another
        // organization is rejected as not found.
        final WorkflowPreset lWorkflowPresetFromDb = this.loadPreset(pWorkflowPresetId,pCtx,pDbCon);
        final Map<String, Object> lPresetMap = this.toPresetMap(lWorkflowPresetFromDb);

        // Get preset group list
        final WflPresetGrps lFromPresetGroupLink = new WflPresetGrps();
        lFromPresetGroupLink.setPresetId(pWorkflowPresetId);
        final List<WflPresetGrps> lPresetGroupLinks = lLinkHandler.find(lFromPresetGroupLink,pDbCon);

        // When the preset has no links, "genericgroups" is left out of the map entirely, not set
        // to an empty map.
        if(!lPresetGroupLinks.isEmpty())
        {
            final Map<String, Object> lGenGroupList = new HashMap<>();
            for(final WflPresetGrps wflPresetGrps:lPresetGroupLinks) {
                // Fetch the linked group from db
                final GenericUserGroup lFromDb = lGenGroupDao.findById(wflPresetGrps.getUserGroupId(), pDbCon);
                // Check if organization is correct
                if(!lFromDb.getOrgId().equals(lOrgId)) {
                    // Every linked group is checked against the current orgId; one mismatch aborts
                    // the request, even if other groups were already added.
                    throw serverErrorException("Cannot get workflow preset details as it is linked to another group of a different org.");
                }
                else
                {
                    final Map<String, Object> lGenUserGroup = this.toMap(lFromDb, lGenGroupDao, pDbCon);
                    lGenGroupList.put(lFromDb.getId().toString(), lGenUserGroup);
                }
            }
            lPresetMap.put("genericgroups",lGenGroupList);
        }

        // Direct signature with a set signature type takes the default group from the signature
        // base whose template name matches that type's key. Otherwise a new DefaultUserGroup
        // supplies the id.
        if(BooleanUtils.isTrue(lWorkflowPresetFromDb.getDirectSignature()) && lWorkflowPresetFromDb.getAllowedActTypeId() != null)
        {
            final SignaturePortalSignatureBase lSigBaseGroup = SignaturePortalSignatureBase.findByTemplateName(ActionTypeRules.getTypeKey(lWorkflowPresetFromDb.getAllowedActTypeId().intValue()));

            if(lSigBaseGroup != null)
            {
                lPresetMap.put("defaultusergroup",lSigBaseGroup.getUserGroupId());
                lPresetMap.put("defaultusergroupurl","/rest/v1/UserGroup/" + lSigBaseGroup.getUserGroupId());
            }
            else
            {
                // No matching signature base gives both keys a null value; the keys are still
                // present.
                lPresetMap.put("defaultusergroup",null);
                lPresetMap.put("defaultusergroupurl",null);
            }
        }
        else
        {
            // Default user group
            final DefaultUserGroup lDefaultUserGroup = new DefaultUserGroup();
            lPresetMap.put("defaultusergroup",lDefaultUserGroup.getId());
            lPresetMap.put("defaultusergroupurl","/rest/v1/UserGroup/" + lDefaultUserGroup.getId());
        }

        return lPresetMap;
    }

    /**
     * Loads a preset by id within the current organization and throws not-found when there is no
     * such preset, so callers never get null.
     */
    private final WorkflowPreset loadPreset(Long pWorkflowPresetId, final RequestContext pCtx, final Connection pDbCon) throws RestException, SQLException, ServiceException {
        final WorkflowPresetDao lWorkflowPresetDao = new WorkflowPresetDao(pCtx,getDaoSettings());
        final WorkflowPreset lWorkflowPresetFromDb = lWorkflowPresetDao.findById(pWorkflowPresetId, this.getOrgId(),pDbCon);

        if(lWorkflowPresetFromDb != null)
        {
            return lWorkflowPresetFromDb;
        }
        throw this.notFound("WorkflowPreset",pWorkflowPresetId);
    }

    /**
     * Handles PUT on one preset. If "genericgroupids" is present, only the group links are
     * replaced and the preset fields stay unchanged. Otherwise either the enabled status alone or
     * the full set of fields is written. Afterwards the cache and theme are refreshed, and the
     * fresh details map is returned.
     */
    private final Map<String, Object> updatePreset(Long pWorkflowPresetId, final RequestContext pCtx, final Connection pDbCon) throws ServiceException, SQLException, RestException {
        // Check action rights
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", pCtx, pDbCon);

        if(this.hasParameter("genericgroupids"))
        {
            // Update generic user group link
            this.updateGroupLinks(pWorkflowPresetId,pCtx,pDbCon);
        }
        else
        {
            // Update workflow preset
            final WorkflowPresetDao lWorkflowPresetDao = new WorkflowPresetDao(pCtx,getDaoSettings());
            final WorkflowPreset lWorkflowPresetFromDb = lWorkflowPresetDao.findById(pWorkflowPresetId, this.getOrgId(),pDbCon);

            if(lWorkflowPresetFromDb != null)
            {
                final WorkflowPreset lWorkflowPresetFromBody;
                final String lUpdateField = this.getParameter("update");

                // "update=status" sends only the enabled flag: the body object has nothing but
                // showMenuItem, so the update changes no other columns (if the DAO skips unset
                // fields). status "1" enables; any other value, or a missing one, disables.
                if ("status".equals(lUpdateField)
                )
                {
                    final Boolean lNewEnabledValue = "1".equals(this.getParameter("status"));
                    lWorkflowPresetFromBody = new WorkflowPreset();
                    lWorkflowPresetFromBody.setShowMenuItem(lNewEnabledValue);
                }
                else
                {
                    // Default update method
                    lWorkflowPresetFromBody = this.buildPresetFromRequest(lWorkflowPresetFromDb);
                }

                // Used as the match criterion for the update and filled with the id only; the
                // organization check was done by the findById call above.
                final WorkflowPreset lWorkflowPreset = new WorkflowPreset();
                lWorkflowPreset.setId(pWorkflowPresetId);

                try
                {
                    // The first argument holds the new values and the second selects the rows, in
                    // that order.
                    lWorkflowPresetDao.update(lWorkflowPresetFromBody, lWorkflowPreset, pDbCon);
                }
                catch (DatabaseException e)
                {
                    throw this.serverErrorWithCauseException("Cannot update workflow preset",e);
                }
            }
            else
            {
                throw this.notFound("WorkflowPreset",pWorkflowPresetId);
            }
        }

        // Call cache updater
        final WorkflowPresetCacheUpdater lCacheUpd = new WorkflowPresetCacheUpdater(pCtx,this.getDaoSettings());
        lCacheUpd.refresh(pDbCon);

        pCtx.getOrgTheme(this.getOrgId()).reload(pDbCon,true);
        return this.getPresetDetails(pWorkflowPresetId,pCtx,pDbCon);
    }
    /**
     * Replaces all generic group links of a preset with the ids in "genericgroupids". Its returned
     * map is not used by updatePreset, which builds its own details afterwards.
     */
    private final Map<String, Object> updateGroupLinks(Long pWorkflowPresetId, final RequestContext pCtx, final Connection pDbCon) throws RestException, ServiceException, SQLException {
        // Checked before the delete, so a foreign or unknown preset id is rejected while its links
        // are still intact.
        this.loadPreset(pWorkflowPresetId,pCtx,pDbCon);
        final List<Long> lGroupIds = this.getLongList("genericgroupids");
        final PresetGroupLinker lLinkHandler = new PresetGroupLinker(pCtx,getDaoSettings());

        final WflPresetGrps lRef = new WflPresetGrps();
        lRef.setPresetId(pWorkflowPresetId);
        // Every existing link is removed first; an empty or missing id list therefore leaves the
        // preset with no groups.
        lLinkHandler.deleteMatching(lRef,pDbCon);

        if(CollectionHelpers.isNotEmpty(lGroupIds))
        {
            // Add new links
            for(final Long lNewGroupId:lGroupIds
            ) {
                // Each id is linked in list order; the ids are not checked against the
                // organization here, but getPresetDetails later rejects groups of another
                // organization.
                lLinkHandler.addLink(pWorkflowPresetId,lNewGroupId, pDbCon);
            }
        }

        return this.getPresetDetails(pWorkflowPresetId,pCtx,pDbCon);
    }

    /**
     * Renumbers the menu order: each preset gets its position in the list as menuItemIndex. For
     * example [42, 17, 9] gives 42 → 0, 17 → 1, 9 → 2. A null or empty list changes nothing. This
     * path does not refresh the preset cache or the theme; handlePostOrPut refreshes the sessions
     * afterwards.
     */
    private final void updatePresetOrder(List<Long> lWorkflowPresetIds, final RequestContext pCtx, final Connection pDbCon) throws RestException, ServiceException, SQLException {
        // Check action rights
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", pCtx, pDbCon);
        Log.info("Update signature portal workflow preset order.");
        if(CollectionHelpers.isNotEmpty(lWorkflowPresetIds))
        {
            // Update workflow preset
            int lOrderIndex = 0;
            final WorkflowPresetDao lWorkflowPresetDao = new WorkflowPresetDao(pCtx,getDaoSettings());
            for(final Long lWorkflowPresetId:lWorkflowPresetIds) {
                final WorkflowPreset lWorkflowPresetLookup = new WorkflowPreset();
                final WorkflowPreset lNewOrder = new WorkflowPreset();
                lWorkflowPresetLookup.setId(lWorkflowPresetId);
                // Adding orgId to the lookup makes an id from another organization match zero
                // rows, which is then reported as not found.
                lWorkflowPresetLookup.setOrgId(this.getOrgId());
                // Post-increment: the current value is used first, so numbering starts at 0.
                lNewOrder.setMenuItemIndex(Long.valueOf(lOrderIndex++));

                try
                {
                    final long lUpdated = lWorkflowPresetDao.update(lNewOrder, lWorkflowPresetLookup, pDbCon);

                    // Exactly one row must change. Zero rows means not found, and more than one is
                    // reported as a server error; presets earlier in the list have already been
                    // renumbered by then.
                    if (lUpdated == 0L) {
                        throw this.notFound("WorkflowPreset", lWorkflowPresetId);

                    } else if (lUpdated > 1L) {
                        throw serverErrorException("Updated " + lUpdated + " entries in WorkflowPreset with ID '" + lWorkflowPresetId + "'. Must be exactly 1!");
                    }
                }
                catch (DatabaseException e)
                {
                    throw this.serverErrorWithCauseException("Cannot update workflow preset order",e);
                }
            }
        }
    }

    /**
     * Deletes each preset id given in the path, after checking that it belongs to the current
     * organization and is not a server default. A null or empty array returns after the rights
     * check without doing anything.
     */
    private final void deletePresets(final Long[] lWorkflowPresetIds, final RequestContext pCtx, final Connection pDbCon) throws RestException, ServiceException, SQLException {
        // Check action rights
        checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset", pCtx, pDbCon);

        if (lWorkflowPresetIds == null || lWorkflowPresetIds.length < 1) {
            return;
        }

        // Remove workflow preset
        final WorkflowPresetDao lWorkflowPresetDao = new WorkflowPresetDao(pCtx,getDaoSettings());
        for (final Long lWorkflowPresetId : lWorkflowPresetIds
        ) {
            // Loaded with the orgId, and its orgId is compared again below; either a null result
            // or a different organization ends in not-found.
            final WorkflowPreset lWorkflowPreset = lWorkflowPresetDao.findById(lWorkflowPresetId, this.getOrgId(), pDbCon);

            if (lWorkflowPreset != null && lWorkflowPreset.getOrgId().equals(this.getOrgId())) {
                // A server default preset cannot be removed. Ids earlier in the array have already
                // been deleted when this exception or the not-found below is thrown.
                if(lWorkflowPreset.getServerDefault())
                {
                    throw new RestException("Cannot remove default workflow preset with ID " + lWorkflowPresetId + ".");
                }

                lWorkflowPresetDao.deleteById(lWorkflowPresetId, pDbCon);
            } else {
                throw this.notFound("WorkflowPreset", lWorkflowPresetId);
            }
        }

        // Call cache updater
        final WorkflowPresetCacheUpdater lCacheUpd = new WorkflowPresetCacheUpdater(pCtx,this.getDaoSettings());
        // Runs only when all ids were deleted; after that, sessions are refreshed and reloaded and
        // the theme is reloaded.
        lCacheUpd.refresh(pDbCon);

        this.refreshAllSessions();
        this.reloadAllSessions();

        pCtx.getOrgTheme(this.getOrgId()).reload(pDbCon,true);
    }

    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_1345;
    }

    /**
     * One path parameter returns the details of that preset id, none returns the list, and any
     * other count is rejected.
     */
    @Override
    protected void handleGet(final RequestContext pCtx, final Connection pDbCon) throws SQLException, ServiceException, RestException {
        if(this.getPathParamCount() == 1)
        {
            this.data = this.getPresetDetails(this.getPathParamAsLong(0), pCtx, pDbCon);
        }
        else if(this.getPathParamCount() == 0)
        {
            this.data = this.listPresets(pCtx, pDbCon);
        }
        else
        {
            throw this.wrongParameterCountException();
        }
    }

    /**
     * One path parameter updates that preset. With none, an "order" parameter selects renumbering,
     * which leaves data unset, and otherwise a new preset is created. Sessions are refreshed and
     * reloaded after every successful branch.
     */
    @Override
    protected void handlePostOrPut(final RequestContext pCtx, final Connection pDbCon) throws SQLException, ServiceException, RestException {
        if(this.getPathParamCount() == 1)
        {
            this.data = this.updatePreset(this.getPathParamAsLong(0), pCtx, pDbCon);
        }
        else if(this.getPathParamCount() == 0)
        {
            if(this.hasParameter("order"))
            {
                this.updatePresetOrder(this.getLongList("order"),pCtx,pDbCon);
            }
            else {
                this.data = this.createPreset(pCtx, pDbCon);
            }
        }
        else
        {
            throw this.wrongParameterCountException();
        }

        this.refreshAllSessions();
        this.reloadAllSessions();
    }

    @Override
    protected void handleDelete(final RequestContext pCtx, final Connection pDbCon) throws SQLException, ServiceException, RestException {
        if(this.getPathParamCount() == 1)
        {
            // The single path parameter is read as an array of ids, so one DELETE can remove
            // several presets.
            this.deletePresets(this.getPathParamLongs(0),pCtx,pDbCon);
        }
        else
        {
            throw this.wrongParameterCountException();
        }
    }

    /**
     * Renders the HTML from the data map that handleGet stored, so it depends on the same path
     * parameter count: details with a group list for one parameter, otherwise an overview list.
     * The create/update dialog pattern is always included first.
     */
    @Override
    public StringBuilder getIndexPage()
    {
        StringBuilder lHTML = new StringBuilder(this.loadPattern("pattern/pattern_workflow_preset_create_update_dialog.html"));

        if(this.getPathParamCount() == 1)
        {
            lHTML.append(this.loadPattern("pattern/pattern_workflow_preset_details.html"));
            // Fills the details placeholders from the preset map before the group list is
            // inserted, so this pass does not reach placeholders inside the group list.
            StringUtils.replacePlaceholders(lHTML,this.toTemplateParams(this.data),false);
            // "genericgroups" is absent from the map when the preset has no linked groups, so the
            // cast can give null here.
            final StringBuilder lGroupList = this.buildGenericGroupsList((Map<String, Object>)this.data.get("genericgroups"));
            final Map<String,Object> lGroupListHeaderPhrase = new HashMap<>();
            lGroupListHeaderPhrase.put("%genUserGroupListHeader%",this.translate("50011875"));
            lGroupListHeaderPhrase.put("%assignGenUserGroupHeader%",this.translate("50010799"));
            // The group list header placeholders are replaced in the list first, then the finished
            // list replaces %genericgroupsitem% in the page.
            StringUtils.replacePlaceholders(lGroupList,lGroupListHeaderPhrase,false);
            StringUtils.replacePlaceholders(lHTML, Collections.singletonMap("%genericgroupsitem%",lGroupList.toString()), false);
        }
        else
        {
            lHTML.append(this.buildOverviewList(this.data, "workflow_preset", true));
        }

        return lHTML;
    }
}
