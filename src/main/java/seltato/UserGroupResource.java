/*
 * Serves REST requests on the user groups of the session's org and renders the results as HTML
 * pages. GET lists groups, returns one group's details, or returns the soft keys of its members.
 * POST or PUT creates a group, or applies exactly one kind of update, chosen by which request
 * parameter is present. DELETE removes groups by ID. Most operations first check a named
 * permission through AuthorizationChecker and then look the group up with getOrgId before writing.
 * Each handler leaves its result in the inherited data map, which getIndexPage later reads, so
 * renderDetails depends on the keys that getGroupDetails puts there. After membership or access
 * changes, the code reloads session permissions of the affected users or refreshes the org's
 * PermissionCache.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * The three overridden handle methods dispatch the request and store their result in this.data,
 * which getIndexPage and its render methods read afterwards. The private methods do the work and
 * carry no state between calls apart from that field.
 */
public class UserGroupResource extends RestRequestHandler2
{

    /**
     * Adds each named SecSign ID user to the group by sending updateRoles the user's full set of
     * groups, which is the current groups plus this one. Names are handled one at a time. If a
     * later name cannot be resolved, earlier names have already gone through updateRoles before
     * the 404 is thrown.
     */
    private final void addUsersToGroup(Long usergroupId, List<String> secsignUserNames, RequestContext sessionContext, Connection con)
            throws SQLException, ServiceException, RestException
    {
        // The permission check runs before the empty-list return, so a caller without the
        // permission gets 403 even when no names are sent.
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update members of user groups.", 403);
        }
        // A null or empty list returns without loading the group and without reloading any
        // session.
        if ((secsignUserNames == null) || (secsignUserNames.isEmpty()))
        {
            return;
        }
        UserGroup userGroup = new UserGroupDao(sessionContext, getDataAccess()).findById(usergroupId, getOrgId(), con);
        if (userGroup == null)
        {
            throw itemNotFoundException("UserGroup", usergroupId);
        }
        // The comparison ignores case, so a group named "anonymous" or "ANONYMOUS" is refused the
        // same way.
        if (userGroup.getName().equalsIgnoreCase("Anonymous"))
        {
            throw new RestException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
        }
        long userId;
        SecSignIdDao secSignIdDao = new SecSignIdDao(sessionContext, getDataAccess());
        UserGroupMemberManager userGroupMemberManager = new UserGroupMemberManager(sessionContext, getDataAccess());
        // Collects every resolved user ID so that their session permissions can be reloaded once
        // after the loop. A name given twice adds its ID twice.
        List<Long> userIds = new ArrayList();
        for (String secsignUserName : secsignUserNames)
        {
            try
            {
                // Names are resolved in the effective org, while the group itself was looked up
                // with getOrgId.
                userId = secSignIdDao.findUserIdByName(secsignUserName, getEffectiveOrgId(), con);
            }
            catch (ServiceException e)
            {
                Log.error(e);
                throw new RestException("User not found. User groups of secsign id cannot be updated.", 404);
            }
            userIds.add(userId);
            UpdateUserRolesRequest updateRequest = new UpdateUserRolesRequest();
            updateRequest.setUserId(userId);
            // The request sets all groups of the user in the org: those the user has, and this one.
            Set<String> groupNames = new HashSet<>(Arrays.asList(new UserGroupDao(sessionContext, getDataAccess()).getUserGroupNames(userId, getOrgId(), false, con)));
            groupNames.add(userGroup.getName());
            updateRequest.setUserGroupNames(groupNames.toArray(new String[0]));
            UpdateUserRolesResponse userRoleResponse;
            try
            {
                // Any exception from updateRoles, checked or unchecked, becomes a 500 whose text
                // carries the original message.
                userRoleResponse = userGroupMemberManager.updateRoles(con, updateRequest);
            }
            catch (Exception e)
            {
                Log.error(e);
                throw new RestException("User groups of secsign id cannot be updated: " + e.getMessage(), 500);
            }
            checkResponse(userRoleResponse);
        }
        // Sessions are reloaded once, after every name has been processed. A throw inside the loop
        // skips both reloads.
        reloadAllSessions();

        reloadSessionPermissions(userIds.toArray(new Long[0]));
    }

    /**
     * Hands the base class the allowedRequestTypes set to check incoming request types against.
     */
    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return allowedRequestTypes;
    }

    /**
     * Removes members given as a map from an ID string to a user type string. Type 17 treats the
     * key as a SecSign ID name in the effective org. Type 4 treats it as a PIN account ID. Any
     * other type treats it as a user ID found through DataPermissionChecker. The group itself is
     * not looked up here, so the group ID is used as given.
     */
    private final void deleteUsersFromGroup(Long usergroupId, Map<String, Object> usersInfo, RequestContext sessionContext, Connection con)
            throws SQLException, RestException, ServiceException
    {
        Long userId;
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update members of user groups.", 403);
        }
        // A null map returns before any lookup, so permissions are not reloaded.
        if (usersInfo == null)
        {
            return;
        }
        DataPermissionChecker dataPermissionChecker = new DataPermissionChecker(sessionContext, getDataAccess());
        SecSignIdDao secSignIdDao = new SecSignIdDao(sessionContext, getDataAccess());
        UserGroupMemberManager userGroupMemberManager = new UserGroupMemberManager(sessionContext, getDataAccess());
        PinAccountService pinAccountService = new PinAccountService(sessionContext, getDataAccess());
        Long sessionUserId = getLoggedInUserIdId();
        // True only when the target group is the org's group named SysAdmin. If getIdByName
        // returns null, equals yields false and the self-removal guard below never applies.
        boolean isSysAdminGroup = usergroupId.equals(new UserGroupDao(sessionContext, getDataAccess()).getIdByName("SysAdmin", getOrgId(), con));
        List<Long> userIds = new ArrayList();
        for (Map.Entry<String, Object> entry : usersInfo.entrySet())
        {
            String id = entry.getKey();
            // Each value must be a String that holds a decimal long. Any other object throws
            // ClassCastException, and non-numeric text throws NumberFormatException. For types
            // other than 17, the key must also be numeric because of Long.valueOf.
            long userType = Long.parseLong((String) entry.getValue());
            if (userType == 17L)
            {
                userId = secSignIdDao.findUserIdByName(id, getEffectiveOrgId(), con);
            }
            else if (userType == 4L)
            {
                UserId uId = pinAccountService.findPinAccount(Long.valueOf(id), con);
                if (null == uId)
                {
                    throw new RestException("PIN account '" + id + "' to be deleted from user group not found.", 500);
                }
                // The PIN and certificate branches pass the found account to checkOrg. The SecSign
                // branch instead resolves the name in the effective org.
                checkOrg(uId);
                userId = uId.getId();
            }
            else
            {
                UserId uId = dataPermissionChecker.findUserId(Long.valueOf(id), con);
                if (null == uId)
                {
                    throw new RestException("Certificate account '" + id + "' to be deleted from user group not found.", 500);
                }
                checkOrg(uId);
                userId = uId.getId();
            }
            // A logged-in sysadmin removing their own account from SysAdmin is skipped with a
            // translated error added to the service context instead of a throw. Other entries
            // still proceed. For example, {"me":"17", "other":"17"} removes only "other".
            if ((isSysAdminGroup) && (sessionUserId.equals(userId)) && (session.isSysAdmin(sessionContext, con)))
            {
                Log.warn("The current logged in admin user cannot quit memebership of group SysAdmin itself.");
                this.serviceContext.addError(translate("50011478"));
                continue;
            }
            // An entry whose resolved ID is null is skipped silently and is not added to the
            // reload list.
            if (userId == null)
            {
                continue;
            }
            UserRole userRole = new UserRole();
            userRole.setUserGroupId(usergroupId);
            userRole.setUserIdId(userId);
            userIds.add(userId);
            // The number of deleted rows is only logged, so a user who was not a member produces a
            // count of 0 and no error.
            Long n = Long.valueOf(userGroupMemberManager.deleteMember(userRole, con));
            Log.info("Deleted " + n + " user with user type '" + userType + "' from group " + usergroupId + ".");
        }
        // Only removed members have their permissions reloaded. There is no reloadAllSessions call
        // as in addUsersToGroup.
        reloadSessionPermissions(userIds.toArray(new Long[0]));
    }

    /**
     * Keeps at most one UrlAfterLogin attribute row per group. A null or empty URL deletes the
     * row. Any other value is checked by checkUrlAfterLogin and then either inserted or written
     * over the existing row.
     */
    private final void updateUrlAfterLogin(Long usergroupId, String redirectUrl, RequestContext sessionContext, Connection con)
            throws RestException, SQLException, ServiceException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update user group attributes.", 403);
        }
        UserGroup usergroup = new UserGroupDao(sessionContext, getDataAccess()).findById(usergroupId, getOrgId(), con);
        if (usergroup == null)
        {
            throw itemNotFoundException("UserGroup", usergroupId);
        }
        UserGroupAttribute searchParams = new UserGroupAttribute();
        searchParams.setUserGroupID(usergroupId);
        searchParams.setAttributeName("UrlAfterLogin");

        UserGroupAttributeService attributeService = new UserGroupAttributeService(sessionContext, getDataAccess());
        // StringUtils.isEmpty is treated here as covering both null and "", so either one clears
        // the attribute.
        if (StringUtils.isEmpty(redirectUrl))
        {
            long deleteCount = attributeService.deleteMatching(searchParams, con);
            // The delete has already run when this check fails. Finding two rows is reported as a
            // server error rather than accepted.
            if (deleteCount > 1L)
            {
                throw serverErrorException("Deleted " + deleteCount
                        + " entries for attribute 'UrlAfterLogin' and usergroup with ID '" + usergroupId + "'. Must be none or exactly 1!");
            }
        }
        else
        {
            // The value returned by checkUrlAfterLogin is what gets stored, not the raw parameter.
            String urlAfterLogin = checkUrlAfterLogin(redirectUrl);

            List<UserGroupAttribute> attributes = attributeService.findMatching(searchParams, con);
            if (attributes.isEmpty())
            {
                UserGroupAttribute attr = new UserGroupAttribute();
                attr.setUserGroupID(usergroupId);
                attr.setAttributeName("UrlAfterLogin");
                attr.setAttributeValue(urlAfterLogin);
                try
                {
                    attributeService.insert(attr, con);
                }
                catch (DatabaseException e)
                {
                    throw serverErrorWithCauseException("Cannot insert usergroup attribute 'UrlAfterLogin'", e);
                }
            }
            else
            {
                UserGroupAttribute newValues = new UserGroupAttribute();
                newValues.setAttributeValue(urlAfterLogin);
                try
                {
                    // searchParams acts as the match criteria, so every UrlAfterLogin row of this
                    // group receives the new value.
                    attributeService.update(newValues, searchParams, con);
                }
                catch (DatabaseException e)
                {
                    throw serverErrorWithCauseException("Cannot update usergroup attribute 'UrlAfterLogin'", e);
                }
            }
        }
    }

    /**
     * Makes the group's data item access equal the requested ID list by computing a difference
     * against what is stored. For example, stored {1,2,3} and requested [2,4] add 4 and remove 1
     * and 3. A null list removes every stored item. Both change lists are handed to
     * DataItemAccessWriter in one apply call.
     */
    private final void updateDataItemAccess(Long usergroupId, List<Long> requestedIds, RequestContext sessionContext, Connection con)
            throws RestException, SQLException, ServiceException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update data items of user group.", 403);
        }
        if (new UserGroupDao(sessionContext, getDataAccess()).findById(usergroupId, getOrgId(), con) == null)
        {
            throw itemNotFoundException("UserGroup", usergroupId);
        }
        DataItemAccessDao dataItemAccessDao = new DataItemAccessDao(sessionContext, getDataAccess());
        Map<DataItem, DataItemAccess> dataItemMap = dataItemAccessDao.findByUserGroup(usergroupId, con);

        List<DataItemAccess> toBeRemoved = new ArrayList();
        List<DataItemAccess> toBeAdded = new ArrayList();

        Set<Long> existingIds = new HashSet();
        // A null map from findByUserGroup is treated as having no stored items, so every requested
        // ID is added.
        if (dataItemMap != null)
        {
            for (DataItem item : dataItemMap.keySet())
            {
                existingIds.add(item.getId());
            }
        }
        // remainingDataItems holds every requested ID, including those already stored, so the
        // removal loop keeps them.
        Set<Long> remainingDataItems = new HashSet();
        if (requestedIds != null)
        {
            for (Long requestedId : requestedIds)
            {
                remainingDataItems.add(requestedId);
                if (!existingIds.contains(requestedId))
                {
                    DataItemAccess dataItemAccess = new DataItemAccess();
                    dataItemAccess.setUserGroupId(usergroupId);
                    dataItemAccess.setDataItemId(requestedId);
                    toBeAdded.add(dataItemAccess);
                }
            }
        }
        // Only stored IDs that are missing from the request are marked for removal.
        for (Long existingId : existingIds)
        {
            if (!remainingDataItems.contains(existingId))
            {
                DataItemAccess dataItemAccess = new DataItemAccess();
                dataItemAccess.setUserGroupId(usergroupId);
                dataItemAccess.setDataItemId(existingId);
                toBeRemoved.add(dataItemAccess);
            }
        }
        DataItemAccessWriter dataItemAccessWriter = new DataItemAccessWriter(sessionContext, getDataAccess());
        DataItemAccessChanges changes = new DataItemAccessChanges();
        changes.setAdded(toBeAdded);
        changes.setRemoved(toBeRemoved);
        try
        {
            dataItemAccessWriter.apply(con, changes);
        }
        catch (Exception e)
        {
            Log.error(e);
            throw new RestException("Could not update data processes for user group", 500, e);
        }
    }

    /**
     * Makes the group's data process access equal the requested list, using the same difference
     * logic as updateDataItemAccess. Afterwards it reloads the permissions of the group's members
     * and refreshes the org's permission cache. Groups marked read-only are refused with 403.
     */
    private final void updateDataProcessAccess(Long usergroupId, List<Long> requestedIds, RequestContext sessionContext, Connection con)
            throws RestException, SQLException, ServiceException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update data processes of user group.",
                                    403);
        }
        // The read-only test runs before the existence check. An unknown ID has no attribute, so
        // it passes as not read-only and then fails with 404.
        if (isReadOnlyGroup(usergroupId, sessionContext, con))
        {
            throw new RestException(translate("50012553"), 403);
        }

        if (new UserGroupDao(sessionContext, getDataAccess()).findById(usergroupId, getOrgId(), con) == null)
        {
            throw itemNotFoundException("UserGroup", usergroupId);
        }
        DataProcessLoader dataProcessLoader = new DataProcessLoader(sessionContext, getDataAccess());
        List<DataProcess> processes = dataProcessLoader.loadByUserGroup(usergroupId, con);

        List<ProcessAccess> toBeRemoved = new ArrayList();
        List<ProcessAccess> toBeAdded = new ArrayList();

        Set<Long> existingIds = new HashSet();
        // A null process list from loadByUserGroup counts as no existing access.
        if (processes != null)
        {
            for (DataProcess process : processes)
            {
                existingIds.add(process.getId());
            }
        }
        Set<Long> remainingDataProcesses = new HashSet();
        if (requestedIds != null)
        {
            for (Long requestedId : requestedIds)
            {
                remainingDataProcesses.add(requestedId);
                if (!existingIds.contains(requestedId))
                {
                    ProcessAccess access = new ProcessAccess();
                    access.setUserGroupId(usergroupId);
                    access.setDataProcessId(requestedId);
                    toBeAdded.add(access);
                }
            }
        }
        for (Long existingId : existingIds)
        {
            if (!remainingDataProcesses.contains(existingId))
            {
                ProcessAccess access = new ProcessAccess();
                access.setUserGroupId(usergroupId);
                access.setDataProcessId(existingId);
                toBeRemoved.add(access);
            }
        }
        ProcessAccessWriter updater = new ProcessAccessWriter(sessionContext, getDataAccess());
        ProcessAccessChanges changes = new ProcessAccessChanges();
        changes.setAdded(toBeAdded);
        changes.setRemoved(toBeRemoved);
        try
        {
            updater.apply(con, changes);
        }
        catch (Exception e)
        {
            Log.error(e);
            throw new RestException("Could not update data processes for user group", 500, e);
        }

        UserGroupDao userGroupDao = new UserGroupDao(sessionContext, getDataAccess());
        try
        {
            // Members' permissions are reloaded first. The org cache refresh then runs with true
            // as its second argument.
            reloadSessionPermissions(userGroupDao.getUserIds(usergroupId, con));

            PermissionCache cache = sessionContext.getPermissionCache(getOrgId());
            cache.refresh(con, true);
        }
        catch (SQLException e)
        {
            Log.error(e, "Cannot clear permission cache entries for user group members: " + e.getMessage());
            reloadSessionPermissions((Long[]) null);
        }
    }

    /**
     * Replaces the group's allowed source IP ranges with the ranges given in parameters
     * ip_range_spec0, ip_range_spec1 and so on. Reading stops at the first missing index. For
     * example, spec0, spec1 and spec3 yield only the first two, and a stored range that matches
     * only spec3 is then deleted. Sending no specs deletes every stored range.
     */
    private final void updateIpRanges(Long userGroupId, RequestContext sessionContext, Connection con)
            throws RestException, SQLException, ServiceException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateIpRanges", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName()
                    + "' is not allowed to update the allowed source IP ranges of a user group.",
                                    403);
        }
        Set<String> ipRanges = new HashSet();
        int index = 0;
        while (true)
        {
            // The index is post-incremented inside the argument, so the first name read is
            // ip_range_spec0.
            String param = getParameter(new String[] { "ip_range_spec" + index++ });
            if (null == param)
            {
                break;
            }
            // Every range is validated before the group lookup and before any write. The first
            // invalid range aborts with 400 and nothing is changed.
            if (null == IpRangeMatcher.parse(param))
            {
                throw new RestException(
                                        "The syntax of the entered IP range '" + param + "' is not correct. Examples for valid values are: "
                                                + "'127.0.0.1', '::1', '10.3.0.0/16', '203.0.113.0/24'",
                                        400);
            }
            ipRanges.add(param);
        }
        if (new UserGroupDao(sessionContext, getDataAccess()).findById(userGroupId, getOrgId(), con) == null)
        {
            throw itemNotFoundException("UserGroup", userGroupId);
        }
        UserGroupIpRangeDao userGroupIpRangeDao = new UserGroupIpRangeDao(sessionContext, getDataAccess());
        UserGroupIpRange searchParams = new UserGroupIpRange();
        searchParams.setUserGroupId(userGroupId);
        List<UserGroupIpRange> currentRanges = userGroupIpRangeDao.findMatching(searchParams, con);
        Set<String> reallyCurrentRanges = new HashSet();
        if (!currentRanges.isEmpty())
        {
            for (UserGroupIpRange r : currentRanges)
            {
                reallyCurrentRanges.add(r.getIpRange());
            }
        }
        // New ranges are inserted before stale ones are deleted. A failed insert aborts the
        // request before any deletion runs.
        if (CollectionHelpers.isNotEmpty(ipRanges))
        {
            for (String nextNewIpRange : ipRanges)
            {
                if (!reallyCurrentRanges.contains(nextNewIpRange))
                {
                    UserGroupIpRange newRange = new UserGroupIpRange();
                    newRange.setUserGroupId(userGroupId);
                    newRange.setIpRange(nextNewIpRange);
                    try
                    {
                        userGroupIpRangeDao.insert(newRange, con);
                    }
                    catch (Exception e)
                    {
                        Log.error(e);
                        throw new RestException("Could not insert the UserGroupIpRange with user group ID " + userGroupId + " and IP range '"
                                + nextNewIpRange + "': " + e.getMessage(), 500);
                    }
                }
            }
        }
        for (String r : reallyCurrentRanges)
        {
            if (!ipRanges.contains(r))
            {
                UserGroupIpRange rangeToBeDeleted = new UserGroupIpRange();
                rangeToBeDeleted.setUserGroupId(userGroupId);
                rangeToBeDeleted.setIpRange(r);
                long count;
                try
                {
                    count = userGroupIpRangeDao.delete(rangeToBeDeleted, con);
                }
                catch (Exception e)
                {
                    Log.error(e);
                    throw new RestException("Could not delete the UserGroupIpRange with user group ID " + userGroupId + " and IP range '"
                            + r + "': " + e.getMessage(), 500);
                }
                // Each delete must remove exactly one row. Any other count becomes a 500 after the
                // delete has executed.
                if (1L != count)
                {
                    throw new RestException("The deletion of the UserGroupIpRange with user group ID " + userGroupId + " and IP range '"
                            + r + "' has removed " + count + " database rows instead of 1.", 500);
                }
            }
        }
        // Members of the group have their permissions reloaded once all inserts and deletes
        // succeed.
        reloadSessionPermissions(new UserGroupDao(sessionContext, getDataAccess()).getUserIds(userGroupId, con));
    }

    /**
     * Renames the group to the usergroupname parameter. The update is matched on both group ID and
     * org ID, so a group from another org matches no row and ends as 404.
     */
    private final void updateGroupName(Long userGroupId, RequestContext sessionContext, Connection con)
            throws RestException, ServiceException, SQLException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateUserGroup", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update user group.", 403);
        }
        String newUserGroupName = getParameter(new String[] { "usergroupname" });
        if (StringUtils.isEmpty(newUserGroupName))
        {
            throw new RestException("Usergroup name is null or empty.", 400);
        }
        Log.debug("Update usergroup with ID '" + userGroupId + "' and set new name '" + newUserGroupName + "'.");

        UserGroupDao userGroupDao = new UserGroupDao(sessionContext, getDataAccess());
        UserGroup currentGroupInfo = userGroupDao.findById(userGroupId, getOrgId(), con);
        if (currentGroupInfo == null)
        {
            throw itemNotFoundException("UserGroup", userGroupId);
        }
        // The comparison is case-sensitive. Sending the same name returns with no write and no
        // cache refresh, while "admins" to "Admins" is written.
        if (newUserGroupName.equals(currentGroupInfo.getName()))
        {
            return;
        }
        UserGroup params = new UserGroup();
        params.setId(userGroupId);
        params.setOrgId(getOrgId());

        UserGroup newValues = new UserGroup();
        newValues.setName(newUserGroupName);
        long updateCount;
        try
        {
            updateCount = userGroupDao.updateFields(newValues, params, con);
        }
        catch (DatabaseException e1)
        {
            throw serverErrorWithCauseException("Could not update usergroup with ID '" + userGroupId + "'", e1);
        }
        // Zero updated rows is reported as not found. More than one is reported as a server error.
        if (updateCount == 0L)
        {
            throw itemNotFoundException("UserGroup", userGroupId);
        }
        if (updateCount > 1L)
        {
            throw serverErrorException("Updated " + updateCount + " entries in table UserGroup for usergroupid '" + userGroupId
                    + "'. Must be exactly one!");
        }
        PermissionCache cache = sessionContext.getPermissionCache(getOrgId());
        cache.refresh(con, true);
    }

    /**
     * Returns the session org's groups as a map from group name to group map. The filter is chosen
     * by the first parameter present, in the order name, useridid, secsignid, and otherwise the
     * whole org is returned. Access requires either of two permissions.
     */
    private final Map<String, Object> listGroups(RequestContext sessionContext, Connection con)
            throws SQLException, ServiceException, RestException
    {
        if ((!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.getGroupList", sessionContext, con))
                && (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", sessionContext,
                                                             con)))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get list of groups.", 403);
        }
        // Both flags are fixed to false, so members are not loaded and the loadMembers branch
        // below is not entered.
        boolean loadTransientFields = false;
        boolean includeMembers = false;

        Long orgId = getOrgId();
        List<UserGroup> groups;
        UserGroupDao userGroupDao = new UserGroupDao(sessionContext, getDataAccess());
        if (hasParameter("name"))
        {
            UserGroup searchCriteria = new UserGroup();
            searchCriteria.setOrgId(orgId);
            try
            {
                // The name part is escaped so that wildcard characters in it match literally. It
                // is then wrapped as %part% and compared with LIKE against the name column passed
                // through lower().
                String namePart = StringUtils.escapePattern(getParameter(new String[] { "name" }));
                searchCriteria.addWhereFunctionPattern("name", Entity.FUNCTION_LOWER);
                searchCriteria.addPatternCondition("name", Entity.LIKE, '%' + namePart + '%');
            }
            catch (DatabaseException | InvalidStateException e)
            {
                throw serverErrorWithCauseException("Cannot create pattern to search for usergroups", e);
            }
            groups = userGroupDao.findByExample(searchCriteria, con);
            if (includeMembers)
            {
                userGroupDao.loadMembers(groups, con);
            }
        }
        else if (hasParameter("useridid"))
        {
            // A non-numeric useridid throws NumberFormatException from Long.valueOf.
            Long userIdId = Long.valueOf(getParameter(new String[] { "useridid" }));
            groups = userGroupDao.listByUserId(userIdId, loadTransientFields, includeMembers, con);
        }
        else if (hasParameter("secsignid"))
        {
            SecSignIdDao secSignIdDao = new SecSignIdDao(sessionContext, getDataAccess());
            String secsignUserName = getParameter(new String[] { "secsignid" });
            long userIdId = secSignIdDao.findUserIdByName(secsignUserName, getEffectiveOrgId(), con);
            groups = userGroupDao.listByUserId(Long.valueOf(userIdId), loadTransientFields, includeMembers, con);
        }
        else
        {
            groups = userGroupDao.listByOrgId(orgId, includeMembers, con);
        }
        // Groups are keyed by name, so a later group with the same name replaces an earlier one. A
        // plain HashMap has no defined order.
        Map<String, Object> groupsMap = new HashMap();
        if (!groups.isEmpty())
        {
            UserGroupAttributeService attributeService = new UserGroupAttributeService(sessionContext, getDataAccess());
            ExtUserGroupIdResolver resolver = new ExtUserGroupIdResolver(sessionContext, getDataAccess());
            for (UserGroup group : groups)
            {
                // listByUserId takes no org ID, so this filter keeps groups from other orgs out of
                // the result and logs each one that is skipped.
                if (!BooleanUtils.isEqual(group.getOrgId(), orgId))
                {
                    Log.warn("Got usergroup with org ID '" + group.getOrgId() + "' which does not match the session org ID '" + orgId + "'");
                    continue;
                }
                Map<String, Object> groupMap = toMap(group, userGroupDao, resolver, con);

                // When a DefaultUserGroupShortDescription attribute exists, its value is passed
                // through translate and the group is typed defaultusergroup. Otherwise the short
                // description falls back to the group's name.
                UserGroupAttribute result = attributeService.findAttribute(group.getId(), "DefaultUserGroupShortDescription", con);
                if (result == null)
                {
                    groupMap.put("shortdescription", groupMap.get("name"));
                    groupMap.put("usergrouptype", "usergroup");
                }
                else
                {
                    groupMap.put("shortdescription", translate(result.getAttributeValue()));
                    groupMap.put("usergrouptype", "defaultusergroup");
                }
                groupsMap.put(group.getName(), groupMap);
            }
        }
        // When sortByColumn is present, the keys are sorted by the lower-cased column with "Name"
        // as the default. They are then copied into a LinkedHashMap, which keeps that order in the
        // response.
        if (hasParameter("sortByColumn"))
        {
            String sortBy = getSortByColumn("Name");
            isSortAscending(true);
            List<String> keys = getSortedKeys(groupsMap, sortBy.toLowerCase());

            Map<String, Object> groupsMapSorted = new LinkedHashMap();
            for (String key : keys)
            {
                groupsMapSorted.put(key, groupsMap.get(key));
            }
            return groupsMapSorted;
        }
        return groupsMap;
    }

    /**
     * Builds the detail map for one group: the base fields, the login URL, the long description,
     * the read-only flag, the members by user type, mapped external groups and IP ranges. For
     * sysadmins it also adds every data item and data process. When the secsignid parameter is
     * present, only the SecSign ID members are returned, keyed by name.
     */
    private final Map<String, Object> getGroupDetails(Long usergroupId, RequestContext sessionContext, Connection con)
            throws SQLException, ServiceException, RestException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get details of a usergroup.", 403);
        }
        ExtUserGroupIdResolver resolver = new ExtUserGroupIdResolver(sessionContext, getDataAccess());
        UserGroupDao userGroupDao = new UserGroupDao(sessionContext, getDataAccess());
        UserGroup group = userGroupDao.findGroup(usergroupId, getOrgId(), true, true, con);
        if (group == null)
        {
            throw new RestException("Usergroup with ID '" + usergroupId + "' could not be found.", 404);
        }
        Map<String, Object> groupMap = toMap(group, userGroupDao, resolver, con);

        UserGroupAttributeService attributeService = new UserGroupAttributeService(sessionContext, getDataAccess());
        UserGroupAttribute result = attributeService.findAttribute(usergroupId, "UrlAfterLogin", con);
        if (result == null)
        {
            // Absent attributes are stored as explicit null values so that the key still appears
            // in the result.
            groupMap.put("urlafterlogin", null);
        }
        else
        {
            groupMap.put("urlafterlogin", result.getAttributeValue());
        }
        result = attributeService.findAttribute(usergroupId, "DefaultUserGroupDescription", con);
        if (result == null)
        {
            groupMap.put("longdescription", null);
        }
        else
        {
            groupMap.put("longdescription", translate(result.getAttributeValue()));
        }
        // The read-only flag is what renderDetails uses to pick the template section for default
        // or normal groups.
        groupMap.put("readonly", Boolean.valueOf(isReadOnlyGroup(usergroupId, sessionContext, con)));

        PersonDao personDao = new PersonDao(sessionContext, getDataAccess());
        SecSignIdDao secSignIdDao = new SecSignIdDao(sessionContext, getDataAccess());
        UserId[] userIds = userGroupDao.findUserIds(usergroupId, con);
        List<Map<String, Object>> usersList = new ArrayList();
        Map<String, Object> secSignIdsMap = new HashMap();
        if (userIds != null)
        {
            for (UserId u : userIds)
            {
                Map<String, Object> userMap = toDefaultMap(u);
                userMap.put("type", u.getUserIdTypeId());
                // typename holds the numeric type as text. renderDetails replaces it with a fixed
                // label for SecSign users.
                userMap.put("typename", String.valueOf(u.getUserIdTypeId()));
                // Type 4 members carry a "pin" map and type 1 members a "person" map. Every other
                // type is looked up as a SecSign ID.
                if (u.getUserIdTypeId().intValue() == 4)
                {
                    PinAccountService pinAccountService = new PinAccountService(sessionContext, getDataAccess());
                    Pin pinAccount = pinAccountService.findPin(con, u.getId());
                    userMap.put("pin", toMap(pinAccount));
                }
                else if (u.getUserIdTypeId().intValue() == 1)
                {
                    // A type 1 member with no person ID gets no "person" entry. renderDetails then
                    // falls back to "idprofile", which this branch never sets.
                    if (u.getPersonId() != null)
                    {
                        Person person = personDao.findPerson(con, u.getPersonId(), false);
                        userMap.put("person", toMap(person, u.getId(), null));
                    }
                }
                else
                {
                    SecSignID secsignId = secSignIdDao.findByUserId(u.getId(), con);
                    if (secsignId != null)
                    {
                        IdProfile idProfile = getIdProfileFromDatabase(secsignId, sessionContext, con);
                        userMap.put("secsignid", secsignId.getUserName());
                        userMap.put("idprofile", toMap(idProfile));

                        // The same userMap object is placed both in usersList and in secSignIdsMap
                        // under the SecSign user name.
                        secSignIdsMap.put(secsignId.getUserName(), userMap);
                    }
                }
                usersList.add(userMap);
            }
        }
        // This early return comes after all member lookups. The map returned then holds no group
        // fields such as "name".
        if (hasParameter("secsignid"))
        {
            return secSignIdsMap;
        }
        groupMap.put("users", usersList);

        List<ExtUserGroup> extGroups = resolver.findMappedExtGroups(usergroupId, getOrgId(), con);
        if (!extGroups.isEmpty())
        {
            ExtUserGroupDao extUserGroupDao = new ExtUserGroupDao(sessionContext, getDataAccess());
            Map<String, Object> extUserGroupsMap = new HashMap();
            for (ExtUserGroup extGroup : extGroups)
            {
                Map<String, Object> extGroupMap = toMap(extGroup, extUserGroupDao, con);
                extUserGroupsMap.put(extGroup.getName(), extGroupMap);
            }
            groupMap.put("mappedexternalgroups", extUserGroupsMap);
        }
        else
        {
            groupMap.put("mappedexternalgroups", null);
        }
        UserGroupIpRangeDao userGroupIpRangeDao = new UserGroupIpRangeDao(sessionContext, getDataAccess());
        UserGroupIpRange searchParams = new UserGroupIpRange();
        searchParams.setUserGroupId(usergroupId);
        List<UserGroupIpRange> ipRanges = userGroupIpRangeDao.findMatching(searchParams, con);
        if (!ipRanges.isEmpty())
        {
            Map<String, Object> ipRangesMap = new HashMap();
            for (UserGroupIpRange ipRange : ipRanges)
            {
                Map<String, Object> ipRangeMap = toMap(ipRange);
                ipRangesMap.put(ipRange.getIpRange(), ipRangeMap);
            }
            groupMap.put("ipranges", ipRangesMap);
        }
        else
        {
            groupMap.put("ipranges", null);
        }
        // Only sysadmins receive the all-items and all-processes maps. For other callers
        // renderDetails reads null for both keys.
        if (session.isSysAdmin(sessionContext, con))
        {
            AllDataItemsLoader dataItemManager = new AllDataItemsLoader(this.serviceContext);
            Map<String, Object> dataItemsMap = dataItemManager.load(sessionContext, con);
            groupMap.put("alldataitems", dataItemsMap);

            AllDataProcessesLoader dataProcessLoader = new AllDataProcessesLoader(this.serviceContext);
            Map<String, Object> dataProcessesMap = dataProcessLoader.load(sessionContext, con);
            groupMap.put("alldataprocesses", dataProcessesMap);
        }
        return groupMap;
    }

    /**
     * Replaces the group's external group mapping. IDs from extgroupids are used when present.
     * Names from extgroups are resolved in the org only when no IDs were sent, and unknown names
     * are dropped silently. For example, extgroups ["a","b"] where only "a" exists maps the group
     * to "a" alone.
     */
    private final void updateExtGroupMapping(Long usergroupId, RequestContext sessionContext, Connection con)
            throws RestException, ServiceException, SQLException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update ext group mapping.", 403);
        }
        List<String> extUserGroupNames = getStringList("extgroups");
        List<Long> extGroupIds = getLongList("extgroupids");
        if ((CollectionHelpers.isEmpty(extGroupIds)) && (CollectionHelpers.isNotEmpty(extUserGroupNames)))
        {
            ExtUserGroupDao extUserGroupDao = new ExtUserGroupDao(sessionContext, getDataAccess());
            Long orgId = getOrgId();
            extGroupIds = new ArrayList();
            for (String name : extUserGroupNames)
            {
                ExtUserGroup extGroup = extUserGroupDao.findByName(name, orgId, con);
                if (extGroup != null)
                {
                    extGroupIds.add(extGroup.getId());
                }
            }
        }
        // The group is checked after the names are resolved but before any mapping changes.
        if (new UserGroupDao(sessionContext, getDataAccess()).findById(usergroupId, getOrgId(), con) == null)
        {
            throw itemNotFoundException("UserGroup", usergroupId);
        }
        ExtUserGroupIdResolver idResolver = new ExtUserGroupIdResolver(sessionContext, getDataAccess());
        // All existing mappings are cleared before the new ones are added. Sending an empty list
        // therefore leaves the group with no mappings.
        idResolver.clearMappings(usergroupId, con);
        if (CollectionHelpers.isNotEmpty(extGroupIds))
        {
            for (Long nextExtGroupId : extGroupIds)
            {
                idResolver.addMapping(usergroupId, nextExtGroupId, con);
            }
        }
        PermissionCache cache = sessionContext.getPermissionCache(getOrgId());
        cache.refresh(con, true);
    }

    /**
     * Creates a group in the session org from the trimmed name and returns its map. A null name
     * throws inside the try and is answered with 500. An integrity violation becomes 409 when
     * isDuplicateError recognises it, and 400 otherwise.
     */
    private final Map<String, Object> createGroup(String usergroupName, RequestContext sessionContext, Connection con)
            throws RestException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.createUserGroup", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to create user group.", 403);
        }
        UserGroupDao userGroupDao = new UserGroupDao(sessionContext, getDataAccess());
        UserGroup userGroup;
        try
        {
            userGroup = userGroupDao.createGroup(usergroupName.trim(), getOrgId(), con);
            // The resolver argument is null because a newly created group is passed to toMap
            // without an external-group resolver.
            return toMap(userGroup, userGroupDao, null, con);
        }
        catch (SQLIntegrityConstraintViolationException e)
        {
            Log.error(e);
            int returnCode = 400;
            if (userGroupDao.isDuplicateError(e))
            {
                returnCode = 409;
            }
            throw new RestException("User group cannot be created: " + e.getMessage(), returnCode);
        }
        catch (Exception e)
        {
            Log.error(e);
            throw new RestException("User group cannot be created: " + e.getMessage(), 500);
        }
    }

    /**
     * Reports whether the DefaultUserGroupReadOnly attribute holds "true" in any letter case, so
     * "TRUE" counts as read-only while "yes" does not. A missing attribute, or a ServiceException
     * or SQLException during lookup, counts as not read-only. The lookup errors are logged rather
     * than thrown.
     */
    private static boolean isReadOnlyGroup(Long usergroupId, RequestContext sessionContext, Connection con)
    {
        UserGroupAttributeService attributeService = new UserGroupAttributeService(sessionContext, null);
        try
        {
            UserGroupAttribute result = attributeService.findAttribute(usergroupId, "DefaultUserGroupReadOnly", con);
            if (result == null)
            {
                return false;
            }
            return Boolean.parseBoolean(result.getAttributeValue());
        }
        catch (ServiceException | SQLException e)
        {
            Log.error(e);
        }
        return false;
    }

    /**
     * Deletes one group of the session org. The SysAdmin and Anonymous groups (in any case) and
     * read-only groups are refused with 403. Any failure in the delete itself becomes a server
     * error that keeps the cause.
     */
    private final void deleteGroup(Long usergroupId, RequestContext sessionContext, Connection con)
            throws RestException, SQLException, ServiceException
    {
        if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup", sessionContext, con))
        {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to delete user group.", 403);
        }
        UserGroupDao userGroupDao = new UserGroupDao(sessionContext, getDataAccess());
        UserGroup userGroupToDelete = userGroupDao.findById(usergroupId, getOrgId(), con);
        if (userGroupToDelete == null)
        {
            throw itemNotFoundException("UserGroup", usergroupId);
        }
        if ((userGroupToDelete.getName().equalsIgnoreCase("SysAdmin"))
                || (userGroupToDelete.getName().equalsIgnoreCase("Anonymous")))
        {
            throw new RestException("Cannot delete usergroup '" + userGroupToDelete.getName() + "'.", 403);
        }
        if (isReadOnlyGroup(usergroupId, sessionContext, con))
        {
            // The read-only message is a translated text with %usergroupname% filled in from the
            // group's name.
            Map<String, String> msgParams = new HashMap();
            msgParams.put("%usergroupname%", userGroupToDelete.getName());
            throw new RestException(translate("50012710", msgParams), 403);
        }
        try
        {
            userGroupDao.deleteGroupById(usergroupId, getOrgId(), con);
        }
        catch (Exception e)
        {
            Log.error(e);
            throw serverErrorWithCauseException("Could not delete user group", e);
        }
    }

    /**
     * With no path segment, lists groups. With one segment, which may be a numeric ID or a group
     * name, returns that group's details. With two segments, where the second must be "softkey",
     * returns the soft keys of the group's members. With more than two segments neither branch
     * runs and data is left unchanged.
     */
    @Override
    protected void handleGet(RequestContext sessionContext, Connection con)
            throws SQLException, ServiceException, RestException
    {
        if (getPathParamCount() > 0)
        {
            String groupNameOrId = getPathParam(0);
            Long usergroupId;
            if (StringUtils.isNumber(groupNameOrId))
            {
                // Long.decode reads a leading 0 as octal and a 0x or # prefix as hex, so a path
                // value of "010" resolves to group ID 8, not 10. Whatever StringUtils.isNumber
                // lets through that decode rejects becomes a 400 here.
                try
                {
                    usergroupId = Long.decode(groupNameOrId);
                }
                catch (Exception e)
                {
                    throw new RestException("Usergroup with ID '" + getPathParam(0) + "' could not be found: " + e.getMessage(), 400, e);
                }
            }
            else
            {
                // A non-numeric segment is looked up as a group name in the session org, and an
                // unknown name fails with 404.
                UserGroup group = new UserGroupDao(sessionContext, getDataAccess()).findByName(groupNameOrId, getOrgId(), con);
                if (group == null)
                {
                    throw itemNotFoundException("UserGroup", (Object) groupNameOrId);
                }
                usergroupId = group.getId();
            }
            // Covers a group found by name whose ID is null.
            if (usergroupId == null)
            {
                throw itemNotFoundException("UserGroup", (Object) groupNameOrId);
            }
            if (getPathParamCount() == 1)
            {
                this.data = getGroupDetails(usergroupId, sessionContext, con);
            }
            else if (getPathParamCount() == 2)
            {
                if (!"softkey".equalsIgnoreCase(getPathParam(1)))
                {
                    throw unknownParameterException();
                }
                if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", sessionContext,
                                                             con))
                {
                    throw new RestException("User '" + AuthorizationChecker.getUserName()
                            + "' is not allowed to get details of a usergroup.", 403);
                }
                Map<String, Object> softKeysMap = new HashMap();

                SigningUnitFactory secSignIDManager = new SigningUnitFactory(sessionContext, getDataAccess());
                // Loads the org's soft sign units and keeps those whose getId is among the group's
                // member user IDs. The result is keyed by soft sign unit ID as a string.
                List<SoftSignUnit> softSignUnits = secSignIDManager.findSoftSignUnits(false, null, null, getOrgId(), true, false, (String) null, con);
                UserGroupDao userGroupDao = new UserGroupDao(sessionContext, getDataAccess());
                Long[] userIdIds = userGroupDao.getUserIds(usergroupId, con);
                // A null member array or an empty unit list leaves the result as an empty map.
                if ((userIdIds != null) && (!softSignUnits.isEmpty()))
                {
                    List<Long> userIdIdList = Arrays.asList(userIdIds);

                    for (SoftSignUnit softSignUnit : softSignUnits)
                    {
                        if (userIdIdList.contains(softSignUnit.getId()))
                        {
                            Map<String, Object> softKeyMap = toMap(softSignUnit, false);
                            softKeysMap.put(String.valueOf(softSignUnit.getSoftSignUnitId()), softKeyMap);
                        }
                    }
                }
                this.data = softKeysMap;
            }
        }
        else
        {
            this.data = listGroups(sessionContext, con);
        }
    }

    /**
     * With a path segment, applies exactly one update to that group, chosen by the first parameter
     * present in this order: urlafterlogin, dataprocesses, dataitems, secsignids, users, extgroups
     * or extgroupids, update=ipRanges, and otherwise a rename. For example, a request carrying
     * both dataitems and secsignids updates only the data items. Without a path segment, creates a
     * group.
     */
    @Override
    protected void handlePostOrPut(RequestContext sessionContext, Connection con)
            throws SQLException, ServiceException, RestException
    {
        if (getPathParamCount() > 0)
        {
            // op is read up front but is only consulted to pick the IP range update.
            String op = getParameter(new String[] { "update" });

            // Unlike handleGet, the segment is read as a Long with no lookup by name.
            Long usergroupId = getPathParamAsLong(0);
            if (hasParameter("urlafterlogin"))
            {
                updateUrlAfterLogin(usergroupId, getParameter(new String[] { "urlafterlogin" }), sessionContext, con);
            }
            else
            {
                List<Long> dataProcessIds;
                if (hasParameter("dataprocesses"))
                {
                    try
                    {
                        // A list that cannot be read as longs is answered with 400 before any
                        // permission check or write.
                        dataProcessIds = getLongList("dataprocesses");
                    }
                    catch (Exception e)
                    {
                        throw new RestException("Cannot get dataprocesses to be updated for usergroup: " + e.getMessage(), 400, e);
                    }
                    updateDataProcessAccess(usergroupId, dataProcessIds, sessionContext, con);
                }
                else
                {
                    List<Long> dataItemIds;
                    if (hasParameter("dataitems"))
                    {
                        try
                        {
                            dataItemIds = getLongList("dataitems");
                        }
                        catch (Exception e)
                        {
                            throw new RestException("Cannot get dataitems to be updated for usergroup: " + e.getMessage(), 400, e);
                        }
                        updateDataItemAccess(usergroupId, dataItemIds, sessionContext, con);
                    }
                    else
                    {
                        List<String> secsignUserNames;
                        if (hasParameter("secsignids"))
                        {
                            try
                            {
                                secsignUserNames = getStringList("secsignids");
                            }
                            catch (Exception e)
                            {
                                throw new RestException("Cannot get SecSignIDs to be updated for usergroup: " + e.getMessage(), 400, e);
                            }
                            addUsersToGroup(usergroupId, secsignUserNames, sessionContext, con);
                        }
                        else if (hasParameter("users"))
                        {
                            // users is read as a nested map from the request parameters. The op
                            // parameter must be "delete" in any case, or the request fails with
                            // 405.
                            Map<String, Object> usersInfo = MapUtils.getMapByFirstKey(getRequestParamMap(), new String[] { "users" });
                            String usersOp = getParameter(new String[] { "op" });
                            if (!"delete".equalsIgnoreCase(usersOp))
                            {
                                throw new RestException(
                                                        "User group shall be updated but specified operation '" + usersOp + "' is unknown.",
                                                        405);
                            }
                            deleteUsersFromGroup(usergroupId, usersInfo, sessionContext, con);
                        }
                        else if ((hasParameter("extgroups"))
                                || (hasParameter("extgroupids")))
                        {
                            updateExtGroupMapping(usergroupId, sessionContext, con);
                        }
                        else if ("ipRanges".equals(op))
                        {
                            updateIpRanges(usergroupId, sessionContext, con);
                        }
                        else
                        {
                            // A request that matches none of the parameters above ends here as a
                            // rename, and fails with 400 when usergroupname is missing.
                            updateGroupName(usergroupId, sessionContext, con);
                        }
                    }
                }
            }
            // A browser's form post is answered with the group's page, which shows the change.
            if (serviceContext.isHtmlResponse())
            {
                this.data = getGroupDetails(usergroupId, sessionContext, con);
            }
        }
        else
        {
            // The new group's name comes from getParameter with the names group and usergroupname.
            String newUserGroupName = getParameter("group", "usergroupname");
            this.data = createGroup(newUserGroupName, sessionContext, con);
        }
    }

    /**
     * Expects exactly one path segment, which may hold several group IDs. Groups are deleted in
     * order, so a failure stops the loop and earlier groups stay deleted. reloadAllSessions runs
     * after the loop, including when the segment yields no IDs.
     */
    @Override
    protected void handleDelete(RequestContext sessionContext, Connection con)
            throws SQLException, ServiceException, RestException
    {
        if (getPathParamCount() > 0)
        {
            if (getPathParamCount() != 1)
            {
                throw wrongParameterCountException();
            }
            Long[] ids = getPathParamLongs(0);
            if (ids != null)
            {
                for (Long nextId : ids)
                {
                    deleteGroup(nextId, sessionContext, con);
                }
            }
            reloadAllSessions();
        }
        else
        {
            throw wrongParameterCountException();
        }
    }

    /**
     * Renders the data map that a handler stored earlier: the list page when there is no path
     * segment and the detail page otherwise.
     */
    @Override
    public StringBuilder getIndexPage()
    {
        if (getPathParamCount() < 1)
        {
            return renderList();
        }
        return renderDetails();
    }

    /**
     * Sorts the group names by "name" and fills a copy of the list-item template for each group.
     * It then appends the list end and replaces the list placeholders, including %listpattern%,
     * with the class name in lower case.
     */
    private final StringBuilder renderList()
    {
        StringBuilder sb = buildPatternList("usergroup");
        List<String> keys = getSortedKeys(this.data, "name");

        StringBuilder itemTemplate = loadPattern("pattern/pattern_usergroup_listitem.html");
        for (String name : keys)
        {
            Map<String, String> curMap = toTemplateParams((Map) this.data.get(name));
            StringBuilder curItem = new StringBuilder(itemTemplate);
            StringUtils.replaceVariables(curItem, curMap, false);
            sb.append(curItem);
        }
        sb.append(loadPattern("pattern/pattern_listview_end.html"));
        Map<String, String> replMap = toTemplateParams((Map) null);
        replMap.put("%listpattern%", getClassName().toLowerCase());
        addListMetaParams(replMap, this.data);
        StringUtils.replacePlaceholders(sb, replMap, true);
        return sb;
    }

    private final StringBuilder renderDetails()
    {
        // users is removed from data before data is turned into template parameters, because the
        // member list is rendered separately below. This changes this.data, so a second call finds
        // no users.
        List<Map<String, Object>> userList = (List) this.data.remove("users");

        StringBuilder sb = loadPattern("pattern/pattern_dialog_searchuser.html");
        StringBuilder details = loadPattern("pattern/pattern_usergroup_details.html");
        sb.append(details);

        String usergroupname = (String) this.data.get("name");
        // When getGroupDetails returned only the SecSign ID map, there is no "name" key and this
        // method returns null.
        if (usergroupname == null)
        {
            return null;
        }
        // SysAdmin and Anonymous (in any case) have the %notadminnoranonymous% marker passed to
        // removeBrackets. Read-only groups pass %normalusergroup% and all others pass
        // %defaultusergroup%.
        if ((usergroupname.equalsIgnoreCase("SysAdmin"))
                || (usergroupname.equalsIgnoreCase("Anonymous")))
        {
            StringUtils.removeBrackets(sb, Set.of("%notadminnoranonymous%"));
        }
        if (getBooleanNotNull("readonly", this.data))
        {
            StringUtils.removeBrackets(sb, Set.of("%normalusergroup%"));
        }
        else
        {
            StringUtils.removeBrackets(sb, Set.of("%defaultusergroup%"));
        }
        // Group fields are substituted before the generated lists are inserted, so values inside
        // those lists are not scanned by this call.
        StringUtils.replaceVariables(sb, toTemplateParams(this.data), false);
        StringBuilder userListSB = new StringBuilder(loadPattern("pattern/pattern_listview_start.html"));

        userListSB.append(loadPattern("pattern/pattern_usergroup_details_user_listhead.html"));
        if (userList != null)
        {
            StringBuilder userListItemTemplate = loadPattern("pattern/pattern_usergroup_details_user_listitem.html");
            for (Map<String, Object> user : userList)
            {
                // Name and SecSign ID placeholders start empty so the item template is still
                // filled when a member has no profile data.
                Map<String, String> userMap = new HashMap();
                userMap.put("%firstname%", "");
                userMap.put("%lastname%", "");
                userMap.put("%secsignid%", "");

                Map<String, Object> basicDataMap = (Map) user.get("person");
                if (basicDataMap == null)
                {
                    basicDataMap = (Map) user.get("idprofile");
                }
                userMap.putAll(toTemplateParams(basicDataMap));
                userMap.put("%type%", String.valueOf(user.get("type")));
                // The cast needs the type that getGroupDetails stored to be a Long. The branches
                // mirror those of getGroupDetails: 4 for PIN, 1 for person, and anything else for
                // SecSign ID.
                Long typeId = (Long) user.get("type");
                if (typeId.intValue() == 4)
                {
                    Map<String, Object> pinMap = (Map) user.get("pin");

                    // For PIN members, the PIN map supplies the link, the shown name and the ID.
                    userMap.put("%details_url%", UserDetailsLinks.userDetailsUrl(pinMap.get("id")));
                    userMap.put("%typename%", (String) user.get("typename"));
                    userMap.put("%firstname%", (String) pinMap.get("name"));
                    userMap.put("%id%", String.valueOf(pinMap.get("id")));
                }
                else if (typeId.intValue() == 1)
                {
                    userMap.put("%details_url%", PersonDetailsLinks.personDetailsUrl(user.get("id")));
                    userMap.put("%typename%", (String) user.get("typename"));
                    userMap.put("%id%", String.valueOf(user.get("id")));
                }
                else
                {
                    userMap.put("%details_url%", Constants.secSignIdDetailsUrl(user.get("secsignid")));
                    userMap.put("%typename%", "SecSign ID");
                    // A member of another type with no SecSign ID record has no "secsignid" entry,
                    // so both fields are filled with empty strings.
                    if (user.get("secsignid") != null)
                    {
                        userMap.put("%secsignid%", (String) user.get("secsignid"));
                        userMap.put("%id%", (String) user.get("secsignid"));
                    }
                    else
                    {
                        userMap.put("%secsignid%", "");
                        userMap.put("%id%", "");
                    }
                }
                StringBuilder userListItem = new StringBuilder(userListItemTemplate);
                StringUtils.replaceVariables(userListItem, userMap, false);
                userListSB.append(userListItem);
            }
        }
        userListSB.append(loadPattern("pattern/pattern_listview_end.html"));

        Map<String, Object> dataProcess = (Map) this.data.get("dataprocess");
        // Each tree list combines the full set, which is present only for sysadmins, with this
        // group's own selection under "dataprocess" or "dataitem".
        StringBuilder dataProcessListSB = buildTreeList((Map) this.data.get("alldataprocesses"), dataProcess, "dataprocess", false, true);

        Map<String, Object> dataItem = (Map) this.data.get("dataitem");
        StringBuilder dataItemListSB = buildTreeList((Map) this.data.get("alldataitems"), dataItem, "dataitem", false, true);

        StringBuilder extUserGroupBuilder = buildExtGroupsList((Map) this.data.get("mappedexternalgroups"));
        StringBuilder ipRangesBuilder = buildIpRangesList((Map) this.data.get("ipranges"));

        Map<String, String> replaceMap = new HashMap();
        replaceMap.put("%users%", userListSB.toString());
        replaceMap.put("%dataprocesslist%", dataProcessListSB.toString());
        replaceMap.put("%dataitemlist%", dataItemListSB.toString());
        replaceMap.put("%extgroupsitem%", extUserGroupBuilder.toString());
        replaceMap.put("%iprangesitem%", ipRangesBuilder.toString());

        // The generated HTML fragments replace their placeholders last, in the page that already
        // has its group fields filled in.
        StringUtils.replacePlaceholders(sb, replaceMap, false);

        return sb;
    }
}
