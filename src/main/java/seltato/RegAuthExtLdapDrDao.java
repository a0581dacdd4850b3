/*
 * Finds the org's external LDAP directories assigned to a registration authority: a
 * RegAuthExtLdapDr filter for the authority is nested as an IN condition on extLdapDirId inside an
 * ExtLdapDir example, which ExtLdapDirDao then runs.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.mobile.bo.ExtLdapDir;

/**
 * Data access for the external LDAP directories assigned to registration authorities.
 */
public class RegAuthExtLdapDrDao extends AbstractDao<RegAuthExtLdapDr> {

	public RegAuthExtLdapDrDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected RegAuthExtLdapDr create() {
		return new RegAuthExtLdapDr();
	}

	/**
	 * Same null checks and query shape as RegAuthProfileMapper.getMappedCertProfiles, using
	 * RegAuthExtLdapDr and ExtLdapDir.
	 */
	public List<ExtLdapDir> getAssignedExtLdapDirs(Long registAuthId, Long orgId, Connection con)
			throws ServiceException, SQLException {
		// Both IDs are required; orgId is checked first, so a call missing both reports orgId.
		if (orgId == null) {
			throw new ServiceException("Cannot get assigned external LDAP directories since orgId is null.");
		}
		if (registAuthId == null) {
			throw new ServiceException("Cannot get assigned external LDAP directories since registAuthId is null.");
		}
		RegAuthExtLdapDr regAuthExtLdapDr = new RegAuthExtLdapDr();
		regAuthExtLdapDr.setId(1L);

		RegAuthExtLdapDr filter = new RegAuthExtLdapDr();
		filter.setRegistrationAuthorityId(registAuthId);
		filter.setObjectType("RegAuthExtLdapDr");
		filter.setParent(regAuthExtLdapDr);

		ExtLdapDir extLdapDir = new ExtLdapDir();
		extLdapDir.setOrgId(orgId);
		try {
			// Keeps only directories whose extLdapDirId falls in the set the filter selects; a
			// DatabaseException from building the condition is rethrown as a ServiceException
			// naming both IDs.
			extLdapDir.addFilter("extLdapDirId", Entity.IN, filter);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot get assigned external LDAP directories for registration authority id '"
					+ registAuthId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
		}
		// The new ExtLdapDirDao shares this DAO's request context and settings and runs the query
		// on the caller's connection.
		return new ExtLdapDirDao(requestContext, daoSettings).find(extLdapDir, con);
	}
}
