package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import welroren.user.bo.UserGroupAttribute;

/**
 * The named attributes of user groups (e.g. UrlAfterLogin, DefaultUserGroupDescription), and those
 * that apply to a user through the groups he is a member of.
 */
public class UserGroupAttributeService extends AbstractDao<UserGroupAttribute> {

	public UserGroupAttributeService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UserGroupAttribute create() {
		return new UserGroupAttribute();
	}

	public List<UserGroupAttribute> findMatching(UserGroupAttribute pattern, Connection connection) throws SQLException {
		return findByExample(pattern, connection);
	}

	public long deleteMatching(UserGroupAttribute pattern, Connection connection) throws ServiceException, SQLException {
		return delete(pattern, connection);
	}

	/** The group's attribute of that name, null where it has none. */
	public UserGroupAttribute findAttribute(Long userGroupId, String attributeName, Connection connection) throws SQLException, ServiceException {
		UserGroupAttribute pattern = new UserGroupAttribute();
		pattern.setUserGroupID(userGroupId);
		pattern.setAttributeName(attributeName);
		return findFirst(pattern, connection);
	}

	/** The attributes of that name of all groups the user is a member of. */
	public List<UserGroupAttribute> findAttributes(Long userIdId, String attributeName, Connection connection) throws SQLException, ServiceException {
		Set<Long> groupIds = new UserGroupDao(requestContext, daoSettings).getGroupIdsOfUser(userIdId, connection);
		if (groupIds.isEmpty())
			return new ArrayList<>();
		UserGroupAttribute pattern = new UserGroupAttribute();
		pattern.setAttributeName(attributeName);
		try {
			pattern.addCondition("userGroupID", Entity.IN, new ArrayList<>(groupIds));
		} catch (DatabaseException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		return findByExample(pattern, connection);
	}
}
