/*
 * An Azure AD group backed by Microsoft Graph and by stored external user group rows. Its Graph
 * group id is looked up lazily by group name and written back to the stored row, with a retry
 * window after failures. Member lists and membership checks go through the directory service's
 * Graph client using that id. findExternalUserGroups and createGenericUserGroup read or create the
 * organisation's records for this group, keyed by service type 2, the identity provider and the
 * group name.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.user.bo.UserGroup;

public class AzureAdDirectoryServiceGroup extends AbstractDirectoryEntry {

    /**
     * The earliest time the next id lookup may run; null means no lookup has been tried yet.
     */
    private LocalDateTime nextRefresh;

    public AzureAdDirectoryServiceGroup(AzureAdDirectoryService directoryService, String groupId, String groupName, Long numericId, Long groupType) {
        super(directoryService, groupId, groupName, numericId, groupType);
    }

    public String getExternalGroupId(Connection connection) {
        // A lookup happens only while groupId is null. Once it is resolved, every later call
        // returns the kept value without contacting Graph.
        if (groupId == null && (nextRefresh == null || LocalDateTime.now().isAfter(nextRefresh))) {
            // nextRefresh is set before the Graph call, so a failure of any kind still waits at
            // least 5 minutes before the next try.
            try {
                //Every 5 minutes the groupId will be refreshed if it was found to be null
                nextRefresh = LocalDateTime.now().plusMinutes(5);
                //First, we'll try to get the group id from the group name
                groupId = ((AzureAdDirectoryService) getDirectory()).resolveGraphClient(connection).findGroupId(getUsername());

                ExtUserGroupDao dao = new ExtUserGroupDao(RequestContext.current(), null);
                //We'll set the new groupId in the db
                ExtUserGroup changes = new ExtUserGroup();
                changes.setExternalGroupId(groupId);
                ExtUserGroup match = new ExtUserGroup();
                // The row to update is the one whose id equals getLifetime().
                match.setId(getLifetime());
                dao.update(changes, match, connection);
            } catch (GraphApiException e) {
                // Only error code 2 stretches the window to 15 minutes. Any other Graph error is
                // logged and keeps the 5-minute window set above.
                if (e.getErrorCode() == 2) {
                    Log.debug("Group " + this + " doesn't currently exist at " + getDirectory());
                    //We'll check again in 15 minutes.
                    nextRefresh = LocalDateTime.now().plusMinutes(15);
                } else {
                    Log.error("Could not look up group id for " + this + " at " + getDirectory());
                    Log.exception(e);
                }
            } catch (ServiceException | ParseException | DatabaseException | SQLException ex) {
                // A database failure after a successful lookup still leaves the resolved groupId
                // in memory, so the method returns it.
                Log.error("Could not update extusergroup with id " + getLifetime());
                Log.exception(ex);
            }
        }
        return groupId;
    }

    @Override
    public String toString() {
        return "AzureAdDirectoryServiceGroup [groupName=" + getUsername() + ", directoryService=" + getDirectory() + ", groupId=" + getDisplayName() + "]";
    }

    @Override
    public Collection<UserGroup> findExternalUserGroups(Connection connection) throws ServiceException {
        ExtUserGroupDao dao = new ExtUserGroupDao(RequestContext.current(), null);
        try {
            OidcIdentityProv identityProvider = ((AzureAdDirectoryService) getDirectory()).getIdentityProvider();
            ExtUserGroup extUserGroup = new ExtUserGroup();
            extUserGroup.setOrgId(getDirectory().getParentId());
            // Service type 2 is the value this class uses for Azure AD in each stored record it
            // reads or creates.
            extUserGroup.setServiceType(2L);//AzureAD
            extUserGroup.setIdentityProviderId(identityProvider.getId());
            // Applying LOWER to the name column and lowercasing the value makes the name match
            // case-insensitive.
            extUserGroup.addWhereFunctionPattern("name", Entity.FUNCTION_LOWER);
            extUserGroup.setName(getUsername().toLowerCase());/* Must be lowercase */
            return toUserGroups(dao.findByExample(extUserGroup, connection), connection);
        } catch (SQLException | InvalidStateException ex) {
            Log.exception(ex);
            throw new ServiceException("Error while finding all external usergroups for this group " + this, ex);
        }
    }

    @Override
    public Long createGenericUserGroup(Connection connection) throws ServiceException {
        ExtUserGroupDao dao = new ExtUserGroupDao(RequestContext.current(), null);
        Long extUserGroupId;
        try {
            // Order matters: the external group row must exist first, because its id links the new
            // generic group to it.
            extUserGroupId = dao.findOrCreate(2L/* Azure AD type service */, ((AzureAdDirectoryService) getDirectory()).getIdentityProvider().getId(), getUsername(), getDirectory().getParentId(), connection).getId();
        } catch (ServiceException | DatabaseException | SQLException e) {
            throw new ServiceException("Error while creating/finding external user group for this group " + this, e);
        }

        GenericUserGroupDao genericDao = new GenericUserGroupDao(RequestContext.current(), null);
        GenericUserGroup result;
        try {
            // Both records go through the same connection, and a failure in either step is wrapped
            // in a ServiceException naming that step.
            result = genericDao.create(2L/* Azure AD type service */, extUserGroupId, getUsername(), getDirectory().getParentId(), connection);
        } catch (ServiceException | DatabaseException | SQLException e) {
            throw new ServiceException("Error while creating new generic user group for this group " + this, e);
        }
        return result.getId();
    }

    @Override
    public List<? extends UserAttributes> fetchUsers(Connection connection) throws ServiceException {
        // The Graph client is resolved on each call. getExternalGroupId may itself trigger a
        // lookup and a database update before members are listed.
        AzureGroupChecker checker = ((AzureAdDirectoryService) getDirectory()).resolveGraphClient(connection);
        try {
            // Graph is asked only for mail, givenName and surname, the three properties that
            // parseUser reads.
            return parseUsers(
                    checker.listGroupMembers(getExternalGroupId(connection), false,
                            AzureGroupChecker.selectProperties(new String[]{GraphUserProperty.Mail.getGraphName(),
                                    GraphUserProperty.GivenName.getGraphName(), GraphUserProperty.Surname.getGraphName()})));
        } catch (ParseException ex) {
            Log.exception(ex);
            throw new ServiceException("Error while trying to get user for group " + this, ex);
        }
    }

    protected List<? extends UserAttributes> parseUsers(JsonArray array) {
        // Elements are mapped in array order. A parse failure in any element aborts the whole list
        // as an unchecked RuntimeException, not a ServiceException.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(array.iterator(), 0), false)
                .map(element -> {
                    try {
                        return parseUser((GraphElement) element);
                    } catch (ServiceException ex) {
                        throw new RuntimeException("Error while parsing graph api client result", ex);
                    }
                }).collect(Collectors.toList());
    }

    protected UserAttributes parseUser(GraphElement element) throws ServiceException {
        // Only JSON objects become users; any other element raises a ServiceException. The given
        // name goes to setFirstName and the surname to setLastName.
        if (element instanceof JsonObject) {
            try {
                String email = ((JsonObject) element)
                        .getString(GraphUserProperty.Mail.getGraphName());
                String displayName = ((JsonObject) element)
                        .getString(GraphUserProperty.GivenName.getGraphName());
                String department = ((JsonObject) element)
                        .getString(GraphUserProperty.Surname.getGraphName());

                AzureAdDirectoryServiceUser base = new AzureAdDirectoryServiceUser(getDirectory(), email);
                base.setFirstName(displayName);
                base.setLastName(department);
                return base;
            } catch (JsonException ex) {
                Log.exception(ex);
                throw new ServiceException("Error while getting an unexpected type when parsing json value " + element, ex);
            }
        }
        throw new ServiceException("Unexpected JSON result: " + element);
    }

    @Override
    protected boolean checkMembership(String userName, String userDn, Connection connection) throws ServiceException {
        try {
            // The user is a member when the Graph group ids looked up by user name contain this
            // group's resolved id; userDn is not used.
            return ((AzureAdDirectoryService) directoryService).getUserGroupIds(userName).contains(getExternalGroupId(connection));
        } catch (ServiceException | ParseException ex) {
            Log.exception(ex);
            throw new ServiceException("Error while checking group membership of user " + userName + " for group " + this, ex);
        }
    }
}
