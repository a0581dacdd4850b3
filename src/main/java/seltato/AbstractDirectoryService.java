/*
 * Base for directory services bound to one organisation id. It builds cache keys from the service
 * name and forwards group, user and member lookups to a shared provider. It answers the LDAP-only
 * queries with a logged warning and null. A user's groups are read by first turning the numeric
 * user id into a username through a permission checker. queryGroups reads the stored generic group
 * rows of one user in this organisation and maps each row through a caller's selector.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.mobile.bo.GenericUserGroup;

public abstract class AbstractDirectoryService implements Directory {
    protected DirectoryServices provider;
    protected ResultCache cache;
    /**
     * Organisation id; getParentId returns it and queryGroups uses it as the org filter.
     */
    protected Long orgId;

    protected AbstractDirectoryService(DirectoryServices provider, Long orgId) {
        this.provider = provider;
        this.orgId = orgId;
    }

    @Override
    public ResultCache getCache() {
        return cache;
    }

    @Override
    public void setCache(ResultCache cache) {
        this.cache = cache;
    }

    @Override
    public String buildCacheKey(String prefix, Object... parts) {
        // Example: prefix "users", name "corp" and parts 5 and "a" give "users=corp.5.a". Null
        // parts give "users=corp", and a null element is appended as the text null.
        StringBuilder buffer = new StringBuilder(prefix).append("=").append(getName());
        if (parts != null) {
            for (Object part : parts) {
                buffer.append(".").append(part);
            }
        }
        return buffer.toString();
    }

    @Override
    public Long getParentId() {
        return orgId;
    }

    @Override
    public Directory findGroup(String sid) {
        return provider.findGroup(sid);
    }

    @Override
    public Directory findUser(String dn) {
        return provider.findUser(dn);
    }

    public List<Directory> findMembers(String displayName) {
        return provider.findMembers(displayName);
    }

    public void link(Directory directory, String fullName) {
        provider.link(directory, fullName);
    }

    @Override
    public String getDnForObjectSid(String objectSid) throws ServiceException {
        Log.warn("getDnForObjectSid() called for a non-LDAP directory service.");
        // Non-LDAP services have no DNs, so callers of these three methods must handle a null
        // result.
        return null;
    }

    @Override
    public String getSidByName(String groupDn) throws ServiceException {
        Log.warn("geObjectSidForDN() called for a non-LDAP directory service.");
        return null;
    }

    @Override
    public Collection<String> getGroupMembers(String userGroupDn, String objectclass, int nestingLevels) throws ServiceException, ParseException {
        Log.warn("getGroupMembers() called for a non-LDAP directory service.");
        return null;
    }

    public List<DirectoryUser> listGenericUserGroups(Long userId, Connection connection, boolean errorMode) throws ServiceException {
        List<DirectoryUser> result = new ArrayList<>();
        DataPermissionChecker dataPermissionChk = new DataPermissionChecker(RequestContext.current(), null);
        try {
            // The numeric id is turned into a username, then groups are listed with no base DN.
            // The result is filled only if the whole call succeeds.
            result.addAll(listDirectoryGroups(dataPermissionChk.findUsername(userId, connection), null, connection, errorMode));
        } catch (Exception e) {
            Log.exception(e);
            if (errorMode) {
                // With errorMode false the failure is only logged and an empty list is returned.
                throw new ServiceException("Error while querying all directory services for generic user groups for user with id " + userId, e);
            }
        }
        return result;
    }

    public List<Long> listGroupIds(Long userId, Connection connection, boolean errorMode) throws ServiceException {
        List<DirectoryUser> groups = listGenericUserGroups(userId, connection, errorMode);
        if (CollectionHelpers.isEmpty(groups)) {
            return Collections.emptyList();
        }
        // Groups without an external id are dropped and repeats removed, keeping first-seen order.
        // For example, ids 7, none, 7, 3 give [7, 3].
        return groups.stream()
                .map(DirectoryUser::getExternalId)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .distinct()
                .collect(Collectors.toList());
    }

    public List<? extends DirectoryUser> listDirectoryGroups(String userId, String baseDn, Connection connection, boolean errorMode) throws ServiceException {
        return listGenericUserGroupsForUser(userId, baseDn, null, false, connection, errorMode);
    }

    protected <G extends DirectoryUser> Set<G> queryGroups(Long userId, Function<GenericUserGroup, G> groupSelector, Connection connection, boolean errorMode) throws ServiceException {
        List<GenericUserGroup> entries;

        try {
            GenericUserGroupDao genericDao = new GenericUserGroupDao(RequestContext.current(), null);
            GenericUserGroup id = new GenericUserGroup();
            id.setUserId(userId);
            id.setOrgId(orgId);

            // Matches rows whose user id and org id equal the example's fields. The set then drops
            // any selector result equal to one already added.
            entries = genericDao.findByExample(id, connection);
            Set<G> result = new HashSet<>();
            for (GenericUserGroup tup : entries) {
                result.add(groupSelector.apply(tup));
            }
            return result;
        } catch (SQLException ex) {
            // Only SQLException is wrapped here; runtime failures from the DAO or the selector
            // pass through unchanged.
            throw new ServiceException("Error while getting all generic user groups for service " + this, ex);
        }
    }


    @Override
    public boolean isSameGroup(DirectoryUser group) {
        // A disabled service never matches. The group must carry a directory and getId() must not
        // be null, or this throws a NullPointerException.
        return isEnabled() && getType() == group.getDirectory().getType() && getId().equals(group.getDirectory().getId());
    }

    @Override
    public abstract AbstractDirectoryService clone();

    public boolean isEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
