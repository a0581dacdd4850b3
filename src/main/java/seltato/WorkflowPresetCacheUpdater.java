package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.GenGrpHierarchy;
import welroren.user.bo.UserGroup;

/**
 * Keeps what the permission checks hold about user groups up to date: the hierarchy of the generic
 * user groups and the user groups themselves, read again from the database.
 */
public class WorkflowPresetCacheUpdater extends AbstractDao<GenGrpHierarchy> {

	public WorkflowPresetCacheUpdater(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected GenGrpHierarchy create() {
		return new GenGrpHierarchy();
	}

	/** The hierarchy tuples (granting group, receiving group) that match the pattern. */
	public List<GenGrpHierarchy> findHierarchies(GenGrpHierarchy pattern, Connection connection) throws SQLException, ServiceException {
		return findByExample(pattern, connection);
	}

	/** Rebuilds the group hierarchy and the data processes' groups of the context's org from the database. */
	public void refresh(Connection connection) throws ServiceException {
		requestContext.getDirectoryServices(requestContext.getOrgId(connection)).rebuildHierarchy(connection, false);
	}

	/** The user groups of the given IDs in the organisation as they are stored now; groups that are gone are left out. */
	public List<UserGroup> refreshGroups(List<Long> groupIds, Long orgId, Connection connection) throws SQLException, ServiceException {
		UserGroupDao groups = new UserGroupDao(requestContext, daoSettings);
		List<UserGroup> refreshed = new ArrayList<>();
		for (Long id : groupIds) {
			UserGroup group = groups.getByIdAndOrg(id, orgId, connection);
			if (group != null)
				refreshed.add(group);
		}
		return refreshed;
	}
}
