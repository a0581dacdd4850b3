package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;

/**
 * The user groups by the login methods (see {@link welroren.mobile.bo.LoginType}) that they grant
 * their members: the groups that grant a method, and the methods that a user's groups grant.
 */
public class UserGroupQuery
{
	private final RequestContext context;

	public UserGroupQuery(RequestContext context)
	{
		this.context = context;
	}

	/** The org's user groups that grant the login method. */
	public List<UserGroup> findUserGroups(DaoSettings settings, Long orgId, Connection con, Long loginMethodTypeId)
			throws SQLException, ServiceException
	{
		GrpLoginMethod pattern = new GrpLoginMethod();
		pattern.setAttribute("loginMethodTypeId", loginMethodTypeId);
		UserGroupDao groups = new UserGroupDao(context, settings);
		List<UserGroup> found = new ArrayList<>();
		for (GrpLoginMethod method : new GrpLoginMethodDao(settings).findByExample(pattern, con))
		{
			UserGroup group = groups.getByIdAndOrg((Long) method.getAttribute("userGroupId"), orgId, con);
			if (group != null && found.stream().noneMatch(g -> g.getId().equals(group.getId())))
				found.add(group);
		}
		return found;
	}

	/**
	 * The login methods that the groups of the SecSign ID's user grant, for the login of the handler
	 * (such as "DASHBOARD" or "SAML") from the client address in the session; none if the org has
	 * no such SecSign ID.
	 */
	public List<GrpLoginMethod> findLoginMethods(String handlerId, String userName, InetAddress clientAddress,
			AbstractServerSession session, DaoSettings settings, Long orgId, Connection con) throws SQLException, ServiceException
	{
		List<GrpLoginMethod> methods = new ArrayList<>();
		SecSignID secSignId = new SecSignIdDao(context, settings).findSecSignId(userName, orgId, true, con);
		if (secSignId == null)
			return methods;
		Set<Long> groupIds = new UserGroupDao(context, settings).getGroupIdsOfUser(secSignId.getUserIdId(), con);
		GrpLoginMethodDao dao = new GrpLoginMethodDao(settings);
		for (Long groupId : groupIds)
		{
			GrpLoginMethod pattern = new GrpLoginMethod();
			pattern.setAttribute("userGroupId", groupId);
			methods.addAll(dao.findByExample(pattern, con));
		}
		Log.debug(methods.size() + " login methods of the groups of '" + userName + "' for " + handlerId + ".");
		return methods;
	}

	private final class GrpLoginMethodDao extends AbstractDao<GrpLoginMethod>
	{
		GrpLoginMethodDao(DaoSettings settings)
		{
			super(UserGroupQuery.this.context, settings);
		}

		@Override
		protected GrpLoginMethod create()
		{
			return new GrpLoginMethod();
		}
	}
}
