/*
 * Answers membership and member queries for one local user group, whose numeric ID is kept as the
 * entry's display name and parsed back before each database call. Names are resolved to accounts
 * through SecSignIdDao, and membership and member lists through UserGroupDao. SQL failures are
 * wrapped in ServiceException, whose message names this group via toString.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;

/**
 * A user group of this server as a directory group. Its display name is the ID of the user
 * group, its external ID the ID of the generic user group.
 */
public class SecSignIdDirectoryServiceGroup extends AbstractDirectoryEntry {

    public SecSignIdDirectoryServiceGroup(SecSignIdDirectoryService directoryService, String userGroupId, String groupName, Long genericUserGroupId) {
        super(directoryService, userGroupId, groupName, genericUserGroupId, null);
    }

    /**
     * The display name must hold a decimal user group ID, so "42" gives 42; any other text makes
     * Long.valueOf throw NumberFormatException.
     */
    private Long getUserGroupId() {
        return Long.valueOf(getDisplayName());
    }

    @Override
    protected boolean checkMembership(String userName, String userDn, Connection connection) throws ServiceException {
        try {
            // The name is looked up case-insensitively under the directory's parent ID. An unknown
            // name is simply not a member, and the group is then never queried.
            SecSignID user = new SecSignIdDao(RequestContext.current(), null).findByName(userName, getDirectory().getParentId(), true, connection);
            return user != null && new UserGroupDao(RequestContext.current(), null).isMember(user.getUserIdId(), getUserGroupId(), connection);
        } catch (SQLException ex) {
            throw new ServiceException("Error while checking the membership of " + userName + " in " + this, ex);
        }
    }

    @Override
    protected List<? extends UserAttributes> fetchUsers(Connection connection) throws ServiceException {
        List<UserAttributes> users = new ArrayList<>();
        try {
            SecSignIdDao secSignIdDao = new SecSignIdDao(RequestContext.current(), null);
            // Each member ID is loaded as a SecSignID, and the directory user is built from the
            // e-mail address in its user's profile, which is null when there is no profile.
            for (Long memberId : new UserGroupDao(RequestContext.current(), null).getMemberIds(getUserGroupId(), connection)) {
                SecSignID member = secSignIdDao.findById(memberId, connection);
                users.add(new AbstractDirectoryServiceUser(getDirectory(), secSignIdDao.getEmailAddress(member, connection)) {
                });
            }
        } catch (SQLException ex) {
            throw new ServiceException("Error while listing the members of " + this, ex);
        }
        return users;
    }

    @Override
    public Collection<UserGroup> findExternalUserGroups(Connection connection) throws ServiceException {
        try {
            UserGroup group = new UserGroupDao(RequestContext.current(), null).findById(getUserGroupId(), connection);
            // Yields at most one group: this user group itself, or none when no row has its ID.
            return group == null ? Collections.emptyList() : Collections.singletonList(group);
        } catch (SQLException ex) {
            throw new ServiceException("Error while reading the user group of " + this, ex);
        }
    }

    @Override
    public Long createGenericUserGroup(Connection connection) {
        // Creates nothing: returns the generic user group ID given at construction, or null when
        // there was none, as for entries made by findGroupFor.
        return getExternalId().orElse(null);
    }

    @Override
    public String toString() {
        return "SecSignIdDirectoryServiceGroup [groupName=" + getUsername() + ", userGroupId=" + getDisplayName() + "]";
    }
}
