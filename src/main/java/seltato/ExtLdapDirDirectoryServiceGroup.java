/*
 * Represents a group in an external LDAP directory and answers member and mapping queries through
 * the LdapConnector of its ExtLdapDirDirectoryService. The value from getUsername, which toString
 * reports as the group name, is the key in every query. fetchUsers lists the members and reads
 * their mail attribute, and checkMembership asks the connector about one user.
 * findExternalUserGroups and createGenericUserGroup map the group to database user-group rows and
 * wrap SQL errors in ServiceException.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;

/**
 * Group entry of an external LDAP directory. The group is known by its name (the group name
 * attribute of the directory) and, where found by a search, its DN.
 */
public class ExtLdapDirDirectoryServiceGroup extends AbstractDirectoryEntry {

    public ExtLdapDirDirectoryServiceGroup(ExtLdapDirDirectoryService directoryService, String groupDn, String groupName, Long numericId, Long extUserGroupId) {
        super(directoryService, groupDn, groupName, numericId, extUserGroupId);
    }

    private LdapConnector getConnector() {
        // Throws ClassCastException if the directory is of any other type.
        return ((ExtLdapDirDirectoryService) getDirectory()).getConnector();
    }

    @Override
    protected List<? extends UserAttributes> fetchUsers(Connection connection) throws ServiceException {
        List<UserAttributes> users = new ArrayList<>();
        // The attribute name comes from the connector, so it follows the directory's
        // configuration.
        String mailAttribute = getConnector().getMailAttribute();
        for (Map<String, List<byte[]>> entry : getConnector().listUsersInUserGroup(getUsername())) {
            List<byte[]> mails = entry.get(mailAttribute);
            // Only the first value is used, decoded as UTF-8; a missing or empty attribute gives a
            // null mail, and the user is still added.
            String mail = mails == null || mails.isEmpty() ? null : new String(mails.get(0), StandardCharsets.UTF_8);
            users.add(new AbstractDirectoryServiceUser(getDirectory(), mail) {
            });
        }
        return users;
    }

    @Override
    protected boolean checkMembership(String userName, String userDn, Connection connection) throws ServiceException, ParseException {
        // The group is passed by name, and the user by both name and DN.
        return getConnector().isMemberOfGroup(userName, userDn, getUsername());
    }

    @Override
    public Collection<UserGroup> findExternalUserGroups(Connection connection) throws ServiceException {
        try {
            ExtUserGroup extUserGroup = new ExtUserGroup();
            // The org of the group is the parent of the directory.
            extUserGroup.setOrgId(getDirectory().getParentId());
            extUserGroup.setServiceType(1L);// LDAP
            extUserGroup.setIdentityProviderId(getDirectory().getId());
            // Rows match on org, LDAP service type, this directory as identity provider, and the
            // group name.
            extUserGroup.setName(getUsername());
            return toUserGroups(new ExtUserGroupDao(RequestContext.current(), null).findByExample(extUserGroup, connection), connection);
        } catch (SQLException | InvalidStateException ex) {
            throw new ServiceException("Error while finding all external usergroups for this group " + this, ex);
        }
    }

    @Override
    public Long createGenericUserGroup(Connection connection) throws ServiceException {
        try {
            // The external group row has to exist first, because its ID is stored in the generic
            // group created next.
            Long extUserGroupId = new ExtUserGroupDao(RequestContext.current(), null)
                    .findOrCreate(1L/* LDAP type service */, getDirectory().getId(), getUsername(), getDirectory().getParentId(), connection).getId();
            GenericUserGroup result = new GenericUserGroupDao(RequestContext.current(), null)
                    .create(2L/* external group */, extUserGroupId, getUsername(), getDirectory().getParentId(), connection);
            return result.getId();
        } catch (SQLException | DatabaseException ex) {
            throw new ServiceException("Error while creating the generic user group for this group " + this, ex);
        }
    }

    @Override
    public String toString() {
        return "ExtLdapDirDirectoryServiceGroup [groupName=" + getUsername() + ", groupDn=" + getDisplayName() + ", directoryService=" + getDirectory() + "]";
    }
}
