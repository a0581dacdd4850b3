/*
 * A DAO for the mapping rows between registration authorities and user groups. Besides storing
 * rows, it finds the generic user groups of an organisation whose ids appear in mapping rows for a
 * given registration authority. Both filters are built in memory and the query is delegated to
 * GenericUserGroupDao on the caller's connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.mobile.bo.GenericUserGroup;

public class RegAuthUserGroupService extends AbstractDao<RegAuthForUsrGrp> {

	public RegAuthUserGroupService(RequestContext appContext,
			DaoSettings daoSettings) {
		super(appContext, daoSettings);
	}

	@Override
	protected RegAuthForUsrGrp create() {
		return new RegAuthForUsrGrp();
	}

	@Override
	public void store(Entity e, Connection con) throws ServiceException,
			FieldValidationException, SQLException {
		// Delegates to the three-argument store with the flag set to false.
		store(e, con,
				false);
	}

	public List<GenericUserGroup> getGenericUserGroups(Long regAuthId, Long orgId, Connection con) throws ServiceException, SQLException {
		if (orgId == null) {
			throw new ServiceException("Cannot get generic mapped user groups since orgId is null.");
		}
		if (regAuthId == null) {
			throw new ServiceException("Cannot get generic mapped user groups since registAuthId is null.");
		}
		// A stand-alone entity with id 1, used only as the parent value in the mapping filter
		// below.
		RegAuthForUsrGrp superAdmGrp = new RegAuthForUsrGrp();
		superAdmGrp.setId(Long.valueOf(1));
		RegAuthForUsrGrp filterMapp = new RegAuthForUsrGrp();
        filterMapp.setRegistrationAuthorityId(regAuthId);
        filterMapp.setObjectType("RegAuthForUsrGrp");
        filterMapp.setParent(superAdmGrp);

		GenericUserGroup filter = new GenericUserGroup();
		filter.setOrgId(orgId);
		try {
			// An IN sub-filter that keeps only groups whose genericUserGroupId occurs in mapping
			// rows matching this registration authority id, the object type "RegAuthForUsrGrp" and
			// parent id 1. A DatabaseException raised while building it is wrapped in a
			// ServiceException with both ids.
			filter.addFilter("genericUserGroupId", Entity.IN, filterMapp);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot get mapped generic user groups for registration authority id '" + regAuthId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
		}

		// A new DAO sharing this service's context and settings runs the query on the same
		// connection.
		return new GenericUserGroupDao(requestContext, daoSettings).findAllByProfile(filter, con);
	}
}
