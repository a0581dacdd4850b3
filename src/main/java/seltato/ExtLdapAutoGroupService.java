package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtLdapAutoGroup;

/**
 * Data access for the user groups that users of an LDAP directory join automatically.
 */
public class ExtLdapAutoGroupService extends AbstractDao<ExtLdapAutoGroup> {

	public ExtLdapAutoGroupService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected ExtLdapAutoGroup create() {
		return new ExtLdapAutoGroup();
	}

	/** @return the auto groups of the directory in the organisation */
	public List<ExtLdapAutoGroup> listAutoGroups(Long extLdapDirId, Long orgId, Connection connection) throws SQLException, ServiceException {
		ExtLdapAutoGroup pattern = new ExtLdapAutoGroup();
		pattern.setExtLdapDirId(extLdapDirId);
		pattern.setOrgId(orgId);
		return findByExample(pattern, connection);
	}
}
