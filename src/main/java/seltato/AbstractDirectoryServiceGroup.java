/*
 * Base for a directory group that acts as a DirectoryUser. It keeps the owning directory, the
 * group's id, name, numeric id and type, and two-way links to parent and child groups. It wraps
 * the subclass hooks fetchUsers and checkMembership with a 30-minute cache held by the directory,
 * when the directory has one. toUserGroups maps external group rows to user groups of the
 * directory's organisation. isAddressAllowed checks a client address against the IP ranges tied to
 * this group. Equality and hashing use only the numeric id.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;

public abstract class AbstractDirectoryServiceGroup implements DirectoryUser {

    protected Directory directoryService;
    protected String groupId;
    private String groupName;
    private Long numericId;
    private Long groupType;
    private Set<DirectoryUser> parentGroups, childGroups;

    private Set<DataProcess> dataProcesses;

    /**
     * groupDn becomes the name that getUsername returns. groupId is what getDisplayName returns
     * and what isAddressAllowed compares with range user group ids.
     */
    protected AbstractDirectoryServiceGroup(Directory directoryService, String groupId, String groupDn, Long numericId, Long groupType) {
        this.directoryService = directoryService;
        this.groupId = groupId;
        this.groupName = groupDn;
        this.numericId = numericId;
        this.groupType = groupType;

        parentGroups = new HashSet<>();
        childGroups = new HashSet<>();
        dataProcesses = new HashSet<>();
    }

    @Override
    public String getUsername() {
        return groupName;
    }

    @Override
    public Directory getDirectory() {
        return directoryService;
    }

    @Override
    public String getDisplayName() {
        return groupId;
    }

    @Override
    public Optional<Long> getExternalId() {
        return Optional.ofNullable(numericId);
    }

    @Override
    public boolean isEnabled() {
        // Only type 2 counts as enabled; a null type gives false.
        return groupType != null ? groupType == 2 : false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<? extends UserAttributes> getUsers(final Connection connection) throws ServiceException {

        // The key is built from the directory name and group name, and the entry lives 30 minutes.
        // A cache hit skips fetchUsers entirely; without a cache, every call fetches.
        final String key = "DirectoryServiceGroup::getUsers=" + getDirectory().getName() + "." + getUsername();
        if (getDirectory().getCache() != null) {
            Optional<?> cacheData = getDirectory().getCache().get(key);
            if (cacheData.isPresent()) {
                return (List<? extends UserAttributes>) cacheData.get();
            }
        }

        List<? extends UserAttributes> users = fetchUsers(connection);
        Log.debug("DirectoryServiceGroup " + this + " has the following DirectoryServiceUsers: " + users);

        if (getDirectory().getCache() != null) {
            getDirectory().getCache().put(key, users, TimeUnit.MINUTES.toMillis(30));
        }
        return users;
    }
    
    protected abstract List<? extends UserAttributes> fetchUsers(Connection connection) throws ServiceException;

    protected Collection<UserGroup> toUserGroups(List<ExtUserGroup> externalGroups, Connection connection) throws SQLException, ServiceException, InvalidStateException {
        // Null or empty input, or an id set that resolves to nothing, gives an empty list without
        // a user group query.
        if (externalGroups == null || externalGroups.isEmpty()) {
            return Collections.emptyList();
        }
        Long orgId = getDirectory().getParentId();
        Set<Long> grpId = new ExtUserGroupIdResolver(RequestContext.current(), null).resolveUserGroupIds(externalGroups, connection);
        if (CollectionHelpers.isEmpty(grpId)) return Collections.emptyList();

        UserGroupDao usergroupDao = new UserGroupDao(RequestContext.current(), null);
        UserGroup query = new UserGroup();
        // One id gives a plain example query on org and id. Several ids become one union pattern
        // each: ids {4, 9} yield two patterns, both scoped to the directory's org id.
        if (grpId.size() == 1) {
            query.setOrgId(orgId);
            query.setId(grpId.stream().findFirst().get());
            
        } else {
            for (Long g : grpId) {
                UserGroup unionUserGroup = new UserGroup();
                unionUserGroup.setOrgId(orgId);
                unionUserGroup.setId(g);
                query.addUnionPattern(unionUserGroup);
            }
        }
        return usergroupDao.findByExample(query, connection);
    }

    protected abstract boolean checkMembership(String userName, String userDn, Connection connection) throws ServiceException, ParseException;

    @Override
    public boolean isMember(String userName, String userDn, Connection connection) {

        // A null user name is treated as not a member, and nothing is cached.
        if (null == userName) {
            Log.debug("Cannot check if the user is member of '" + this + "' since the supplied user name is null. The DN is '" + userDn + "'. Regarding the user as not member.");
            return false;
        }

        // The key leaves out userDn. Within 30 minutes, a call with the same user name but a
        // different DN gets the cached answer.
        final String key = "DirectoryServiceGroup::isMember=" + getDirectory().getName() + "." + getUsername() + "." + userName;
        if (getDirectory().getCache() != null) {
            Optional<?> cacheData = getDirectory().getCache().get(key);
            if (cacheData.isPresent()) {
                return (Boolean) cacheData.get();
            }
        }

        boolean isMember = false;
        try {
            isMember = checkMembership(userName, userDn, connection);
            Log.debug("User '" + userName + "' with DN='" + userDn + "' is " + (isMember ? "" : "not ") + "a member of " + this);

        } catch (Exception e) {
            // A failed check yields false, and that false is not cached, so a later call checks
            // again.
            Log.error("Error while checking for group membership for user '" + userName + "' with DN='" + userDn + "'. Reason: " + e.getLocalizedMessage());
            isMember = false;
            return isMember;
        }

        if (getDirectory().getCache() != null) {
            getDirectory().getCache().put(key, isMember, TimeUnit.MINUTES.toMillis(30));
        }

        return isMember;
    }

    @Override
    public void addChild(DirectoryUser child) {
        // The link is two-way only for children of this class; other DirectoryUser children are
        // added without recording this group as their parent.
        childGroups.add(child);
        if(child instanceof AbstractDirectoryServiceGroup) {
            ((AbstractDirectoryServiceGroup)child).parentGroups.add(this);
        }
    }

    @Override
    public Set<DirectoryUser> getParents() {
        // Returns the live set, so a caller's changes alter this group's links.
        return parentGroups;
    }

    @Override
    public Set<DirectoryUser> getChildren() {
        return childGroups;
    }

    @Override
    public int hashCode() {
        // Two groups without a numeric id are equal and hash alike, whatever their names.
        return Objects.hash(numericId);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }

        if(!(obj instanceof AbstractDirectoryServiceGroup)) {
            return false;
        }

        AbstractDirectoryServiceGroup other = (AbstractDirectoryServiceGroup) obj;
        return Objects.equals(numericId, other.numericId);
    }

    @Override
    public boolean isAddressAllowed(InetAddress remoteAddress, List<UserGroupIpRange> ipRanges) {
        // No address, no ranges, or no range for this group all allow access. Restrictions apply
        // only when a range names this group.
        if (remoteAddress == null) {
            return true;
        }
        if (CollectionHelpers.isEmpty(ipRanges)) {
            return true;
        }

        Set<UserGroupIpRange> groupRanges = ipRanges.stream().filter(r -> {
            // Compares the range's user group id, as text, with groupId; getUserGroupId() must not
            // be null.
            return r.getUserGroupId().toString().equals(getDisplayName());
        }).collect(Collectors.toSet());

        if(groupRanges.isEmpty()) {
            return true;
        }

        boolean valid = false;
        // Access is granted as soon as one parseable range matches. Ranges that fail to parse are
        // skipped, and if none match, the result is false.
        for (UserGroupIpRange range : groupRanges) {
            IpRangeMatcher ipMatcher = IpRangeMatcher.parse(range.getIpRange());
            if (ipMatcher != null) {
                valid = ipMatcher.matches(remoteAddress);
            }
            if (valid) {
                break;
            }
        }
        return valid;
    }
}
