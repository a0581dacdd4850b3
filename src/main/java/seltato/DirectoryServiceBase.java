package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Base of the directory services whose groups are stored as external user groups of an
 * organisation (LDAP directories, Azure AD). A service is identified by its connector ID (the
 * LDAP directory or identity provider that the external groups reference) and its service type
 * (1 LDAP, 2 Azure AD), and turns each of its generic user groups into a group entry.
 */
public abstract class DirectoryServiceBase extends AbstractDirectoryService {

    protected DirectoryServiceBase(DirectoryServices provider, Long orgId) {
        super(provider, orgId);
    }

    /**
     * @return the ID of the LDAP directory or identity provider that the external groups reference
     */
    protected abstract Long getConnectorId();

    /**
     * @return the service type of the external groups of this service
     */
    protected abstract Long getConnectorOrgId();

    protected abstract DirectoryUser createUserGroup(GenericUserGroup genUserGrp, ExtUserGroup extUserGrp, Connection con);

    @Override
    public Long getId() {
        return getConnectorId();
    }

    public boolean hasPasswordPolicy() {
        return false;
    }

    @Override
    public Set<? extends DirectoryUser> listAllGroups(Connection con, boolean throwOnError) throws ServiceException {
        Set<DirectoryUser> result = new HashSet<>();
        try {
            ExtUserGroupDao extDao = new ExtUserGroupDao(RequestContext.current(), null);
            GenericUserGroup example = new GenericUserGroup();
            example.setOrgId(orgId);
            for (GenericUserGroup genUserGrp : new GenericUserGroupDao(RequestContext.current(), null).findByExample(example, con)) {
                if (!genUserGrp.isExternalGroup()) {
                    continue;
                }
                ExtUserGroup extUserGrp = extDao.findById(genUserGrp.getReferenceId(), con);
                if (extUserGrp != null && Objects.equals(extUserGrp.getServiceType(), getConnectorOrgId())
                        && Objects.equals(extUserGrp.getReferenceId(), getConnectorId())) {
                    result.add(createUserGroup(genUserGrp, extUserGrp, con));
                }
            }
        } catch (SQLException | ServiceException ex) {
            Log.error(ex);
            if (throwOnError) {
                throw new ServiceException("Could not list the user groups of directory service " + this, ex);
            }
        }
        return result;
    }

    /**
     * The groups of these services report no nesting of their own; the stored hierarchy applies.
     */
    @Override
    public Map<Long, Set<Long>> listGroupHierarchy(Connection con, boolean throwOnError) {
        return Collections.emptyMap();
    }

    @Override
    public List<? extends DirectoryUser> listGenericUserGroupsForUser(String userName, String dn, Predicate<DirectoryUser> mustMatchTest,
            boolean stopAfterFirstMatch, Connection con, boolean throwOnError) throws ServiceException {
        List<DirectoryUser> result = new ArrayList<>();
        for (DirectoryUser group : listAllGroups(con, throwOnError)) {
            if ((mustMatchTest == null || mustMatchTest.test(group)) && group.isMember(userName, dn, con)) {
                result.add(group);
                if (stopAfterFirstMatch) {
                    break;
                }
            }
        }
        return result;
    }
}
