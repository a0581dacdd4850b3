/*
 * Handles administration of OpenID Connect clients that belong to the caller's organization. GET
 * returns client details, the organization's client list, or a freshly generated secret. POST/PUT
 * updates or creates a client, and DELETE removes clients together with their group and claim
 * rows. Each handler first checks a named permission, then for an existing client checks that it
 * belongs to getOrgId(). Handlers store their result in the inherited data map, and the HTML
 * renderers reached through getIndexPage read their values from that same map.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;

/**
 * A REST service for administrating OpenID Connect clients.
 */
public class OidcClientResource extends RestRequestHandler2 {
    public OidcClientResource() {
        super();
    }

    /**
     * Returns the details of the OpenID Connect client specified by the ID given as
     * path parameter, a newly generated secret if the path parameter is "recreateSecret",
     * or a list of all OIDC clients for this organization if no path parameter is given.
     */
    @Override
    protected void handleGet(final RequestContext reqContext, final Connection con)
            throws SQLException, ServiceException, RestException {
        // The literal "recreateSecret" is tested before any numeric parse, so it never reaches
        // getPathParamAsLong. Any other first path segment is read as a client ID, and with no
        // segment the organization's whole list is returned.
        if (getPathParamCount() > 0) {
            if (getPathParam(0).equals("recreateSecret")) {
                data = generateSecret();
            } else {
                data = getOidcClientDetails(getPathParamAsLong(0), reqContext, con);
            }
        } else {
            data = getOidcClientList(reqContext, con);
        }
    }

    /**
     * Updates the OpenID Connect client specified by the ID given as path parameter,
     * or creates a new one if no path parameter is given.
     */
    @Override
    protected void handlePostOrPut(final RequestContext reqContext, final Connection con)
            throws RestException {
        // A path ID selects update and no path segment selects create. Only the update branch adds
        // the sendredirect entry for HTML responses; a create answers with the saved client map
        // alone.
        if (getPathParamCount() > 0) {
            data = updateOidcClient(getPathParamAsLong(0), reqContext, con);
            // a browser's form post is answered with the client's page
            if (serviceContext.isHtmlResponse()) {
                data.put("sendredirect", getRestUrl());
            }
        } else {
            data = createOidcClient(reqContext, con);
        }
    }

    /**
     * Deletes the OpenID Connect clients with the IDs given as path parameter.
     */
    @Override
    protected void handleDelete(final RequestContext reqContext, final Connection con)
            throws SQLException, ServiceException, RestException {
        if (getPathParamCount() > 0) {
            // A null result deletes nothing and raises no error. Otherwise each ID is deleted in
            // turn with its own permission and org check, so a failure on one ID stops the loop
            // after the earlier IDs were already processed.
            final Long[] ids = getPathParamLongs(0);
            if (ids != null) {
                for (final Long id : ids) {
                    deleteOidcClient(id, reqContext, con);
                }
            }
        } else {
            throw wrongParameterCountException();
        }
    }

    /**
     * Applies a request to one existing client in three stages: group associations, then client
     * fields, then ID token claim links. The request may stop after the first stage. The returned
     * map describes the updated client.
     */
    private final Map<String, Object> updateOidcClient(final Long id, final RequestContext reqContext,
            final Connection connection) throws RestException {

        // The permission check runs before the client is loaded, so a caller without the right
        // gets 403 whether or not the ID exists.
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.updateOidcClient", reqContext, connection)) {
            throw new RestException(
                    "User '" + AuthorizationChecker.getUserName() + "' is not allowed to update an OpenID Connect client.", 403);
        }

        final OidcClient existingClient;
        try {
            existingClient = new OidcClientDao(reqContext, getDataAccess()).findById(id, connection);
        } catch (final Exception e) {
            Log.error(e);
            throw new RestException("OpenID Connect client could not be updated: " + e.getMessage(), 400);
        }
        // A missing client and one owned by another organization both give the same 403, and
        // nothing below runs for them.
        if (existingClient == null || !existingClient.getOrgId().equals(getOrgId())) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update an OpenID Connect client of another org.", 403);
        }

        try {
            // Collects names of fields the request leaves empty. At most "loginLogo" is added, and
            // it is handed to the business object only when the list is non-empty.
            List<String> nonValidatedFields = new ArrayList<String>();

            // the updates are done according to the parameters given
            //   groups
            final Set<String> groupNames4Client = new HashSet(getStringList("groups"));
            //   operation
            final Boolean bAdd = Boolean.valueOf(getParameter("add"));
            // Boolean.valueOf of a missing or non-"true" "add" parameter is false, so the default
            // is to replace the group set rather than extend it.
            final OidcClientUserGroupDao oidcClientUSerGroupDao = new OidcClientUserGroupDao(
                            reqContext, getDataAccess());
            final UserGroupDao userGroupDao = new UserGroupDao(reqContext,
                    getDataAccess());
            final Long orgId = getOrgId();

            // Add mode merges the client's current group names into the requested set, and the
            // HashSet keeps one copy of each name. Example: stored {A,B} with groups=[B,C] gives
            // {A,B,C} with add=true and {B,C} without it.
            if (bAdd) {
                // add current group names to the given groups
                try {
                    // get user group ids for the client
                    final OidcClientUsrGroup oidcClientGroup4ClientExample = new OidcClientUsrGroup();
                    oidcClientGroup4ClientExample.setOidcClientId(id);
                    // The stored associations must be read here, before the delete below, or add
                    // mode would have nothing left to merge.
                    final List<OidcClientUsrGroup> oidcClientUsrGroups = oidcClientUSerGroupDao.findByExample(
                            oidcClientGroup4ClientExample, connection);

                    // collect names of usergroups
                    for (final OidcClientUsrGroup oidcClientUserGroup : oidcClientUsrGroups) {
                        // This lookup is scoped to orgId, unlike the one in getOidcClientDetails.
                        final UserGroup group = userGroupDao.findById(oidcClientUserGroup.getUserGroupId(),
                                orgId, connection);
                        groupNames4Client.add(group.getName());
                    }
                } catch (final ServiceException e) {
                    Log.error(e, "Cannot get usergroups of OpenID Connect client with id '" + id + "' :" + e.getMessage());
                    // This RestException is inside the outer try, whose catch logs it and throws a
                    // new RestException with status 400 and the "could not be created" prefix.
                    throw new RestException("User groups of OpenID Connect client cannot be updated: " + e.getMessage(), 500);
                }
            }
            // delete all Oidc client user group associations
            final OidcClientUsrGroup oidcClientGroup4ClientExample = new OidcClientUsrGroup();
            oidcClientGroup4ClientExample.setOidcClientId(id);
            // Every association of the client is removed, including in add mode, and the merged
            // set is written back. An empty groups list in replace mode leaves the client with no
            // groups.
            oidcClientUSerGroupDao.deleteByExample(oidcClientGroup4ClientExample, connection);

            // store new associations
            for (final String groupName : groupNames4Client) {

                // resolve id of user group with given name
                final Long groupId = userGroupDao.getIdByName(groupName, orgId, connection);

                // store relationship
                final OidcClientUsrGroup oidcClientUserGroup = new OidcClientUsrGroup();
                oidcClientUserGroup.setOidcClientId(id);
                oidcClientUserGroup.setUserGroupId(groupId);
                oidcClientUSerGroupDao.save(oidcClientUserGroup, connection);
            }

            // response object carrying only the id of the client
            OidcClient oidcClientBoResponse = new OidcClient();
            // This object carries only the ID and is what a groups-only request gets back.
            oidcClientBoResponse.setId(id);

            /*
             * Only groups are in the request
             */
            if (hasParameter("groups") && hasParameter("update")
                    && getParameter("update").equals("groups")) {
                return toMap(oidcClientBoResponse);
            }

            // get values for attributes of client
            final String sClientid = getParameter("clientid");
            final String sRedirecturi = getParameter("redirecturi");

            String sSecret = null;
            final String sLogindescription = getParameter("logindescription");
            try {
                // If getParameter throws, sSecret stays null, and in secret mode that null is what
                // gets stored as the secret.
                sSecret = getParameter("secret");

            } catch (final Exception ex) {
                Log.info("secret not found, will use enduser");
            }

            Long tokenEndAuthUserId = null;
            try {
                // A missing or non-numeric value makes Long.valueOf throw a NumberFormatException,
                // which leaves tokenEndAuthUserId null and selects secret mode. Example: "42"
                // selects user mode with ID 42, while "" or "0" select secret mode.
                tokenEndAuthUserId = Long.valueOf(getParameter("tokenendauthuserid"));
            } catch (final Exception ex) {
                Log.info("tokenEndAuthUserId not found, will use secret");
            }

            // The filter holds only the ID and decides which row is updated. The value object
            // holds the new fields, and its orgId is not set.
            OidcClient oidClientFilter = new OidcClient();
            oidClientFilter.setId(id);

            OidcClient oidcClient = new OidcClient();
            oidcClient.setClientId(sClientid);
            oidcClient.setRedirectUri(sRedirecturi);
            // The two modes exclude each other. Secret mode stores user id 0, which
            // getOidcClientDetails reads as "no token endpoint user", and so does the update. User
            // mode clears the secret.
            if (tokenEndAuthUserId == null || tokenEndAuthUserId == 0) {
                oidcClient.setSecret(sSecret);
                oidcClient.setTokenEndAuthUserId(Long.valueOf(0));
            } else {
                oidcClient.setSecret("");
                oidcClient.setTokenEndAuthUserId(tokenEndAuthUserId);
            }
            oidcClient.setLoginDescription(sLogindescription);

            if (hasParameter("loginLogo")) {
                String base64Image = getParameter("loginLogo");
                // a blank logo is not validated
                if (StringUtils.isBlank(base64Image)) {
                    nonValidatedFields.add("loginLogo");
                } else {
                    // Only a non-blank value is decoded and stored. Blank and absent values are
                    // listed as non-validated instead, and the logo field stays unset on the
                    // update object.
                    oidcClient.setLoginLogo(Base64Codec.decode(base64Image));
                }
            } else {
                nonValidatedFields.add("loginLogo");
            }

            // mark the fields that are not to be validated
            if (!nonValidatedFields.isEmpty()) {
                oidcClient.setNonValidatedFields(nonValidatedFields.toArray(new String[0]));
            }

            final OidcClientDao oidcClientDao = new OidcClientDao(reqContext, getDataAccess());

            // The update is keyed by oidClientFilter, so only the row with this ID is changed.
            oidcClientDao.update(oidcClient, oidClientFilter, connection);

            // get the values of the id token claims from the parameters
            final List<Long> oidcidtokenclaims = getLongList("oidcidtokenclaim");
            final OidcAttrClientDao oidcAttrClientDao = new OidcAttrClientDao(reqContext,
                    getDataAccess());

            final OidcAttrClient oidcAttrClientFilter = new OidcAttrClient();
            oidcAttrClientFilter.setOidcClientId(id);
            long deleteCount = oidcAttrClientDao
                    .deleteByExample(oidcAttrClientFilter, connection);
            Log.info("Deleted " + deleteCount + " entries in table OidcAttrClient.");

            for (final Long oidcidtokenclaim : oidcidtokenclaims) {
                final OidcAttrClient oidcAttrClient = new OidcAttrClient();
                oidcAttrClient.setOidcTokenAttribId(oidcidtokenclaim);
                oidcAttrClient.setOidcClientId(id);
                oidcAttrClientDao.save(oidcAttrClient, connection);
            }

            // The response reuses the update object with its ID set, so it holds only the fields
            // sent in this request. For example, the orgId is not included.
            oidcClientBoResponse = oidcClient;
            oidcClientBoResponse.setId(id);
            return toMap(oidcClientBoResponse);

        } catch (final Exception e) {
            Log.error(e);
            // Every failure inside the try, including the RestException thrown for group lookup,
            // is reported with status 400 and this message.
            throw new RestException("OpenID Connect client could not be created: " + e.getMessage(), 400);
        }
    }

    /**
     * Deletes one client after the permission and org checks. Rows keyed by the client ID, its
     * claim links and group links, are deleted before the client row itself.
     */
    private final void deleteOidcClient(final Long id, final RequestContext reqContext,
            final Connection connection) throws ServiceException, SQLException, RestException {

        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient", reqContext, connection)) {
            throw new RestException(
                    "User '" + AuthorizationChecker.getUserName() + "' is not allowed to delete an OpenID Connect client.", 403);
        }

        final OidcClient existingClient = new OidcClientDao(reqContext, getDataAccess()).findById(id, connection);
        if (existingClient == null || !existingClient.getOrgId().equals(getOrgId())) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to delete an OpenID Connect client of another org.", 403);
        }

        // delete all associated id token claims
        final OidcAttrClientDao oidcAttrClientDao = new OidcAttrClientDao(reqContext,
                getDataAccess());
        final OidcAttrClient oidcAttrClient = new OidcAttrClient();
        oidcAttrClient.setOidcClientId(id);
        long deleteCount = oidcAttrClientDao.deleteByExample(oidcAttrClient, connection);
        Log.info("Deleted " + deleteCount + " entries in table OidcAttrClient.");

        // delete all associated client groups
        final OidcClientUserGroupDao oidcClientUsrGroupDao = new OidcClientUserGroupDao(reqContext,
                getDataAccess());
        final OidcClientUsrGroup oidcClientUsrGroup = new OidcClientUsrGroup();
        oidcClientUsrGroup.setOidcClientId(id);
        deleteCount = oidcClientUsrGroupDao.deleteByExample(oidcClientUsrGroup, connection);
        Log.info("Deleted " + deleteCount + " entries in table OidcClientUserGroup.");

        // delete client
        final OidcClientDao oidcClientDao = new OidcClientDao(reqContext, getDataAccess());
        final OidcClient oidcClient = new OidcClient();
        oidcClient.setId(id);
        final long deleteCountAll = oidcClientDao.deleteByExample(oidcClient, connection);
        // The check runs after the claim and group rows were already deleted. The 500 reports a
        // row count other than one, whether zero or several.
        if (deleteCountAll != 1) {
            throw new RestException("Deleted " + deleteCountAll + " OpenID Connect clients from database. Should have been exactly 1.", 500);
        }
        Log.info("Deleted " + deleteCountAll + " entry in table OidcClient.");
    }

    /**
     * Builds the detail map from the client row plus extra keys read by renderCreateDialog:
     * "groups", "oidcidtokenclaimids", "personDataTypeMap", "oidcidtokenclaim" and
     * "tokenendauthusername". With a "groups" parameter, only the group map is returned.
     */
    private final Map<String, Object> getOidcClientDetails(final Long id,
            final RequestContext reqContext, final Connection connection)
            throws SQLException, ServiceException, RestException, ApiErrorException {

        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails", reqContext, connection)) {
            throw new RestException(
                    "User '" + AuthorizationChecker.getUserName() + "' is not allowed to get the details of an OpenID Connect client.", 403);
        }

        // get oidc client
        final OidcClientDao oidcClientDao = new OidcClientDao(reqContext, getDataAccess());
        final OidcClient oidcClient = oidcClientDao.findById(id, connection);
        if (oidcClient == null || !oidcClient.getOrgId().equals(getOrgId())) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get the details of an OpenID Connect client of another org.", 403);
        }

        // get the groups of the client
        final OidcClientUserGroupDao oidcClientUsrGroupDao = new OidcClientUserGroupDao(reqContext,
                getDataAccess());
        final OidcClientUsrGroup oidcClientUsrGroupExample = new OidcClientUsrGroup();
        oidcClientUsrGroupExample.setOidcClientId(id);
        final List<OidcClientUsrGroup> oidcClientUsrGroups = oidcClientUsrGroupDao.findByExample(oidcClientUsrGroupExample, connection);

        // get names of groups
        final Map<String, Object> groups = new HashMap<String, Object>();
        // Groups are keyed by name. Two linked groups with the same name therefore collapse into
        // one entry, and the later one wins.
        if (!oidcClientUsrGroups.isEmpty()) {
            final UserGroupDao userGroupDao = new UserGroupDao(reqContext, getDataAccess());
            final ExtUserGroupIdResolver extUserGroupIdResolver = new ExtUserGroupIdResolver(reqContext, getDataAccess());
            for (final OidcClientUsrGroup oidcClientUsrGroup : oidcClientUsrGroups) {
                // This findById takes no orgId, unlike the lookup in updateOidcClient.
                final UserGroup userGroup = userGroupDao.findById(oidcClientUsrGroup.getUserGroupId(), connection);
                final Map<String, Object> userGroupData = toMap(userGroup, userGroupDao, extUserGroupIdResolver, connection);
                groups.put(userGroup.getName(), userGroupData);
            }
        }

        // When the "groups" parameter is present, the method returns just the name-to-group map
        // and skips claims, person types and the token endpoint user.
        if (hasParameter("groups")) {
            return groups;
        }


        final Map<String, Object> oidcClientData = toMap(oidcClient);
        oidcClientData.put("groups", groups);

        // Get the claims values of that OIDC Client
        final OidcAttrClientDao oidcAttrClientDao = new OidcAttrClientDao(reqContext,
                getDataAccess());
        final OidcAttrClient oidcAttrClientExample = new OidcAttrClient();
        oidcAttrClientExample.setOidcClientId(id);
        final List<OidcAttrClient> oidcClaims = oidcAttrClientDao.findByExample(
                oidcAttrClientExample, connection);
        // An empty claim list is stored as null rather than an empty list. renderCreateDialog
        // tests for null and then renders an empty ID array.
        oidcClientData.put("oidcidtokenclaimids", (oidcClaims.isEmpty()) ? null : oidcClaims);

        oidcClientData.put("personDataTypeMap",
                SamlRespAttribDialog.loadPersonDataTypes(getOrgId(), connection));

        final IdTokenClaimService idTokenClaimService = new IdTokenClaimService(reqContext,
                getDataAccess());

        // A DatabaseException is only logged. The "oidcclaim" key is then absent, and
        // renderCreateDialog renders no claim list.
        try {
            oidcClientData.put("oidcidtokenclaim", idTokenClaimService.getIdTokenClaims(id,
                    getOrgId(), connection));
        } catch (DatabaseException ex) {
            Log.error("Could not retrieve the configured ID Token claims for the OpenID Connect client with ID " + id);
            Log.error(ex);
        }

        // Resolve the user name of the user authorized for the token endpoint
        if (oidcClient.getTokenEndAuthUserId() != null && oidcClient.getTokenEndAuthUserId() != 0) {
            // get user name of 'tokenendauthuserid'
            final PinAccountService pinAccountService = new PinAccountService(reqContext, null);
            final Pin pinExample = new Pin();
            pinExample.setUserId(oidcClient.getTokenEndAuthUserId());
            final List<Pin> pinUsers = pinAccountService.findByExample(pinExample, connection);
            final int countPinUsers = pinUsers.size();

            // For 'tokenendauthusername' must exist exactly one PIN user with id
            // == 'tokenendauthuserid'
            if (1 != countPinUsers) {
                // Zero or several matching PIN accounts both abort the whole details request with
                // this error, not just the user field.
                throw new ApiErrorException(2, false, "Found " + countPinUsers + " PIN accounts associated with the User ID "
                                + oidcClient.getTokenEndAuthUserId()
                                + " authorized for the OIDC token endpoint.");
            }
            final Pin pinUser = pinUsers.get(0);

            oidcClientData.put("tokenendauthusername",
                    pinUser.getUserName() + " (ID: " + oidcClient.getTokenEndAuthUserId() + ")");
        } else {
            // Secret mode keeps the secret already taken from the client map and sets
            // "tokenendauthusername" to "0", the same default the empty create form uses.
            final String sEnduser = (String) oidcClientData.get("secret");
            oidcClientData.put("secret", sEnduser);
            oidcClientData.put("tokenendauthusername", "0");
        }

        // set loginLogo attribute (only if there is one)
        if (oidcClient.getLoginLogo() != null) {
            oidcClientData.put("loginLogo",
                    Base64Codec.encode(oidcClient.getLoginLogo()));
            oidcClientData.put("isLoginLogoSet", Boolean.TRUE);
        } else {
            oidcClientData.put("loginLogo", null);
        }
        return oidcClientData;
    }

    /**
     * Creates a client owned by the caller's organization in secret mode, with token endpoint user
     * ID 0. It then stores one claim link per "oidcidtokenclaim" ID. Groups are not handled here.
     */
    private final Map<String, Object> createOidcClient(RequestContext reqContext, Connection connection) throws RestException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.createOidcClient", reqContext, connection)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to create an OpenID Connect client.", 403);
        }

        try {

            // get values for attributes of client
            final String sClientid = getParameter("clientid");
            final String sRedirecturi = getParameter("redirecturi");
            final String sSecret = getParameter("secret");
            final String sLogindescription = getParameter("logindescription");

            OidcClient oidcClient = new OidcClient();
            oidcClient.setClientId(sClientid);
            oidcClient.setRedirectUri(sRedirecturi);
            oidcClient.setOrgId(getOrgId());
            oidcClient.setSecret(sSecret);
            oidcClient.setLoginDescription(sLogindescription);

            // set the login logo
            if (hasParameter("loginLogo")) {
                String base64Image = getParameter("loginLogo");
                // a blank logo is ignored
                if (!StringUtils.isBlank(base64Image)) {
                    // A blank or absent logo leaves the field unset, and nothing is added to a
                    // non-validated list here as happens in update.
                    oidcClient.setLoginLogo(Base64Codec.decode(base64Image));
                }
            }

            oidcClient.setTokenEndAuthUserId(Long.valueOf(0));

            final OidcClientDao oidcClientDao = new OidcClientDao(reqContext, getDataAccess());

            oidcClientDao.save(oidcClient, connection);

            // get the values of the id token claims from the parameters
            final List<Long> oidcidtokenclaims = getLongList("oidcidtokenclaim");
            final OidcAttrClientDao oidcAttrClientDao = new OidcAttrClientDao(reqContext, getDataAccess());

            for (final Long oidcidtokenclaim : oidcidtokenclaims) {
                final OidcAttrClient oidcAttrClient = new OidcAttrClient();
                oidcAttrClient.setOidcTokenAttribId(oidcidtokenclaim);
                // Claim rows are linked through the client's ID as read after save.
                oidcAttrClient.setOidcClientId(oidcClient.getId());

                oidcAttrClientDao.save(oidcAttrClient, connection);
            }

            return toMap(oidcClient);

        } catch (final Exception e) {
            Log.error(e);
            // Any failure, including a bad Base64 logo or a failing save, becomes a 400 with this
            // message.
            throw new RestException("OpenID Connect client could not be created: " + e.getMessage(), 400);
        }
    }

    /**
     * Lists only clients whose orgId equals the caller's, keyed by their ID as a string, e.g. "17"
     * mapped to that client's map.
     */
    private final Map<String, Object> getOidcClientList(RequestContext reqContext, Connection connection) throws RestException, SQLException {

        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.OidcClient.getOidcClientList", reqContext, connection)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get the list of configured OpenID Connect clients.", 403);
        }

        final Map<String, Object> oidcClientsData = new HashMap<String, Object>();
        final OidcClientDao oidcClientDao = new OidcClientDao(reqContext, getDataAccess());

        final OidcClient oidcClientFilter = new OidcClient();
        oidcClientFilter.setOrgId(getOrgId());

        for (OidcClient oidcClient : oidcClientDao.findByExample(oidcClientFilter, connection)) {
            Map<String, Object> oidcClientData = toMap(oidcClient);
            oidcClientsData.put(String.valueOf(oidcClient.getId()), oidcClientData);
        }

        return oidcClientsData;
    }

    @Override
    public StringBuilder getIndexPage() {
        // Without a path ID the page shows the list overview with an empty create form. With an ID
        // it renders the filled dialog from the details already placed in data by handleGet.
        if (getPathParamCount() < 1) {
            return buildDetailsDialogHtml();
        } else {
            return renderCreateDialog();
        }
    }

    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return ROLES_1345;
    }

    /**
     * Concatenates three HTML patterns, then fills them from the details map. Several values are
     * pre-rendered here, such as the claim ID lists, the claim HTML list, the group names and the
     * endpoint URLs.
     */
    private final StringBuilder renderCreateDialog() {
        StringBuilder html = loadPattern(
                "pattern/pattern_oidc_client_dialog_create_idtokenclaim.html");
        html.append(loadPattern("pattern/pattern_oidc_client_dialog_create_update.html"));
        html.append(loadPattern("pattern/pattern_oidc_client_details.html"));

        final Map<String, String> templateParams = toTemplateParams(data);

        // Claim IDs are emitted in two formats. Example: IDs 3 and 7 give "[3, 7]" for
        // %oidcidtokenclaimids% and "3,7" for %oidcidtokenclaimidlist%, while no claims gives "[]"
        // and "".
        final List<OidcAttrClient> oidcidtokes = (List<OidcAttrClient>) data//
                .get("oidcidtokenclaimids");
        Long oidcidtokensIdsLong[] = new Long[0];
        if (oidcidtokes != null) {
            oidcidtokensIdsLong = new Long[oidcidtokes.size()];
            int i = 0;
            for (OidcAttrClient o : oidcidtokes) {
                oidcidtokensIdsLong[i++] = o.getOidcTokenAttribId();
            }
        }
        templateParams.put("%oidcidtokenclaimids%", Arrays.toString(oidcidtokensIdsLong));
        templateParams.put("%oidcidtokenclaimidlist%", StringUtils.join(Arrays.asList(oidcidtokensIdsLong), ","));

        // Each endpoint URL is the server base URL plus a fixed path, and the issuer uses the same
        // value as the token endpoint.
        templateParams.put("%metaurl%", getServerBaseUrl() + "/OpenID_Token/.well-known/openid-configuration");
        templateParams.put("%authendpoint%", getServerBaseUrl() + "/OpenID_Authorize");
        templateParams.put("%tokenendpoint%", getServerBaseUrl() + "/OpenID_Token");
        templateParams.put("%jwksendpoint%", getServerBaseUrl() + "/OpenID_JWKS_JSON");
        templateParams.put("%userinfoendpoint%", getServerBaseUrl() + "/OpenID_UserInfo");
        templateParams.put("%endsessionendpoint%", getServerBaseUrl() + "/OpenID_EndSession");
        templateParams.put("%issuer%", getServerBaseUrl() + "/OpenID_Token");

        final OidcTokenAttrib[] oidcidtokenclaim = (OidcTokenAttrib[]) //
                data.get("oidcidtokenclaim");
        final StringBuilder oidcidtokens = new StringBuilder();

        final Map<Long, PersonDataType> personTypesMap =//
                (Map<Long, PersonDataType>) data.get("personDataTypeMap");
        // A missing map is only warned about. Person-data claims then fall into the "cannot find"
        // branch below and show no description.
        if (null == personTypesMap) {
            Log.warn("personDataTypeMap is null. Will not be able to resolve the description of ExtPersonData entries of this person in the OIDC client details.");
        }

        if (oidcidtokenclaim != null) {
            final String separator = " " + translate("50011149");
            oidcidtokens.append("<ul>");
            // Each claim becomes one list item of the form "name → source". The source is a person
            // data type description, an attribute name with its directory, or a quoted fixed
            // value, tested in that order.
            for (final OidcTokenAttrib oidcClaim : oidcidtokenclaim) {
                oidcidtokens.append("<li>");

                // BooleanUtils.isTrue treats null as false, so the translated prefix appears only
                // for an explicit true.
                if (BooleanUtils.isTrue(oidcClaim.getMbrSubgroups())) {
                    oidcidtokens.append(translate("50012364") + ": ");
                }

                oidcidtokens.append(StringUtils.escapeHtml(oidcClaim.getName()));
                oidcidtokens.append(" \u2192 ");

                final Long personDataTypeId = oidcClaim.getSrcPersonDataTypeId();
                if (null != personDataTypeId) {
                    final PersonDataType personDataType = (null == personTypesMap)
                            ? null : personTypesMap.get(personDataTypeId);
                    if (null != personDataType) {
                        oidcidtokens.append(StringUtils.escapeHtml(personDataType.getDescription()));
                    } else {
                        // An unresolved person data type is only logged. The item then ends after
                        // the arrow with no source text.
                        String description = null;
                        Log.error("Cannot find the PersonDataType " + personDataTypeId + //
                                " referenced by the OidcTokenAttrib " + oidcClaim.getId() + //
                                " to fill the OidcClient dialog.");
                    }
                } else if (oidcClaim.getSrcAttrName() != null) {
                    // The attribute name is HTML-escaped before it is joined with the translated
                    // separator and the directory label, a null LDAP ID meaning the local
                    // directory.
                    final String attribName = StringUtils.escapeHtml(oidcClaim.getSrcAttrName());
                    if (oidcClaim.getExtLdapDirId() == null) {
                        oidcidtokens.append(attribName + separator + " SecSign ID Server");
                    } else {
                        oidcidtokens.append(attribName + separator + " LDAP "
                                + StringUtils.escapeHtml(String.valueOf(oidcClaim.getExtLdapDirId())));
                    }
                } else {
                    final String constantValue = StringUtils
                            .escapeHtml(oidcClaim.getFixedAttrValue());
                    // The fixed value is escaped and shown in double quotes, e.g. "de" for a
                    // constant claim value of de.
                    oidcidtokens.append("\"" + constantValue + "\"");
                }

                oidcidtokens.append("</li>");
            }
            oidcidtokens.append("</ul>");
        }
        /*
         * Comma-separated list of the names of the client's groups
         */
        final Map<String, Object> groups = (Map<String, Object>) data.get("groups");
        // The group names are joined with commas in the map's key order. Example: groups A and B
        // give "A,B", and no groups give "".
        String grouplist = "";
        for (final String key : groups.keySet()) {
            if (grouplist.isEmpty()) {
                grouplist += key;
            } else {
                grouplist += ',' + key;
            }
        }

        templateParams.put("%groups%", grouplist);

        // The same group map also produces the HTML item list that is inserted separately from the
        // plain comma list.
        final StringBuilder groupsItem = buildGroupsList((Map<String, Object>) data.get("groups"));

        final Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("%oidcidtokenclaims%", oidcidtokens.toString());
        dataMap.put("%groupsitem%", groupsItem.toString());
        // The pre-built HTML fragments are filled in their own pass before the remaining template
        // parameters from the details map.
        StringUtils.fillTemplate(html, dataMap, false);

        StringUtils.fillTemplate(html, templateParams);
        return html;
    }

    /**
     * Renders the overview of the client list held in data, plus the create form. The form's
     * placeholders for groups, secret, client ID and redirect URI are blank, and the token
     * endpoint user is "0", meaning secret mode.
     */
    private final StringBuilder buildDetailsDialogHtml() {
        StringBuilder html = loadPattern("pattern/pattern_oidc_client_dialog_create_update.html");
        // Here data is the ID-keyed map from getOidcClientList, not a single client's details.
        html.append(buildOverviewList(data, "oidc_client", true));
        final Map<String, String> templateParams = new HashMap<String, String>();

        templateParams.put("%metaurl%", getServerBaseUrl() + "/OpenID_Token/.well-known/openid-configuration");
        templateParams.put("%authendpoint%", getServerBaseUrl() + "/OpenID_Authorize");
        templateParams.put("%tokenendpoint%", getServerBaseUrl() + "/OpenID_Token");
        templateParams.put("%jwksendpoint%", getServerBaseUrl() + "/OpenID_JWKS_JSON");
        templateParams.put("%userinfoendpoint%", getServerBaseUrl() + "/OpenID_UserInfo");
        templateParams.put("%endsessionendpoint%", getServerBaseUrl() + "/OpenID_EndSession");
        templateParams.put("%issuer%", getServerBaseUrl() + "/OpenID_Token");

        templateParams.put("%groups%", "");
        templateParams.put("%secret%", "");
        templateParams.put("%clientid%", "");
        templateParams.put("%redirecturi%", "");
        templateParams.put("%tokenendauthusername%", "0");
        StringUtils.replacePlaceholders(html, templateParams);
        return html;
    }

    // Generates a new 32 character secret and returns it in the response map
    private final Map<String, Object> generateSecret() {
        // Minimum, maximum and actual length are all 32, and numeric-only is off, so the generated
        // secret is always 32 characters and may contain non-digits.
        final PinTanAdmin admin = PinTanAdminFactory
                .createAdmin(0, getOrgId());
        admin.setNumericOnly(Boolean.FALSE);
        admin.setMinPinLength(Integer.valueOf(32));
        admin.setMaxPinLength(Integer.valueOf(32));
        admin.setPinLength(Integer.valueOf(32));
        // The secret is only returned in the response map under "newSecret". No client is changed,
        // so the value takes effect only when it is later sent in an update or create.
        final String newSecret = SecPkiService.generatePin(admin);

        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("newSecret", newSecret);
        return result;
    }
}
