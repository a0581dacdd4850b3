/*
 * Presents one organisation's local user groups as a single directory service. listAllGroups reads
 * the org's generic user groups and wraps each one flagged as a SecSignID group in a
 * SecSignIdDirectoryServiceGroup. The name and prefix searches filter that full list in memory.
 * Membership checks go to each group, combined with its IP-range rule.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * The organisation's own user groups of this server, as a directory service. Its groups are the
 * generic user groups that reference a local user group.
 */
public class SecSignIdDirectoryService extends DirectoryServiceBase {

    public SecSignIdDirectoryService(DirectoryServices provider, Long orgId) {
        super(provider, orgId);
    }

    /**
     * @return the one service of the organisation
     */
    public static List<? extends Directory> load(DirectoryServices provider, Connection con, Long orgId) {
        // Each call builds a new instance and does not read the connection, so the list always
        // holds exactly one service for the org.
        return Collections.singletonList(new SecSignIdDirectoryService(provider, orgId));
    }

    @Override
    public DirectoryType getType() {
        return DirectoryType.SECSIGNIDSERVER;
    }

    @Override
    public String getName() {
        return "SecSignID";
    }

    /**
     * The organisation's own groups have no base DN.
     */
    @Override
    public String getBaseDn() {
        return null;
    }

    /**
     * The org ID doubles as the connector ID, while the connector's own org is fixed at 0.
     */
    @Override
    protected Long getConnectorId() {
        return orgId;
    }

    @Override
    protected Long getConnectorOrgId() {
        return 0L;
    }

    @Override
    public int hashCode() {
        return (getType() + ":" + orgId).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SecSignIdDirectoryService && hashCode() == obj.hashCode();
    }

    /**
     * The local user group ID becomes the display name, which the group later parses back to a
     * number, and the generic group ID becomes its external ID.
     */
    @Override
    protected DirectoryUser createUserGroup(GenericUserGroup genUserGrp, ExtUserGroup extUserGrp, Connection con) {
        return new SecSignIdDirectoryServiceGroup(this, String.valueOf(genUserGrp.getReferenceId()), genUserGrp.getGroupName(), genUserGrp.getGroupId());
    }

    @Override
    public Set<? extends DirectoryUser> listAllGroups(Connection con, boolean throwOnError) throws ServiceException {
        Set<DirectoryUser> result = new HashSet<>();
        try {
            GenericUserGroup example = new GenericUserGroup();
            example.setOrgId(orgId);
            // Reads every generic user group of the org, using a DAO without settings, and keeps
            // only those flagged as SecSignID groups.
            for (GenericUserGroup genUserGrp : new GenericUserGroupDao(RequestContext.current(), null).findByExample(example, con)) {
                if (genUserGrp.isSecSignIdGroup()) {
                    result.add(createUserGroup(genUserGrp, null, con));
                }
            }
        } catch (Exception ex) {
            // Any failure is logged; without throwOnError the groups collected so far are
            // returned, which may be an empty or partial set.
            Log.error(ex);
            if (throwOnError) {
                throw new ServiceException("Could not list the user groups of organisation " + orgId, ex);
            }
        }
        return result;
    }

    @Override
    public List<? extends DirectoryUser> listGroupsByName(String name, Connection con, boolean throwOnError) throws ServiceException {
        // A null name matches nothing, because equalsIgnoreCase returns false for null.
        return listAllGroups(con, throwOnError).stream().filter(g -> g.getUsername() != null && g.getUsername().equalsIgnoreCase(name))
                .collect(Collectors.toList());
    }

    @Override
    public List<? extends DirectoryUser> listGroupsByNamePrefix(String prefix, Connection con, boolean throwOnError) throws ServiceException {
        // Case is ignored, so prefix "Adm" matches a group named "admins"; the prefix must not be
        // null.
        return listAllGroups(con, throwOnError).stream()
                .filter(g -> g.getUsername() != null && g.getUsername().toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * @return the group that stands for the given user group: the one of the provider's group
     *         hierarchy, else one without a generic user group
     */
    public DirectoryUser findGroupFor(UserGroup group) {
        // Display names hold user group IDs, so user group 42 is looked for as "42". A group
        // missing from the provider's hierarchy gets a fresh entry with no generic user group ID.
        String referenceId = String.valueOf(group.getId());
        return provider.groupsById.values().stream()
                .filter(g -> g instanceof SecSignIdDirectoryServiceGroup && referenceId.equals(g.getDisplayName())).findFirst()
                .orElseGet(() -> new SecSignIdDirectoryServiceGroup(this, referenceId, group.getName(), null));
    }

    @Override
    public boolean isMemberOfAnyGroup(String userName, String dn, Set<DirectoryUser> groups, InetAddress address,
            List<UserGroupIpRange> userGrpIpRanges, Connection con, boolean throwOnError) {
        // A user qualifies only if a single group both lists them and allows the address; the
        // first such group ends the loop, and an empty set yields false.
        for (DirectoryUser group : groups) {
            if (group.isMember(userName, dn, con) && group.isAddressAllowed(address, userGrpIpRanges)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SecSignIdDirectoryService clone() {
        // Builds a fresh instance rather than calling super.clone, sharing the provider and org.
        return new SecSignIdDirectoryService(this.provider, this.orgId);
    }
}
