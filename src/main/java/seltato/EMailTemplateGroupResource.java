/*
 * Serves email pattern groups of the current organisation over REST: listing, details, creating a
 * group by copying another, updating, resetting and deleting, plus HTML rendering of the results.
 * The handle methods choose an operation by the number of path parameters and store its result in
 * the inherited data field, which getIndexPage later renders as a list or a details page. Most
 * operations check a pair of session rights, one covering every group of the organisation and one
 * covering only groups the logged-in user can access, and ask the group manager about access to a
 * single group. groupToMap builds the shared response map and caches default sender values in
 * instance fields.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.SmsProvConfig;

/**
 * handle requests for e mail pattern groups
 */
public class EMailTemplateGroupResource extends RestRequestHandler2
{
    /**
     * Base path of this resource; it is package-visible and static, so it is not tied to any one
     * handler instance.
     */
    static String restPath = "/rest/v1/EMailTemplateGroup";

    /**
     * Reused both to list a group's patterns for the details response and to render those patterns
     * in the details page.
     */
    private EMailTemplateResource templateResource = new EMailTemplateResource();

    /**
     * Cached after the first successful lookup in getDefaultSenderAddress; null means not yet
     * found, so the lookup is retried on the next call.
     */
    private String defaultSenderAddress;

    /**
     * Cached after the first non-null sender read in getDefaultSenderSms; while null, each call
     * reads the SMS provider config again.
     */
    private String defaultSenderSms;

    /**
     * Two or four path parameters select a listing filtered by group type, one selects the details
     * of a single group, and zero lists every group the caller may see; any other count is
     * rejected.
     */
    @Override
    protected void handleGet(RequestContext context, Connection con) throws SQLException, ServiceException, RestException
    {
        if (getPathParamCount() == 2 || getPathParamCount() == 4)
        {
            // The numeric type id takes precedence; only when it is absent is the type name in
            // EMailGroupType resolved through EMailGroupTypeId.valueOf and turned into its numeric
            // value.
            Long emailGroupTypeId = getLongParam("EMailGroupTypeId");
            if (emailGroupTypeId == null)
                emailGroupTypeId = Long.valueOf(EMailGroupConstants.EMailGroupTypeId.valueOf(getStringParam("EMailGroupType")).getValue());

            // With a User parameter the list is built for that user; without it the caller's own
            // rights decide between all groups and only accessible ones.
            Long userId = getLongParam("User");
            if (userId != null)
                data = listForUser(userId, emailGroupTypeId, context, con);
            else
                data = listGroups(emailGroupTypeId, context, con);
        }
        else if (getPathParamCount() == 1)
            data = getGroupDetails(getLongParam(getClassName()), context, con);
        else if (getPathParamCount() == 0)
        	data = listGroups(null, context, con);
		else
			throw wrongParameterCountException();
    }

    /**
     * One path parameter updates the group named by it, zero creates a new group; both paths put
     * the resulting group map into data.
     */
    @Override
	protected void handlePostOrPut(RequestContext context, Connection con) throws SQLException, ServiceException, RestException
    {
        if (getPathParamCount() == 1)
            data = updateGroup(getLongParam(getClassName()), context, con);
        else if (getPathParamCount() == 0)
            data = createGroup(context, con);
        else
            throw wrongParameterCountException();
    }

    /**
     * Only a single group id is accepted, and nothing is put into data on success.
     */
    @Override
	protected void handleDelete(RequestContext context, Connection con) throws SQLException, ServiceException, RestException
    {
        if (getPathParamCount() == 1)
            deleteGroup(getLongParam(getClassName()), context, con);
        else
            throw wrongParameterCountException();
    }

    /**
     * List the email groups for a particular user of this organisation.
     * Only email groups to which this user has access
     * 
     * @param userId
     *            id of the user for which the email groups shall be listed
     */
    private final Map<String, Object> listForUser(Long userId, Long emailGroupTypeId, RequestContext context, Connection con) throws RestException, SQLException,
            ServiceException
    {
        // Since && binds tighter than ||, the call is allowed when the requested user is the
        // logged-in user, or when the session holds the list-all right whatever userId is; both
        // cases include default groups.
        if (userId != null && userId.equals(this.getLoggedInUserIdId())
                || session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", context, con))
            return buildGroupList(userId, emailGroupTypeId, true, context, con);
        else
            throw new RestException("User '" + session.getUserName() + "' is not allowed to get list of email groups.", 403);
    }

    /**
     * List the email groups
     */
    private final Map<String, Object> listGroups(Long emailGroupTypeId, RequestContext context, Connection con) throws RestException, SQLException, ServiceException
    {
        // The list-all right wins when both rights are held: it returns every group of the
        // organisation, while the accessible-only right limits the list to the logged-in user's
        // groups and leaves default groups out.
        boolean accessAll = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", context, con);
        boolean accessOwn = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList", context, con);
        if (accessAll || accessOwn)
            if (accessAll)
                return buildGroupList((Long) null, emailGroupTypeId, true, context, con);
            else if (accessOwn)
                return buildGroupList(this.getLoggedInUserIdId(), emailGroupTypeId, false, context, con);

        // Reached only when neither right is held, because each branch above returns.
        throw new RestException("User '" + session.getUserName() + "' is not allowed to get list of email groups.", 403);
    }

    /**
     * Build a list from email groups given by parameters
     * 
     * @param userId if not null, email groups, which has the given user access to, returned
     * @param emailGroupTypeId if not null, the list includes only groups of the type with this id.
     * @param withDefaultGroups include automatically default groups or not
     */
    private final Map<String, Object> buildGroupList( Long userId, Long emailGroupTypeId, boolean withDefaultGroups,
            RequestContext context, Connection con) throws RestException, SQLException, ServiceException
    {
        // A LinkedHashMap keeps the groups in the order the manager returned them, so the response
        // is ordered by the query rather than by id.
        Map<String, Object> groupList = new LinkedHashMap<String, Object>();

        List<EMailGroup> emailGroups;
        EMailGroupManager manager = new EMailGroupManager(context, getDataAccess());
        // With a user, the manager decides which groups that user can access; without one, every
        // group of the organisation is fetched by example.
        if (userId != null)
        {
            try
            {
                emailGroups = manager.listEmailGroupsForUser(userId, this.getOrgId(), emailGroupTypeId, withDefaultGroups, session, con);
            }
            catch (DatabaseException | ConfigException | InvalidStateException e)
            {
                // Data, configuration and state failures from the manager are reported as a server
                // error that names the user id.
                throw serverErrorWithCauseException("Could not get email pattern groups which are accessible by user with ID '" + userId + "'", e);
            }
        }
        else
        {
            EMailGroup example = new EMailGroup();
            example.setOrgId(this.getOrgId());
            if (emailGroupTypeId != null)
                example.setEMailGroupTypeId(emailGroupTypeId);

            // Ordered by group type descending and then by name, so groups of the same type stay
            // together.
            example.setOrderBy("eMailGroupTypeId DESC, name");
            emailGroups = manager.findByExample(example, con);
        }

        // An empty result skips creating the pattern manager and returns an empty map.
        if (!emailGroups.isEmpty())
        {
            EMailPatternManager patternManager = new EMailPatternManager(context, getDataAccess());
            for (EMailGroup group : emailGroups)
            {
                // Each group is converted with groupToMap, so every entry carries the default
                // sender values and the emailgrouptype marker.
                Map<String, Object> groupMap = groupToMap(group, context, con);

                EMailPattern criteria = new EMailPattern();
                criteria.setOrgId(getOrgId());
                criteria.setEMailGroupId(group.getId());

                // The ordering example and order-by column only affect row order; the pattern
                // count taken from the result size below does not depend on them.
                EMailPattern orderBy = new EMailPattern();
                orderBy.setLanguageId(1);
                try
                {
                    criteria.setOrderByExample(orderBy);
                    criteria.setOrderBy("eMailPttrnTypeId");
                }
                catch (DatabaseException e)
                {
                    // A failure while setting the ordering is only logged; counting continues with
                    // whatever ordering the criteria hold.
                    Log.logException(e);
                }
                // Counts the group's patterns of this organisation with one query per group; the
                // count is stored as a Long here.
                groupMap.put("numofemailpattern", Long.valueOf(patternManager.findByExample(criteria, con).size()));

                // Keyed by the group id as a string; ids are unique, so no entry is overwritten.
                groupList.put(group.getId().toString(), groupMap);
            }
        }

        return groupList;
    }

    /**
     * Get details of an email group
     * 
     * @param emailGroupId
     *            id of the email group, which shall be displayed
     */
    private final Map<String, Object> getGroupDetails(Long emailGroupId, RequestContext context, Connection con) throws RestException, SQLException, ServiceException
    {
        // Either right lets the request continue; with only the accessible-details right the group
        // must also pass canAccessGroup further down.
        boolean accessAll = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails", context, con);
        boolean accessOwn = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails", context, con);
        if (accessAll || accessOwn)
        {
            if (emailGroupId != null)
            {
                EMailGroupManager manager = new EMailGroupManager(context, getDataAccess());

                // The lookup is restricted to the caller's organisation, so an id from another
                // organisation is reported as not found.
                EMailGroup group = manager.getEmailGroup(emailGroupId, this.getOrgId(), con);
                if (group == null)
                    throw itemNotFoundException("EMailGroup", emailGroupId);

                // canAccessGroup is only asked when the caller lacks the all-groups right, thanks
                // to short-circuit evaluation.
                boolean accessible = accessAll || canAccessGroup(getLoggedInUserIdId(), group, false, context, con);

                // userCanEdit is true with the update-all right; otherwise the update-accessible
                // right grants it only for an accessible group. Example: rights
                // getAccessibleEMailGroupDetails and updateAccessibleEMailGroup on an accessible
                // group give accessible true and updateAll true.
                boolean updateAll = session
                        .hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup", context, con);

                if (!updateAll)
                    if (session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup", context,
                            con))
                        updateAll = accessible;

                // A caller with only the accessible-details right on a group it cannot access is
                // refused here with status 400, not 403.
                if (!accessAll && !accessible)
                    throw new RestException("User '" + session.getUserName() + "' is not allowed to get details of the particular email group", 400);

                // Edit permission is added after groupToMap so it is part of the map that
                // renderDetails reads.
                Map<String, Object> groupMap = groupToMap(group, context, con);
                groupMap.put("userCanEdit", updateAll);

                Map<String, Object> emailPatterns = templateResource.listPatterns(emailGroupId, null, context, con);
                // An empty or missing pattern map is stored as null with a count of 0, which
                // renderDetails treats as an empty pattern list.
                if (CollectionHelpers.isEmpty(emailPatterns))
                {
                    groupMap.put("emailpattern", null);
                    groupMap.put("numofemailpattern", 0);
                }
                else
                {
                    groupMap.put("emailpattern", emailPatterns);
                    // Here the count is the int size of the pattern map, while buildGroupList
                    // stores a Long.
                    groupMap.put("numofemailpattern", emailPatterns.size());
                }

                Long orgId = this.getOrgId();
                EMailGroupUserGroupMapper mapper = new EMailGroupUserGroupMapper(context, getDataAccess());
                // Generic user groups linked to this email group are read through the mapping
                // table and returned keyed by their id.
                List<EMailGroupUserGrps> emailGroupUserGroupList = mapper.getMappingsByEmailGroupId(emailGroupId, con);
                if (!emailGroupUserGroupList.isEmpty())
                {
                    GenericUserGroupDao groupDao = new GenericUserGroupDao(context, getDataAccess());
                    Map<String, Object> genericGroups = new HashMap<String, Object>();
                    for (EMailGroupUserGrps emailGroupUserGroup : emailGroupUserGroupList)
                    {
                        // get generic user group
                        GenericUserGroup genericGroup = groupDao.findById(emailGroupUserGroup.getGenericUserGroupId(), con);
                        // Every linked generic group must belong to the same organisation; one
                        // foreign group fails the whole request with a server error.
                        if (!genericGroup.getOrgId().equals(orgId))
                            throw serverErrorException("Cannot get workflow context details as it is linked to another group of a different org.");
                        Map<String, Object> genericGroupMap = toMap(genericGroup);
                        genericGroups.put(genericGroup.getId().toString(), genericGroupMap);
                    }
                    // Without mappings the key is still present with a null value, matching how
                    // emailpattern is handled.
                    groupMap.put("genericgroups", genericGroups);
                }
                else
                    groupMap.put("genericgroups", null);

                // The returned map is also what renderDetails later reads from data.
                return groupMap;
            }
            else
                throw new RestException("Cannot get details for email group. Email group id is null.", 400);
        }

        throw new RestException("User '" + session.getUserName() + "' is not allowed to get details of an email group", 403);
    }

    /**
     * Check whether the given user has access to the given email group
     *
     * @param userId
     *            id of the user who has to be checked for access
     * @param group
     *            email pattern group
     */
    private final boolean canAccessGroup(Long userId, EMailGroup group, boolean checkDefaultPatternsAccess, RequestContext context, Connection con) throws ServiceException,
            SQLException
    {
        // The first boolean sent to isEmailGroupAccessible is always false here; only
        // checkDefaultPatternsAccess is passed through from the caller.
        EMailGroupManager manager = new EMailGroupManager(context, getDataAccess());
        return manager.isEmailGroupAccessible(userId, group.getId(), false, checkDefaultPatternsAccess, this.getOrgId(), session, con);
    }

    /**
     * Deletes a email pattern group with given id
     *
     * @param emailGroupId
     *            id of the email pattern group which is to be deleted
     */
    private final void deleteGroup(Long emailGroupId, RequestContext context, Connection con) throws RestException, SQLException,
            ServiceException
    {
        // Same pattern as the other operations: the delete-all right skips the per-group access
        // check, the delete-accessible right requires it.
        boolean accessAll = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup", context, con);
        boolean accessOwn = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup", context, con);
        if (accessAll || accessOwn)
        {
            if (emailGroupId != null)
            {
                EMailGroupManager manager = new EMailGroupManager(context, getDataAccess());
                // Loading the group first turns an unknown or foreign id into a not-found error
                // before any access check or delete.
                EMailGroup emailGroup = manager.getEmailGroup(emailGroupId, getOrgId(), con);
                if (emailGroup == null)
                    throw itemNotFoundException("EMailGroup", emailGroupId);

                boolean accessible = accessAll || canAccessGroup(getLoggedInUserIdId(), emailGroup, false, context, con);
                if (!accessible)
                    throw new RestException("User '" + session.getUserName() + "' is not allowed to delete this particular email group", 400);

                Log.info("Delete email group with ID '" + emailGroupId + "'.");

                // The delete is limited to the caller's organisation and is logged just before it
                // is run.
                manager.deleteEmailGroup(emailGroupId, getOrgId(), false, con);
            }
            else
                throw new RestException("Cannot delete email group. Email group id is null.", 400);
        }
        else
            throw new RestException("User '" + session.getUserName() + "' is not allowed to delete an email group", 403);
    }

    /**
     * create a email pattern group
     *
     * @return the new email pattern group map
     */
    private final Map<String, Object> createGroup(RequestContext context, Connection con) throws RestException, ServiceException,
            SQLException
    {
        // Groups are never created empty: the request must name a source group in emailgroupid,
        // and the new group is a copy of it with new name fields.
        boolean accessAll = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup", context, con);
        boolean accessOwn = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup", context, con);
        if (accessAll || accessOwn)
        {
            Long sourceGroupId = getLong("emailgroupid");
            if (sourceGroupId != null)
            {
                EMailGroupManager groupManager = new EMailGroupManager(context, getDataAccess());
                // The source group must exist in the caller's organisation; with only the
                // create-accessible right it must also be accessible to the logged-in user.
                EMailGroup orgGroup = groupManager.getEmailGroup(sourceGroupId, getOrgId(), con);
                if (orgGroup == null)
                    throw itemNotFoundException("EMailGroup", sourceGroupId);
                if (accessAll || canAccessGroup(getLoggedInUserIdId(), orgGroup, false, context, con))
                {
                    String name = getParameter("name");
                    String shortName = null;
                    String description = null;
                    String senderAddress = null;
                    String senderSms = null;
                    // Name and short name are required, checked in that order; the other three
                    // fields are optional and may stay null.
                    if (!StringUtils.isEmpty(name))
                    {
                        shortName = getParameter("shortname");
                        if (!StringUtils.isEmpty(shortName))
                        {
                            description = getParameter("description");
                            senderAddress = getParameter("senderaddress");
                            senderSms = getParameter("sendersms");
                        }
                        else
                            throw new RestException("Cannot update email group. Email group short name is empty.", 400);
                    }
                    else
                        throw new RestException("Cannot update email group. Email group name is empty.", 400);

                    // Organisation and group type come from the source group, while the new group
                    // is always marked as not default.
                    EMailGroup newGroup = new EMailGroup();
                    newGroup.setOrgId(orgGroup.getOrgId());
                    newGroup.setEMailGroupTypeId(orgGroup.getEMailGroupTypeId());
                    newGroup.setName(name);
                    newGroup.setShortName(shortName);
                    newGroup.setDescription(description);
                    newGroup.setSenderAddress(senderAddress);
                    newGroup.setSenderSms(senderSms);
                    newGroup.setLastModifiedBy(getLoggedInUserIdId());
                    newGroup.setLastModified(new Date());
                    newGroup.setDefaultGroup(Boolean.FALSE);

                    try
                    {
                        groupManager.insert(newGroup, con);
                    }
                    catch (DatabaseException e)
                    {
                        // An insert failure is reported with the source group id, because the new
                        // group has no id yet.
                        throw serverErrorWithCauseException("Could not update email group with ID '" + sourceGroupId + "'", e);
                    }
                    // The id read back from newGroup after insert is the id that every copied
                    // pattern is linked to.
                    Long groupId = newGroup.getId();

                    // copy email patterns into the new group
                    EMailPatternManager patternManager = new EMailPatternManager(context, getDataAccess());
                    // All patterns of the source group are copied; a source without patterns
                    // yields a group with none.
                    List<EMailPattern> sourcePatterns = patternManager.getAllEmailPatternsOfGroup(orgGroup.getId(), getOrgId(), con);
                    if (!sourcePatterns.isEmpty())
                    {
                        // The loaded pattern objects are changed in place: they are moved to the
                        // new group and their ids cleared before the bulk insert.
                        for (EMailPattern pattern : sourcePatterns)
                        {
                            pattern.setEMailGroupId(groupId);
                            pattern.setId(null); // make sure the id is null before insert
                        }

                        try
                        {
                            // A failure here is reported after the group row has been inserted.
                            patternManager.insertAll(sourcePatterns, con);
                        }
                        catch (DatabaseException e)
                        {
                            throw serverErrorWithCauseException("Cannot copy email pattern into new email group with ID '" + groupId + "'", e);
                        }

                    }

                    // The response is built from the in-memory new group, so it holds the copied
                    // fields but no pattern count.
                    return groupToMap(newGroup, context, con);
                }
                else
                    throw new RestException("User '" + session.getUserName()
                            + "' is not allowed to use this particular email group as a template for a new email group",
                            400);
            }
            else
                throw new RestException("Cannot create email group. No email group id was set as original.", 400);
        }
        // Reached only when the caller holds neither create right; every path inside the block
        // returns or throws.
        throw new RestException("User '" + session.getUserName() + "' is not allowed to create an email group", 403);
    }

    /**
     * update a email pattern group
     *
     * @param emailGroupId
     *            id of the email group which has to be updated
     * @return the new email pattern group map
     */
    private final Map<String, Object> updateGroup(Long emailGroupId, RequestContext context, Connection con) throws RestException, ServiceException,
            SQLException
    {
        // Same right pair as in getGroupDetails; holding both makes the per-group access check
        // unnecessary.
        boolean accessAll = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup", context, con);
        boolean accessOwn = session.hasRight("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup", context, con);
        if (accessAll || accessOwn)
        {
            if (emailGroupId != null)
            {
                EMailGroupManager manager = new EMailGroupManager(context, getDataAccess());
                EMailGroup emailGroup = manager.getEmailGroup(emailGroupId, getOrgId(), con);
                if (emailGroup == null)
                    throw itemNotFoundException("EMailGroup", emailGroupId);

                boolean accessible = false;
                // The assignment inside the condition records per-group access only when the
                // update-all right is missing, because of short-circuit evaluation.
                if (accessAll || (accessible = canAccessGroup(getLoggedInUserIdId(), emailGroup, false, context, con)))
                {
                    if (accessAll || accessOwn && accessible)
                    {

                        // Three kinds of update share this endpoint, checked in this order:
                        // genericgroupids replaces the group mappings, reset restores patterns
                        // from defaults, and any other request edits the group fields.
                        if (hasParameter("genericgroupids")) // update the assigned generic groups
                            return updateGenericGroups(emailGroupId, context, con);
                        else if (hasParameter("reset"))
                            return resetGroup(emailGroupId, context, con);
                        else
                        {
                            String name = getParameter("name");
                            String shortName = null;
                            String description = null;
                            String senderAddress = null;
                            String senderSms = null;
                            // Name and short name are required for a field update; each empty one
                            // is rejected with status 400 before anything is written.
                            if (!StringUtils.isEmpty(name))
                            {
                                shortName = getParameter("shortname");
                                if (!StringUtils.isEmpty(shortName))
                                {
                                    // fields without a value
                                    List<String> changedFields = new ArrayList<String>(2);
                                    // Each optional field is read and, when empty, its property
                                    // name goes into changedFields so it can be set to null.
                                    // Example: only description empty gives changedFields holding
                                    // just description.
                                    description = getParameter("description");
                                    if (StringUtils.isEmpty(description))
                                        changedFields.add("description");
                                    senderAddress = getParameter("senderaddress");
                                    if (StringUtils.isEmpty(senderAddress))
                                        changedFields.add("senderAddress");
                                    senderSms = getParameter("sendersms");
                                    if (StringUtils.isEmpty(senderSms))
                                        changedFields.add("senderSms");


                                    // update servers emails pattern group
                                    EMailGroup wantedEmailGroup = new EMailGroup();
                                    // The criteria object carries only the id, so the update
                                    // targets exactly one row by primary key.
                                    wantedEmailGroup.setId(emailGroupId);
                                    EMailGroup emailGroupToUpdate = new EMailGroup();
                                    emailGroupToUpdate.setName(name);
                                    emailGroupToUpdate.setShortName(shortName);
                                    emailGroupToUpdate.setDescription(description);
                                    emailGroupToUpdate.setSenderAddress(senderAddress);
                                    emailGroupToUpdate.setSenderSms(senderSms);
                                    // The modifier and modification time are set on every field
                                    // update.
                                    emailGroupToUpdate.setLastModifiedBy(getLoggedInUserIdId());
                                    emailGroupToUpdate.setLastModified(new Date());

                                    // setNullFields is only called when at least one optional
                                    // field came in empty.
                                    if (!changedFields.isEmpty())
                                        emailGroupToUpdate.setNullFields(changedFields.toArray(new String[0]));

                                    long updatedNmbr;

                                    try
                                    {
                                        updatedNmbr = manager.update(emailGroupToUpdate, wantedEmailGroup, con);
                                    }
                                    catch (DatabaseException e)
                                    {
                                        throw serverErrorWithCauseException("Could not update email group with ID '" + emailGroupId + "'", e);
                                    }

                                    // Only counts above one are rejected here; a count of zero
                                    // passes this check.
                                    if (updatedNmbr > 1)
                                        throw serverErrorException("Updated " + updatedNmbr + " entries of email groups in database. Must have been exactly 1!");

                                    // The loaded group receives the optional fields directly,
                                    // including nulls, so cleared fields are cleared in the
                                    // response as well.
                                    emailGroup.setDescription(description);
                                    emailGroup.setSenderAddress(senderAddress);
                                    emailGroup.setSenderSms(senderSms);
                                    Map<String, Object> groupMap = groupToMap(emailGroup, context, con);
                                    // The update values are laid over the map, which brings the
                                    // new name, short name and modification data into the
                                    // response.
                                    applyToMap(groupMap, emailGroupToUpdate);
                                    return groupMap;
                                }
                                else
                                    throw new RestException("Cannot update email group. Email group short name is empty.", 400);
                            }
                            else
                                throw new RestException("Cannot update email group. Email group name is empty.", 400);
                        }
                    }
                }
                else
                    throw new RestException("User '" + session.getUserName() + "' is not allowed to get update this particular email group", 400);
            }
            else
                throw new RestException("Cannot update email group. Email group id is null.", 400);
        }
        else
            throw new RestException("User '" + session.getUserName() + "' is not allowed to update an email group", 403);
        // Reached only if the inner permission check is false, since every other path returns or
        // throws.
        return null;
    }

    /**
     * Replaces the whole set of generic groups of an email group: every old mapping is removed,
     * then one mapping is created for each listed id, so an empty or missing list leaves the group
     * with no mappings.
     */
    private final Map<String, Object> updateGenericGroups(Long emailGroupId, RequestContext context, Connection con) throws RestException, SQLException,
            ServiceException
    {
        // get a list of group ids of generic groups, which shall be assigned to the email group
        List<Long> genericGroupIds = getLongList("genericgroupids");

        EMailGroupUserGroupMapper mapper = new EMailGroupUserGroupMapper(context, getDataAccess());
        // Deleting first means the new list is not merged with the old one; an id given twice is
        // mapped twice.
        mapper.deleteByEmailGroupId(emailGroupId, con);
        if (CollectionHelpers.isNotEmpty(genericGroupIds))
            for (Long genericGroupId : genericGroupIds)
                mapper.createMapping(emailGroupId, genericGroupId, con);

        // Sessions are refreshed after the mapping change, and the returned details are built
        // again with their own rights checks.
        refreshAllSessions();
        return getGroupDetails(emailGroupId, context, con);
    }

    /**
     * Resets each pattern of the group to its default text: patterns missing a pattern type or
     * language are deleted, patterns without a default are left unchanged, and all others get
     * subject, content and description from the first default found.
     */
    private final Map<String, Object> resetGroup(Long emailGroupId, RequestContext context, Connection con) throws RestException, SQLException,
            ServiceException
    {
        EMailGroupManager groupMgr = new EMailGroupManager(context, getDataAccess());
        // The group is loaded without a null check; it is only reached from updateGroup after the
        // same lookup succeeded.
        EMailGroup group = groupMgr.getEmailGroup(emailGroupId, getOrgId(), con);

        // One timestamp and one user are taken for the whole reset, so every updated pattern gets
        // the same modification data.
        Date time = new Date();
        Long userId = this.getLoggedInUserIdId();

        EMailPatternManager patternMgr = new EMailPatternManager(context, getDataAccess());
        List<EMailPattern> patterns = patternMgr.getEmailPatternsOfGroup(emailGroupId, null, false, this.getOrgId(), con);
        for (EMailPattern pattern : patterns)
        {
            // check whether we can reset the pattern. If we can't, then delete it
            if (pattern.getEMailPttrnTypeId() == null || pattern.getLanguageId() == null)
            {
                Log.debug("Delete email pattern " + pattern + " because email pattern type or language id is null.");
                // pattern not complete --> delete pattern
                try
                {
                    patternMgr.delete(pattern, con);
                }
                catch (DatabaseException e)
                {
                    throw serverErrorWithCauseException("Cannot delete email pattern " + pattern, e);
                }
                continue;
            }

            // reset and update server
            List<EMailPattern> defaultPatterns = DefaultEMailGroup.loadEmailPatterns(pattern.getEMailPttrnTypeId(), pattern.getLanguageId().intValue(), group.getId(), group.getOrgId(), con);
            if (defaultPatterns.isEmpty())
                // no default pattern found
                continue;

            Log.debug("Reset email pattern " + pattern + " and update with values loaded from server jar.");
            EMailPattern defaultPattern = defaultPatterns.get(0);

            // update pattern in database
            EMailPattern updateCriteria = new EMailPattern();
            // The update targets the single pattern by id and writes only subject, content,
            // description and modification data.
            updateCriteria.setId(pattern.getId());
            EMailPattern toUpdate = new EMailPattern();
            toUpdate.setSubject(defaultPattern.getSubject());
            toUpdate.setContent(defaultPattern.getContent());
            toUpdate.setDescription(defaultPattern.getDescription());
            toUpdate.setLastModified(time);
            toUpdate.setLastModifiedBy(userId);

            try
            {
                long updateCount = patternMgr.update(toUpdate, updateCriteria, con);
                // A count other than exactly one, including zero, is treated as a server error.
                if (updateCount != 1)
                    throw serverErrorException("Updated " + updateCount + " email pattern in database. Must be exactly 1.");
            }
            catch (DatabaseException | ServiceException | SQLException e)
            {
                throw serverErrorWithCauseException("Could not update email pattern in database", e);
            }
        }

        // The result is the plain group map, without the default sender entries and emailgrouptype
        // marker that groupToMap adds.
        return toMap(group);
    }

    private final Map<String, Object> groupToMap(EMailGroup emailGroup, RequestContext context, Connection con)
    {
        // The group fields are copied into a LinkedHashMap so later keys can be added and the
        // field order is kept.
        Map<String, Object> groupMap = new LinkedHashMap<String, Object>(toMap(emailGroup));
        Map<String, Object> additionalInfo = EMailGroupManager.buildEmailGroupParams(emailGroup, this.getLanguage(), context, con);
        // Extra parameters are merged after the group fields, so on a shared key the extra value
        // wins.
        groupMap.putAll(additionalInfo);

        // The default sender values are looked up by the group's organisation, but both are cached
        // in the instance after the first value found.
        groupMap.put("defaultsenderaddress", getDefaultSenderAddress(emailGroup.getOrgId(), context, con));
        groupMap.put("defaultsendersms", getDefaultSenderSms(emailGroup.getOrgId(), context, con));

        // The marker distinguishes default groups from ordinary ones for the client and the list
        // rendering.
        if (emailGroup.isDefaultGroup())
            groupMap.put("emailgrouptype", "defaultemailgroup");
        else
            groupMap.put("emailgrouptype", "emailgroup");

        return groupMap;
    }

    private final String getDefaultSenderSms(Long orgId, RequestContext context, Connection con)
    {
        // A cached value is returned without reading the config again, whatever orgId is passed.
        if (defaultSenderSms != null)
            return defaultSenderSms;

        try
        {
            SmsProvConfigDao smsProvConfigDao = new SmsProvConfigDao(context, getDataAccess());
            SmsProvConfig config = smsProvConfigDao.getConfigByOrgId(orgId, con);
            // A config without a sender leaves the field null, so the next call reads the config
            // again.
            if (config.getSenderNameOrNmbr() != null)
                defaultSenderSms = config.getSenderNameOrNmbr();
        }
        catch (Exception ex)
        {
            // Any exception is logged and swallowed; the method then returns whatever the field
            // holds, possibly null.
            Log.logException(ex);
            Log.error("Can't get SMS Provider Config to read default sender: " + ex.getMessage());
        }
        return defaultSenderSms;
    }

    private final String getDefaultSenderAddress(Long orgId, RequestContext context, Connection con)
    {
        // orgId is not consulted; the value comes from the server configuration and is shared by
        // every organisation once cached.
        if (defaultSenderAddress != null)
            return defaultSenderAddress;

        // get the name of the submission server
        defaultSenderAddress = context.getServerConfig().getSubmissionServerName();
        // replace angle brackets by blanks
        if (defaultSenderAddress != null)
            defaultSenderAddress = defaultSenderAddress.replaceAll("[<>]", " ");

        return defaultSenderAddress;
    }

    @Override
    public StringBuilder getIndexPage()
    {
        // The path parameter count matches handleGet, so a single id renders the details map and
        // every other count renders a list.
        if (getPathParamCount() == 1)
            return renderDetails();
        else
            return renderList();
    }

    private final StringBuilder renderList()
    {
        // The data here is the id-keyed map from buildGroupList or the groups from listGroups.
        StringBuilder listHtmlBuilder = buildOverviewList(data, "emailgroup", true);
        return listHtmlBuilder;
    }

    private final StringBuilder renderDetails()
    {
        // The details page is filled from the map built by getGroupDetails, which holds the keys
        // read below.
        StringBuilder emailGroupHtml = loadPattern("pattern/pattern_emailgroup_details.html");

        StringBuilder genericGroupsListHtml;
        // The generic group section is only built when userCanEdit is true; otherwise its
        // placeholder is replaced with an empty string.
        if (ConfigValueChecker.isTrue((Boolean) data.get("userCanEdit")))
        {
            genericGroupsListHtml = buildGenericGroupsList((Map<String, Object>) data.get("genericgroups"));
            Map<String, String> variables = new HashMap<String, String>();
            variables.put("%genUserGroupListHeader%", translate("50011875"));
            variables.put("%assignGenUserGroupHeader%", translate("50010799"));
            StringUtils.replaceVariables(genericGroupsListHtml, variables, false);
        }
        else
            genericGroupsListHtml = new StringBuilder();

        StringBuilder emailpatternListHtml;
        Map<String, Object> emailPatterns = (Map<String, Object>) data.get("emailpattern");
        // A null pattern map, set when the group has no patterns, renders as an empty list.
        if (emailPatterns == null)
            emailpatternListHtml = new StringBuilder();
        else
            emailpatternListHtml = templateResource.renderByLanguage(emailPatterns.values(), false);

        // Template variables come from the whole data map, then the two rendered lists are added
        // as placeholders before the substitution.
        Map<String, String> variables = toTemplateParams(data);
        variables.put("%emailpatternlist%", emailpatternListHtml.toString());
        variables.put("%genericgroupsitem%", genericGroupsListHtml.toString());

        StringUtils.replaceVariables(emailGroupHtml, variables, false);
        return emailGroupHtml;
    }

    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_1345;
    }

    /** Overlays the map with the values that are set on the group. */
    private static void applyToMap(Map<String, Object> map, EMailGroup values)
    {
        // Only non-null values replace entries, so a field left null on values never removes or
        // clears an existing entry. Example: values with only a name set change just the name
        // entry in the map.
        toMap(values).forEach((key, value) -> {
            if (value != null)
                map.put(key, value);
        });
    }
}
