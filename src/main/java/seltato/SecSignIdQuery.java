package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welroren.user.bo.AllSecSignIDUse;

/**
 * Searches the SecSign IDs in use (AllSecSignIDUse): by a part of their name or e-mail address, and
 * by e-mail address. Status 1 is an active SecSign ID.
 */
public class SecSignIdQuery extends AbstractDao<AllSecSignIDUse> {

	public SecSignIdQuery(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected AllSecSignIDUse create() {
		return new AllSecSignIDUse();
	}

	private AllSecSignIDUse pattern(String attribute, Object value, int operator, boolean onlyActive, Long orgId) throws ServiceException {
		AllSecSignIDUse pattern = new AllSecSignIDUse();
		pattern.setOrgId(orgId);
		if (onlyActive)
			pattern.setUserStatusTypeId(1L);
		try {
			pattern.addCondition(attribute, operator, value);
		} catch (DatabaseException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		return pattern;
	}

	/**
	 * The SecSign IDs of the org whose name (and, with searchEmail, whose e-mail address) contains
	 * the text, sorted by the given attribute (by name where it is none), at most maxCount of them.
	 */
	public List<AllSecSignIDUse> searchUsers(String text, boolean searchEmail, boolean includeInactive, String sortByColumn, boolean ascending,
			Long maxCount, Long orgId, Connection connection) throws SQLException, ServiceException {
		String like = "%" + (text == null ? "" : text) + "%";
		AllSecSignIDUse pattern = pattern("userName", like, Entity.LIKE, !includeInactive, orgId);
		if (searchEmail)
			pattern.addUnionPattern(pattern("emailAddress", like, Entity.LIKE, !includeInactive, orgId));
		String column = sortByColumn != null && Arrays.asList(pattern.defAttributes()).contains(sortByColumn) ? sortByColumn : "userName";
		pattern.setOrderBy(column + (ascending ? " ASC" : " DESC"));
		List<AllSecSignIDUse> found = findByExample(pattern, connection);
		return maxCount != null && found.size() > maxCount ? new ArrayList<>(found.subList(0, maxCount.intValue())) : found;
	}

	/** The names of the SecSign IDs of the org with that e-mail address (any case). */
	public List<String> findSecSignIds(String emailAddress, boolean onlyActive, Long orgId, Connection connection) throws SQLException, ServiceException {
		List<String> names = new ArrayList<>();
		for (AllSecSignIDUse use : findByExample(pattern("emailAddress", emailAddress, Entity.LIKE, onlyActive, orgId), connection))
			if (use.getEmailAddress() != null && use.getEmailAddress().equalsIgnoreCase(emailAddress) && !names.contains(use.getUserName()))
				names.add(use.getUserName());
		return names;
	}
}
