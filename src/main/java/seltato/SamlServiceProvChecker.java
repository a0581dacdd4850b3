package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SamlSPUserGroup;

/**
 * Whether a user may log in at a SAML service provider: a provider without user groups is open to
 * every user, one with user groups only to their members.
 */
public class SamlServiceProvChecker {

	private final RequestContext context;
	private final DaoSettings settings;

	public SamlServiceProvChecker(RequestContext context, DaoSettings settings) {
		this.context = context;
		this.settings = settings;
	}

	public boolean isAllowed(int serviceProvId, long userIdId, Connection connection) throws SQLException, ServiceException {
		SamlSPUserGroup pattern = new SamlSPUserGroup();
		pattern.setSamlServiceProvId(Long.valueOf(serviceProvId));
		List<SamlSPUserGroup> groups = new SamlSpUserGroupDao(context, settings).findByExample(pattern, connection);
		if (groups.isEmpty())
			return true;
		Set<Long> memberOf = new UserGroupDao(context, settings).getGroupIdsOfUser(userIdId, connection);
		for (SamlSPUserGroup group : groups)
			if (memberOf.contains(group.getUserGroupId()))
				return true;
		return false;
	}
}
