/*
 * Serves REST and HTML requests that list, show, create, update and delete OpenID Connect ID Token
 * claims of the caller's effective org. Each handler picks its action by whether a path ID is
 * present and checks a named permission. Actions on a stored claim also load it and answer 403
 * when its org ID differs from getEffectiveOrgId(). Create and update parse the request through
 * buildClaimFromRequest, and read paths turn entities into response maps through toClaimMap, using
 * the org's external LDAP directories and person data types for display names. getIndexPage later
 * renders the resulting data map as HTML.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.user.bo.PersonDataType;

public class OidcIdTokenClaimResource extends RestRequestHandler2 {

    @Override
    protected void handleGet(final RequestContext req_context, final Connection con) throws SQLException, ServiceException, RestException {
        // Any path parameter selects the single-claim view, and its first segment is parsed as the
        // claim ID.
        if (getPathParamCount() > 0) {
            /* get details */
            final Long ID = getPathParamAsLong(0);
            data = getClaimDetails(ID, req_context, con);
        } else {
            /* get list */
            data = getClaimList(req_context, con);
        }

    }

    @Override
    protected void handlePostOrPut(final RequestContext context, final Connection con) throws SQLException, ServiceException, RestException {
        // With an ID in the path the claim is updated and data is not replaced; for HTML responses
        // only the redirect key is added to it. Without an ID a claim is created, and data becomes
        // the new claim's map.
        if (getPathParamCount() > 0) {
            /* put */
            final Long ID = getPathParamAsLong(0);
            updateClaim(ID, context, con);
            // a browser's form post is answered with the claim's page
            if (serviceContext.isHtmlResponse()) {
                data.put("sendredirect", getRestUrl());
            }
        } else {
            /* post / create */
            data = createClaim(context, con);
        }
    }

    @Override
    protected void handleDelete(final RequestContext context, final Connection con) throws SQLException, ServiceException, RestException {
        if (getPathParamCount() > 0) {
            // The first path segment may carry several IDs. Each is deleted in turn, and the loop
            // stops at the first one that throws, such as a claim in use or a fixed one.
            final Long[] ID = getPathParamLongs(0);
            if (ID != null) {
                for (Long elID : ID) {
                    this.deleteClaim(elID, context, con);
                }
            }
            // An empty map is the response body once every listed ID has gone through deleteClaim,
            // and also when no ID could be read.
            data = new HashMap<>();
        } else {
            throw wrongParameterCountException();
        }
    }

    /**
     * Checks the update permission, then that the stored claim belongs to the effective org, and
     * only then writes. The new values come from buildClaimFromRequest with required-field
     * tracking on, and the second entity carries only the ID.
     */
    private final void updateClaim(final Long ID, final RequestContext context, final Connection con) throws RestException, ServiceException, SQLException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim", context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update an OpenID Connect ID Token claim.", 403);
        }
        final OidcTokenAttrib filter = buildClaimFromRequest(true);
        final OidcTokenAttrib that = new OidcTokenAttrib();
        that.setId(ID);
        final IdTokenClaimService tcService = new IdTokenClaimService(context, getDataAccess());
        final OidcTokenAttrib existing = tcService.findById(ID, con);
        // The check uses the stored record's org ID rather than the one buildClaimFromRequest set,
        // which is always the effective org.
        if (!existing.getOrgId().equals(getEffectiveOrgId())) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update an OpenID Connect ID Token claim of another org.", 403);
        }
        try {
            tcService.update(filter, that, con);
        } catch (DatabaseException ex) {
            throw new RestException("OpenID Connect ID Token claim could not be updated: " + ex.getMessage(), 500, ex);
        }
    }


    /**
     * Rejects deletion in a fixed order, each case with 403: missing permission, any recorded
     * usage, a claim of another org, then a fixed claim. Only a claim that passes all four checks
     * is deleted.
     */
    private final void deleteClaim(final Long ID, final RequestContext context, final Connection con) throws ServiceException, SQLException, RestException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim", context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to delete an OpenID Connect ID Token claim.", 403);
        }
        Log.info("Deleting OpenID Connect ID Token claim with ID '" + ID + "'.");
        try {
            final OidcAttrClientDao dao = new OidcAttrClientDao(context, getDataAccess());

            // don't delete the OIDC token attribute if it is in use
            final OidcAttrClient filter = new OidcAttrClient();
            filter.setId(ID);
            // Usage is counted before the claim is loaded, so an ID that is in use is refused
            // before the org check runs.
            if (dao.countUsages(filter, con) > 0) {
                throw new RestException("The OpenID Connect ID Token claim is in use. Therefore it cannot be deleted", 403);
            }

            // don't delete fixed attributes
            final IdTokenClaimService otaService = new IdTokenClaimService(context, getDataAccess());
            final OidcTokenAttrib entity = otaService.findById(ID, con);

            if (!entity.getOrgId().equals(getEffectiveOrgId())) {
                throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to delete an OpenID Connect ID Token claim of another org.", 403);
            }

            // Boolean.TRUE.equals treats a null fixed flag as not fixed, so such a claim can still
            // be deleted.
            if (Boolean.TRUE.equals(entity.getFixed())) {
                throw new RestException("The OpenID Connect ID Token claim is a fixed attribute. Therefore it cannot be deleted", 403);
            }

            otaService.delete(entity, con);
        } catch (DatabaseException ex) {
            // Database failures are logged and surface as 500 with the exception's message.
            Log.error(ex);
            throw new RestException("The OpenID Connect ID Token claim cannot be deleted: " + ex.getMessage(), 500, ex);
        }
    }

    /**
     * Returns one claim as a map after the permission and org checks. The directory and person
     * data type lookups are loaded for the effective org only, so a reference outside it shows up
     * as null, with an error log, in toClaimMap.
     */
    private final Map<String, Object> getClaimDetails(final Long id, final RequestContext context, final Connection connection) throws RestException, SQLException, ServiceException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails", context, connection)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get details of an OpenID Connect ID Token claim.", 403);
        }

        final IdTokenClaimService otaService = new IdTokenClaimService(context, getDataAccess());
        final OidcTokenAttrib oidcTokenAttrib = otaService.findById(id, connection);

        if (!oidcTokenAttrib.getOrgId().equals(getEffectiveOrgId())) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get details of an OpenID Connect ID Token claim of another org.", 403);
        }

        final Map<Long, ExtLdapDir> extLdapDirs   = SamlRespAttribDialog.loadExtLdapDirs(getEffectiveOrgId(), connection);
        final Map<Long, PersonDataType> personDataTypes = SamlRespAttribDialog.loadPersonDataTypes(getEffectiveOrgId(), connection);

        final Map<String, Object> map = toClaimMap(oidcTokenAttrib,extLdapDirs,personDataTypes);
        return map;
    }


    /**
     * Creates a claim from the request parameters and returns it in the same shape as
     * getClaimDetails.
     */
    private final Map<String, Object> createClaim(final RequestContext context, final Connection con) throws RestException, ServiceException, SQLException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim", context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to create an OpenID Connect ID Token claim.", 403);
        }

        final OidcTokenAttrib oidcTokenAttrib = buildClaimFromRequest(true);

        // New claims are always stored as not fixed, because buildClaimFromRequest never sets this
        // flag. As a result, deleteClaim's fixed-attribute check never blocks them.
        oidcTokenAttrib.setFixed(Boolean.FALSE);

        final IdTokenClaimService otaService = new IdTokenClaimService(context, getDataAccess());
        try {
            otaService.saveEntry(oidcTokenAttrib, con);
            // The lookups are loaded only after saveEntry succeeds; a DatabaseException from the
            // save is logged and turned into a 500.
            final Map<Long, ExtLdapDir> extLdapDirs  = SamlRespAttribDialog.loadExtLdapDirs(getEffectiveOrgId(), con);
            final Map<Long, PersonDataType> personDataTypes  = SamlRespAttribDialog.loadPersonDataTypes(getEffectiveOrgId(), con);
            return toClaimMap(oidcTokenAttrib, extLdapDirs, personDataTypes);
        } catch (DatabaseException ex) {
            Log.error(ex);
            throw new RestException("OpenID Connect ID Token claim could not be created: " + ex.getMessage(), 500, ex);
        }
    }

    /**
     * Turns the request parameters into an unsaved claim for the effective org. A missing name
     * gives 400, and so does an extldapdir that is not a long; the other parameters may be absent.
     * With checkRequired set, the names of optional fields left null are recorded on the entity
     * through setNullFields.
     */
    private final OidcTokenAttrib buildClaimFromRequest(final boolean checkRequired) throws RestException {

        final String name = getParameter("name");

        if (StringUtils.isEmpty(name)) {
            throw new RestException("No name for OpenID Connect ID Token claim given.", 400);
        }

        Long extLdapDirId;
        try {
            // An empty or missing extldapdir means no external directory. For example "12" becomes
            // 12L, while "x12" makes Long.valueOf throw and the request fail with 400.
            final String extLdapDirIdParam = getParameter("extldapdir");
            if (StringUtils.isEmpty(extLdapDirIdParam)) {
                extLdapDirId = null;
            } else {
                extLdapDirId = Long.valueOf(extLdapDirIdParam);
            }
        } catch (Exception ex) {
            Log.error(ex);
            throw new RestException("Cannot parse extldapdir value to create an OpenID Connect ID Token claim: " + ex.getMessage(), 400, ex);
        }

        String srcAttrName = getParameter("srcattrname");
        Long srcPersonDataTypeId = null;
        // A numeric srcattrname is read as a person data type ID only when no directory is chosen.
        // Example: srcattrname="7" without extldapdir gives srcPersonDataTypeId 7 and srcAttrName
        // null. With extldapdir=3 the same "7" stays an attribute name, and srcattrname="mail"
        // fails to parse and is kept as a name.
        if ((extLdapDirId == null) && (false == StringUtils.isEmpty(srcAttrName))) {
            try {
                srcPersonDataTypeId = Long.valueOf(srcAttrName);
                srcAttrName = null;
                Log.debug("srcattrname is an integer. Hence, it is interpreted as the personDataTypeId in ExtPersonData in the source database to build an OAuth token.");
            } catch (Exception ex) {
                // The parse failure is expected for names and is only logged at debug level;
                // srcAttrName keeps its value.
                Log.debug("srcattrname is no integer. Hence, it is interpreted as the name of the source attribute to build an OAuth token.");
            }
        }

        // The fixedattrname parameter supplies the claim's fixed value, not a name.
        final String fixedAttrValue = getParameter("fixedattrname");

        // Only the checkbox value "on", in any letter case, turns subgroup membership on. A
        // missing parameter gives false, never null.
        final Boolean mbrSubgroups = "on".equalsIgnoreCase(getParameter("mbrsubgroups"));

        final OidcTokenAttrib oidcTokenAttrib = new OidcTokenAttrib();
        // The org always comes from the effective org, never from request parameters.
        oidcTokenAttrib.setOrgId(getEffectiveOrgId());
        oidcTokenAttrib.setName(name);
        oidcTokenAttrib.setSrcAttrName(srcAttrName);
        oidcTokenAttrib.setSrcPersonDataTypeId(srcPersonDataTypeId);
        oidcTokenAttrib.setExtLdapDirId(extLdapDirId);
        oidcTokenAttrib.setMbrSubgroups(mbrSubgroups);
        oidcTokenAttrib.setFixedAttrValue(fixedAttrValue);

        if (checkRequired) {
            final List<String> missingFields = new ArrayList<>();
            // The three checks run on the final values, so a numeric srcattrname, already moved to
            // srcPersonDataTypeId, still adds SourceAttrName. With extldapdir=3, srcattrname=mail
            // and no fixedattrname, the list holds only FixedAttrValue.
            if (extLdapDirId == null) {
                missingFields.add("ExtLdapDirId");
            }
            if (srcAttrName == null) {
                missingFields.add("SourceAttrName");
            }
            if (fixedAttrValue == null) {
                missingFields.add("FixedAttrValue");
            }
            // setNullFields is called only when at least one field is missing; otherwise the
            // entity keeps what it had when it was created.
            if (!missingFields.isEmpty()) {
                oidcTokenAttrib.setNullFields(missingFields.toArray(new String[0]));
            }
        }

        return oidcTokenAttrib;
    }


    /**
     * Lists the claims that findAll returns for a filter holding only the effective org ID. They
     * are keyed by the claim ID as a string, for example "42" mapping to that claim's toClaimMap
     * result.
     */
    private final Map<String, Object> getClaimList(final RequestContext context, final Connection con) throws SQLException, RestException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList", context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to the get list of OpenID Connect ID Token claims.", 403);
        }

        final Map<String, Object> result = new HashMap<>();

        final IdTokenClaimService            otaService       = new IdTokenClaimService(context, getDataAccess());
        final OidcTokenAttrib                filter           = new OidcTokenAttrib();
        filter.setOrgId(getEffectiveOrgId());
        final List<OidcTokenAttrib>          claims           = otaService.findAll(filter, con);
        // Directories and data types are loaded once and shared by every claim in the loop.
        final Map<Long, ExtLdapDir>          extLdapDirs      = SamlRespAttribDialog.loadExtLdapDirs(          getEffectiveOrgId(), con);
        final Map<Long, PersonDataType>      personDataTypes  = SamlRespAttribDialog.loadPersonDataTypes(      getEffectiveOrgId(), con);

        for (final OidcTokenAttrib oidcTokenAttrib : claims) {
            final Map<String, Object> map = toClaimMap(oidcTokenAttrib, extLdapDirs, personDataTypes);
            result.put(String.valueOf(oidcTokenAttrib.getId()), map);
        }

        return result;
    }


    /**
     * Builds the response map for one claim from toMap's result, then puts display fields over it
     * with Map.put, which replaces any same-named keys. srcattrname shows the person data type's
     * description when srcPersonDataTypeId is set, and otherwise the stored attribute name.
     * extldapdirurl shows the directory's name, or the text SecSign ID Server when no directory is
     * set.
     */
    private static Map<String, Object> toClaimMap(final OidcTokenAttrib oidcTokenAttrib, final Map<Long, ExtLdapDir> extLdapDirs, final Map<Long, PersonDataType> personDataTypes) {
        final Map<String, Object> result = toMap(oidcTokenAttrib);

        final String srcAttrNameString;
        final Long personDataTypeId = oidcTokenAttrib.getSrcPersonDataTypeId();

        result.put("srcpersondatatypeid", personDataTypeId);

        if (null != personDataTypeId) {
            // A type ID missing from the lookup map gives a null srcattrname and an error log
            // instead of an exception, so one dangling reference does not fail a whole list.
            final PersonDataType dataType = personDataTypes.get(personDataTypeId);
            if (null != dataType) {
                srcAttrNameString = dataType.getDescription();
            } else {
                srcAttrNameString = null;
                Log.error("Cannot find the PersonDataType " + personDataTypeId + " referenced by the OidcTokenAttrib " + oidcTokenAttrib.getId() + " to fill the OidcTokenAttrib dialog.");
            }
        } else {
            srcAttrNameString = oidcTokenAttrib.getSrcAttrName();
        }

        result.put("srcattrname", srcAttrNameString);

        result.put("extldapdirid", oidcTokenAttrib.getExtLdapDirId());
        result.put("mbrsubgroups", oidcTokenAttrib.getMbrSubgroups());
        result.put("fixedattrvalue", oidcTokenAttrib.getFixedAttrValue());

        final Long extLdapDirIdLong = oidcTokenAttrib.getExtLdapDirId();

        final String extLdapDirUrl;
        if (null != extLdapDirIdLong) {

            // The directory is handled the same way. Example: extLdapDirId 5 with no entry 5 in
            // extLdapDirs gives extldapdirurl null, while a null extLdapDirId gives SecSign ID
            // Server.
            final ExtLdapDir extLdapDir = extLdapDirs.get(extLdapDirIdLong);
            if (extLdapDir != null) {
                extLdapDirUrl = extLdapDir.getName();
            } else {
                extLdapDirUrl = null;
                Log.error("Cannot find the ExtLdapDir " + oidcTokenAttrib.getExtLdapDirId() + " referenced by the OidcTokenAttrib " + oidcTokenAttrib.getId() + " to fill the OidcTokenAttrib dialog.");
            }
        } else {
            extLdapDirUrl = "SecSign ID Server";
        }

        result.put("extldapdirurl", extLdapDirUrl);

        return result;
    }

    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return ROLES_1345;
    }

    @Override
    public StringBuilder getIndexPage() {
        // With an ID in the path, data holds one claim and the details dialog is rendered.
        // Otherwise the create dialog is shown, followed by an overview list built from data,
        // which for a list request holds every claim.
        if (getPathParamCount() > 0) {
            return renderDetailsDialog();
        }
        return renderCreateDialog();
    }

    private final StringBuilder renderCreateDialog() {
        final StringBuilder htmlBuilder = loadPattern("pattern/pattern_oidc_client_dialog_create_idtokenclaim.html");
        htmlBuilder.append(buildOverviewList(data, "oidc_idtoken_claim", true));
        return htmlBuilder;
    }


    /* render details
     * -----------------------------------------------------------------------------------------*/
    private final StringBuilder renderDetailsDialog() {
        // The details page is the create dialog pattern followed by the details pattern, and both
        // are filled in one fillTemplate pass from data's values.
        final StringBuilder htmlBuilder = loadPattern("pattern/pattern_oidc_client_dialog_create_idtokenclaim.html");
        htmlBuilder.append(loadPattern("pattern/pattern_oidc_idtoken_claim_details.html"));
        final Map<String, String> values = toTemplateParams(data);
        // The checkbox placeholder is added here because the template needs "checked" or an empty
        // string; only a Boolean TRUE stored under mbrsubgroups checks the box.
        values.put("%mbrsubgroupsactive%", Boolean.TRUE.equals(data.get("mbrsubgroups")) ? "checked" : "");
        StringUtils.fillTemplate(htmlBuilder, values);
        return htmlBuilder;
    }

}
