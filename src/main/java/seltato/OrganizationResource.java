/*
 * Administers organizations over REST and HTML. Callers outside the first org can only read their
 * own org, while first-org callers can list all orgs or view any one. Every write first passes
 * checkFirstOrgUser and then a named permission. Creating an org stores the org and its base URL
 * config, seeds default entities, and builds an active admin SecSign ID with a generated password
 * that is sent by email. Updates rewrite the org and its config and clear the org theme's config;
 * deletion refuses the first org and refreshes the hostname cache.
 */
package seltato;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

public class OrganizationResource extends RestRequestHandler2 {

    @Override
    protected void handleGet(final RequestContext req_context, final Connection con) throws SQLException, ServiceException, RestException {
        // A caller outside the first org always gets its own org's details, whatever path ID was
        // sent.
        if (!req_context.isFirstOrg(getOrgId(), con)) {
            /* get details of own organization */
            data = getOrganizationDetails(getOrgId(), req_context, con);
        } else if (getPathParamCount() > 0) {
            /* get details */
            final Long ID = getPathParamAsLong(0);
            data = getOrganizationDetails(ID, req_context, con);
        } else {
            /* get list */
            data = listOrganizations(req_context, con);
        }
    }

    @Override
    protected void handlePostOrPut(final RequestContext req_context, final Connection con) throws SQLException, ServiceException, RestException {
        // Both create and update need first-org rights before their permission check runs.
        this.checkFirstOrgUser(req_context, con);
        if (getPathParamCount() > 0) {
            /* put */
            final Long ID = getPathParamAsLong(0);
            updateOrganization(ID, req_context, con);
        } else {
            /* post / create */
            data = toMap(createOrganization(req_context, con));
        }
    }

    @Override
    protected void handleDelete(final RequestContext req_context, final Connection con) throws SQLException, ServiceException, RestException {
        this.checkFirstOrgUser(req_context, con);
        // Exactly one path parameter is accepted; zero or several give the wrong-parameter-count
        // error.
        if (getPathParamCount() == 1) {
            /* delete */
            final Long ID = getPathParamAsLong(0);
            deleteOrganization(ID, req_context, con);
        } else {
            throw wrongParameterCountException();
        }
    }

    private final Map<String, Object> listOrganizations(final RequestContext req_context, final Connection con)
            throws RestException, SQLException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Organization.getOrganizationList", req_context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get list of known organizations.", 403);
        }
        final OrgDao orgDAO = new OrgDao(req_context, null);
        final Map<Long, Org> list = orgDAO.getAllOrgs(con);
        // With no orgs stored, an immutable empty map is returned at once. Otherwise each org is
        // keyed by its ID as a string, for example org 3 under "3".
        if (list.isEmpty()) {
            return Collections.emptyMap();
        }
        return list.entrySet().stream().collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> toOrgMap(entry.getValue())));
    }


    private final Map<String, Object> getOrganizationDetails(final Long OrgId, final RequestContext req_context, final Connection con)
            throws RestException, SQLException, ServiceException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Organization.getOrganizationDetails", req_context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get details of an organization.", 403);
        }
        final OrgDao orgDao = new OrgDao(req_context, getDataAccess());
        final Map<String, Object> result = toOrgMap(orgDao.findById(OrgId, con));
        final OrgConfigService orgConfigService = new OrgConfigService(req_context, getDataAccess());
        final OrgConfig orgConfig = orgConfigService.getOrgConfig(OrgId, con);
        // Config fields are added with putAll after the org fields, so a config key with the same
        // name as an org key wins.
        result.putAll(toOrgConfigMap(orgConfig));
        return result;
    }


    /**
     * Creates an org end to end. The steps run in order and a throwing step stops the rest;
     * nothing here undoes the steps already done.
     */
    private final Org createOrganization(final RequestContext req_context, final Connection con) throws RestException, SQLException, ServiceException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Organization.createOrganization", req_context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to create new organization.", 403);
        }

        final String lu_SecSignID = getParameter("secsignid");
        final String lu_EMail     = getParameter("email");
        final String lu_FirstName = getParameter("firstname");
        final String lu_LastName  = getParameter("lastname");

        // Admin details are checked before anything is written. The SecSign ID, first name, last
        // name and email must each be non-empty, in that order, and the first missing one decides
        // the 400 message.
        if (StringUtils.isEmpty(lu_SecSignID)) {
            throw new RestException("Cannot create new organization. SecSign ID user name of administrator is null or empty.", 400);
        }

        if (StringUtils.isEmpty(lu_FirstName)) {
            throw new RestException("Cannot create new organization. First name of administrator is null or empty.", 400);
        }

        if (StringUtils.isEmpty(lu_LastName)) {
            throw new RestException("Cannot create new organization. Last name of administrator is null or empty.", 400);
        }

        if (StringUtils.isEmpty(lu_EMail)) {
            throw new RestException("Cannot create new organization. Email address of administrator is null or empty.", 400);
        }
        if (StringUtils.isEmpty(getParameter("baseurl"))) {
            throw new RestException("Cannot create new organization. Base URL is null or empty.", 400);
        }
        if (!getParameter("baseurl").startsWith("https://")) {
            throw new RestException("Cannot create new organization. Base URL must start with 'https://'.", 400);
        }

        final OrgDao orgDAO = new OrgDao(req_context, getDataAccess());

        // A null ID makes buildOrgFromRequest require a short name that no org has yet, so a
        // duplicate fails with 409 before anything is written.
        final Org new_org = this.buildOrgFromRequest(null, req_context, con);

        UserGroup administratorGroup;
        try {
            // createOrg returns the org's administrator group, whose org ID is used below for the
            // admin user. Any failure is reported as 400 without the cause attached.
            administratorGroup = orgDAO.createOrg(new_org, (UserId) null, con);
        } catch (final SQLException | ServiceException | DatabaseException ex) {
            throw new RestException("Organization could not be created: " + ex.getMessage(), 400);
        }
        // The new ID is read back from new_org after createOrg; a null ID stops creation with 500.
        final Long new_org_id = new_org.getId();
        if (new_org_id == null) {
            throw new RestException("Organization could not be created. Id of new created org is null.", 500);
        }

        // The config holds only the new org ID and the baseurl parameter.
        final OrgConfig orgConfig = buildOrgConfigFromRequest(new_org_id, req_context, con);

        // create org_config
        final OrgConfigService orgConfigService = new OrgConfigService(req_context, getDataAccess());
        try {
            orgConfigService.saveOrgConfig(orgConfig, con);
        } catch (SQLException | DatabaseException | ServiceException | MalformedURLException e) {
            Log.error(e);
            throw serverErrorException("Cannot insert OrgConfig with OrgId '" + new_org_id + "': " + e);
        }

        /* ------------------------------------------------------------------------------------------*/
        /* create default entities */
        OrgDefaultsInitializer.initialize(new_org_id, req_context, con);
        // Like the call above, each default setup step receives the new org ID rather than the
        // caller's, and all of them run after the config is saved.
        AbstractVarargPermissionItem.initialize(new_org_id, req_context, con);
        OrgGroupInitializer.initialize(new_org_id, req_context, con);
        OrgLoginInitializer.initialize(new_org_id, req_context, con);
        SamlSettingsChecker.checkSamlSettingsForOrg(new_org_id, req_context, con);
        DefaultEMailGroup.checkEmailPatternsForOrg(new_org_id, req_context, con);
        DefaultWorkflowPreset.checkOrgPresets(new_org_id, req_context, con);

        /* ------------------------------------------------------------------------------------------
         * Create org admin user
         */
        final SecPkiService pkiService = req_context.getSecPkiService();

        // The admin user goes into the org of the group that createOrg returned, and the logged-in
        // user is recorded as the actor.
        final Long     req_org_id  = administratorGroup.getOrgId();
        final Long     actorId     = getLoggedInUserIdId();
        final boolean  isActive    = true;

        final IdProfile stProf = new IdProfile();
        stProf.setFirstName(lu_FirstName);
        stProf.setLastName(lu_LastName);
        stProf.setEmailAddress(lu_EMail);
        stProf.setDepartment(null);
        try {
            // The SecSign ID is created active through the PKI service; a SeltaToException becomes
            // a server error that keeps the cause.
            pkiService.createSecSignId(lu_SecSignID, req_org_id, stProf, true, null, false, null, isActive, actorId, con);
        } catch (final SeltaToException ex) {
            throw serverErrorWithCauseException("Cannot create new admin secsign id user for new org", ex);
        }
        Log.info("Created SecSign ID with username '" + lu_SecSignID + "' in Org with ID '" + req_org_id + "'.");

        // The new user is loaded back so that its ID and user ID are available for the group, TOTP
        // and password steps.
        final SecSignID newSecSignId = this.getSecSignId(lu_SecSignID, req_org_id, true, req_context, con);

        final UserGroupDao groupDAO = new UserGroupDao(req_context, getDataAccess());
        final UserGroupMemberManager groupMemberDAO = new UserGroupMemberManager(req_context, getDataAccess());
        final SecSignIdDao secUserDAO = new SecSignIdDao(req_context, getDataAccess());

        // ensure the new org has a sys admin user group
        final UserGroup sysAdminGroup = groupDAO.findGroupByName("SysAdmin", req_org_id, con);
        // A missing SysAdmin group only causes a warning: the group is created and the flow
        // continues. A failure while creating it gives 500.
        if (sysAdminGroup == null) {
            Log.warn("The org with ID '" + req_org_id + "' does not have a SysAdmin usergroup. Create a new group.");
            try {
                groupDAO.createGroup("SysAdmin", req_org_id, con);
            } catch (DatabaseException | ServiceException | SQLException ex) {
                throw new RestException("Cannot create SysAdmin group in org with ID '" + req_org_id + "': " + ex.getMessage(), 500, ex);
            }
        }
        // add secsign id user to this sys admin group
        try {
            groupMemberDAO.addMember(newSecSignId.getUserIdId(), con);
        } catch (ServiceException | SQLException | DatabaseException ex) {
            throw new RestException("Cannot add user to SysAdmin group in org with ID '" + req_org_id + "': " + ex.getMessage(), 500, ex);
        }

        /* ------------------------------------------------------------------------------------------
         * set and generate login password
         */

        final SecSignID filter = new SecSignID();
        filter.setId(newSecSignId.getId());
        final SecSignID mod = new SecSignID();
        // mod carries only the TOTP clock drift, and filter carries only the new user's ID.
        mod.setTotpClockDrift(2);
        try {
            secUserDAO.update(mod, filter, con);
        } catch (final DatabaseException ex) {
            throw serverErrorWithCauseException("Cannot update login type of SecSignID '" + lu_SecSignID + "'", ex);
        }

        /* generate password */
        final String login_pass = pkiService.generatePassword(null, 2, this.getOrgId(), con);
        try {
            secUserDAO.updatePassword(newSecSignId, login_pass, con);
        } catch (Exception ex) {
            Log.error(ex);
            throw new RestException("The password cannot be updated for '" + lu_SecSignID + "' to sent an email: " + ex.getMessage(), 500);
        }

        // An email failure does not fail creation: it is logged and added to the service context's
        // errors, and the org and admin stay in place. The mail carries the username, the
        // generated password, the org's base URL and getIdServerUrl's result.
        try {
            /* send email */
            final Map<String, String> params = new HashMap<>();
            params.put("SECSIGNID", lu_SecSignID);
            params.put("USER_PASSWORD", login_pass);
            params.put("ID_SERVER_URL", OrgConfigService.getBaseUrl(new_org_id));
            params.put("ID_SERVER_SERVICE_NAME", getIdServerUrl(new_org_id, req_context, con));
            pkiService.sendEmail(lu_SecSignID, null, 9, params, req_org_id, con);
        } catch (Exception ex) {
            Log.error(ex, "Cannot send email to SecSign ID '" + lu_SecSignID + "': " + ex.getMessage());
            this.serviceContext.addError("Cannot send email to SecSign ID '" + lu_SecSignID + "'. "
                    + "Wrong email address in users profile? (Original error message: " + ex.getMessage() + ").");
        }

        /* ------------------------------------------------------------------------------------------
         * activate user
         */
        final Long authUserIdId = this.getLoggedInUserIdId();
        // The logged-in user is both the authorising user and the acting user for the unlock.
        final Long actorUserIdId = this.getLoggedInUserIdId();
        try {
            pkiService.unlockSecSignId(newSecSignId, authUserIdId, actorUserIdId, null, "Activate admin secsign id of new org", isActive, con);
        } catch (final SeltaToException ex) {
            throw serverErrorWithCauseException("Cannot activate new admin secsign id user for new org", ex);
        }

        // The org is registered with the request context only once every earlier step has finished
        // without throwing.
        req_context.registerOrg(new_org, con);

        return new_org;
    }


    private final void updateOrganization(final Long OrgId, final RequestContext req_context, final Connection con)
            throws RestException, ServiceException, SQLException {
        // Update checks the permission and base URL first, then rewrites the org row and its
        // config, and finally clears the org theme's config.
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Organization.updateOrganization", req_context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName()
                    + "' is not allowed to update organization.", 403);
        }

        if (StringUtils.isEmpty(getParameter("baseurl"))) {
            throw new RestException("Cannot update organization. Base URL is null or empty.", 400);
        }
        if (!getParameter("baseurl").startsWith("https://")) {
            throw new RestException("Cannot update organization. Base URL must start with 'https://'.", 400);
        }
        final OrgDao dao = new OrgDao(req_context, getDataAccess());
        // Passing the existing ID lets buildOrgFromRequest accept the org's own short name while
        // rejecting one held by another org.
        final Org oldOrg = buildOrgFromRequest(OrgId, req_context, con);
        final Org onlyPK = new Org();
        onlyPK.setId(OrgId);
        try {
            // oldOrg carries the new values, and onlyPK carries only the ID that selects the row.
            dao.update(oldOrg, onlyPK, con);
        } catch (final DatabaseException ex) {
            Log.error(ex);
            throw serverErrorException("Cannot update organization with ID '" + OrgId + "'.");
        }

        final OrgConfig oldOrgConfig = buildOrgConfigFromRequest(OrgId, req_context, con);

        // update org_config
        final OrgConfigService orgConfigService = new OrgConfigService(req_context, getDataAccess());
        try {
            orgConfigService.saveOrgConfig(oldOrgConfig, con);
        } catch (SQLException | DatabaseException | ServiceException | MalformedURLException e) {
            Log.error(e);
            throw serverErrorException("Cannot update OrgConfig with OrgId '" + OrgId + "': " + e.getMessage());
        }

        req_context.getOrgTheme(OrgId).clearConfig(con);
    }


    private final void deleteOrganization(final Long OrgId, final RequestContext req_context, final Connection con)
            throws RestException, ServiceException, SQLException {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.Organization.deleteOrganization", req_context, con)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to delete organization.", 403);
        }
        // The first org can never be deleted. For any other ID, the hostname cache is refreshed
        // only after deleteById returns.
        final Long firstOrgId = req_context.getFirstOrgId(con);
        if (OrgId.equals(firstOrgId)) {
            throw new RestException("You can't delete the first org", 403);
        }
        final OrgDao dao = new OrgDao(req_context, getDataAccess());
        try {
            dao.deleteById(OrgId, con);

            // refresh cache
            OrgConfigService.refreshHostnameCache(req_context, con);

        } catch (final DatabaseException ex) {
            Log.error(ex);
            throw serverErrorException("Cannot delete organization with ID '" + OrgId + "'.");
        }
    }


    /**
     * Reads shortname, name and ltaconnectionid into a new Org without an ID. With orgId_Old null,
     * the short name must not exist at all; otherwise it may belong only to that org. Example:
     * updating org 4 with a short name held by org 4 passes, while one held by org 9 gives 409
     * naming OrgId 9.
     */
    private final Org buildOrgFromRequest(final Long orgId_Old, final RequestContext req_context, final Connection con) throws RestException, SQLException, ServiceException {

        final String shortName  = getParameter("shortname");
        if (StringUtils.isEmpty(shortName)) {
            throw new RestException("Cannot create new organization. Org short name is empty.", 400);
        }

        final OrgDao dao = new OrgDao(req_context, getDataAccess());

        final Org filter = new Org();
        filter.setShortName(shortName);
        if (orgId_Old != null) {
            // On update, the short name must not resolve to another org.
            final Long old_orgId = dao.findIdByShortName(con, shortName);
            if (old_orgId != null && !old_orgId.equals(orgId_Old)) {
                /* conflict */
                throw new RestException("Another organization (OrgId " + old_orgId + ") with that name already exists", 409);
            }
        } else {
            if (dao.existsByShortName(shortName, con)) {
                /* conflict */
                throw new RestException("An organization with that short name already exists", 409);
            }
        }

        final String orgName            = getParameter("name");
        final String ltaConnectionId    = getParameter("ltaconnectionid");

        final Org new_org = new Org();
        new_org.setShortName(shortName);
        new_org.setName(orgName);
        new_org.setLtaConnectionId(ltaConnectionId);

        return new_org;
    }


    private final OrgConfig buildOrgConfigFromRequest(final Long orgId, final RequestContext req_context, final Connection con) {

        // Builds a config with only the org ID and the base URL; the other config fields stay
        // unset.
        String lu_baseUrl = getParameter("baseurl");

        final OrgConfig oldOrgConfig = new OrgConfig();
        oldOrgConfig.setOrgId(orgId);
        oldOrgConfig.setBaseUrl(lu_baseUrl);

        return oldOrgConfig;
    }


    private static Map<String, Object> toOrgMap(final Org entity) {
        final Map<String, Object> result = toMap(entity);
        result.put("orgid", entity.getId());
        // baseurl comes from OrgConfigService's cache by org ID, not from the entity.
        result.put("baseurl", OrgConfigService.getCachedBaseUrl(entity.getId()));
        return result;
    }

    private static Map<String, Object> toOrgConfigMap(final OrgConfig entity) {
        final Map<String, Object> result = toMap(entity);
        return result;
    }


    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return ROLES_1345;
    }

    /* render HTML
    ---------------------------------------------------------------------------------------------*/
    @Override
    public StringBuilder getIndexPage() {
        // A details map carries the orgid key added by toOrgMap, while a list map's keys are
        // numeric ID strings, so a list never has that key.
        if (data.containsKey("orgid")) {
            /* details */
            return renderOrgDetails();
        } else {
            /* list */
            return renderOrgList();
        }
    }


    private final StringBuilder renderOrgList() {
        /* init builder and build page */
        final StringBuilder htmlBuilder = buildPatternList("org");

        // Rows are ordered by each org's shortname value.
        final List<String> list_keys        = getSortedKeys(data, "shortname");
        final Long         currentOrgId     = getOrgId();

        final StringBuilder htmlBuilder_listitem = loadPattern("pattern/pattern_org_listitem.html");
        for (String id : list_keys) {
            final Map<String, Object> map = (Map<String, Object>) data.get(id);
            final Map<String, String> strMap = toTemplateParams(map);
            final Long entityId = (Long) map.get("id");
            // The row's issessionorg placeholder is "true" only for the caller's own org.
            strMap.put("%issessionorg%", String.valueOf(entityId.equals(currentOrgId)));
            // Each row fills a fresh copy of the item pattern, so the loaded pattern keeps its
            // placeholders for the next org.
            final StringBuilder fillBuilder = new StringBuilder(htmlBuilder_listitem);
            StringUtils.fillTemplate(fillBuilder, strMap);
            htmlBuilder.append(fillBuilder);
        }

        htmlBuilder.append(loadPattern("pattern/pattern_listview_end.html"));
        return htmlBuilder;
    }


    private final StringBuilder renderOrgDetails() {
        final StringBuilder htmlBuilder = loadPattern("pattern/pattern_org_details.html");
        // The details page also includes the pattern for creating an admin SecSign ID, and both
        // patterns are filled in one pass from data.
        htmlBuilder.append(loadPattern("pattern/pattern_secsignid_create_admin_secsignid.html"));
        StringUtils.fillTemplate(htmlBuilder, toTemplateParams(data));
        return htmlBuilder;
    }

}
