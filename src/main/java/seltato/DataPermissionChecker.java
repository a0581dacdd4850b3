package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Decides whether users may run a data process: a user may if one of the user's groups is granted
 * the process, or a process above it with its children, and the client address lies in one of the
 * group's IP ranges where the group has any. Also looks up the users the checks are about.
 */
public class DataPermissionChecker extends AbstractDao<UserId> {

	/** The user group whose members are the system administrators. */
	public static final String SYSADMIN_GROUP = "SysAdmin";

	public DataPermissionChecker(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected UserId create() {
		return new UserId();
	}

	public UserId findUserId(Long userIdId, Connection connection) throws SQLException, ServiceException {
		return findById(userIdId, connection);
	}

	/**
	 * Stores the certificate of the update and assigns it to its user (UserCrtBelongsTo, by the
	 * certificate's hash) unless it is assigned already; replaceExisting first drops the user's other
	 * assignments. The validation state is not stored.
	 */
	public void saveUserCertificate(UserCertificateUpdate update, boolean replaceExisting, Boolean validated, Connection connection)
			throws SQLException, ServiceException, FieldValidationException {
		UserId user = findUserId(update.getUserId().longValue(), connection);
		if (user == null)
			throw new ServiceException(404, "UserId '" + update.getUserId() + "' not found.");
		saveUserCertificate(user, update, replaceExisting, connection);
	}

	/** Stores the certificate of the update for the user (a portal server's user is the SecSign ID server's, not in this database). */
	public void saveUserCertificate(UserId user, UserCertificateUpdate update, boolean replaceExisting, Connection connection)
			throws SQLException, ServiceException, FieldValidationException {
		UserCertificate certificate = new UserCertificate();
		certificate.setCertificate(update.getCertificate());
		certificate.setCertificateTypeId(update.getKeyTypeId().longValue());
		Base64Util.encode(certificate);
		UserCrtBelongsToDao assignments = new UserCrtBelongsToDao(requestContext, daoSettings);
		UserCrtBelongsTo assignment = new UserCrtBelongsTo();
		assignment.setOrgId(user.getOrgId());
		assignment.setUserIdId(user.getId());
		if (replaceExisting)
			assignments.delete(assignment, connection);
		assignment.setHashCertificate(Base64Util.hashCertificate(certificate));
		if (assignments.count(assignment, connection) > 0)
			return;
		new CertificateDao(requestContext, daoSettings).insert(certificate, connection);
		assignments.insert(assignment, connection);
	}

	/** The user name (SecSign ID) of the user, or null if the user has none. */
	public String findUsername(Long userIdId, Connection connection) throws SQLException, ServiceException {
		welroren.mobile.bo.SecSignID secSignId = new SecSignIdDao(requestContext, daoSettings).findByUserId(userIdId, connection);
		return secSignId == null ? null : secSignId.getUserName();
	}

	/** Whether the user is a member of the SysAdmin group of the user's organisation. */
	public boolean isSysAdminMember(UserId user, Connection connection) throws SQLException, ServiceException {
		if (user == null)
			return false;
		UserGroupDao groups = new UserGroupDao(requestContext, daoSettings);
		Long groupId = groups.getIdByName(SYSADMIN_GROUP, user.getOrgId(), connection);
		return groupId != null && groups.isMember(user.getId(), groupId, connection);
	}

	/**
	 * The permission of the user, through the groups the user is a member of, for the process of
	 * the name from the client address; includeMembers loads the groups' members too.
	 */
	public ProcessEntry check(UserId user, String dataProcessName, boolean includeMembers, InetAddress client, Connection connection)
			throws SQLException, ServiceException {
		Map<String, Entity> cache = new java.util.HashMap<>();
		DataProcess process = new DataProcessLoader(requestContext, daoSettings).load(dataProcessName, cache, connection);
		List<UserGroup> groups = new UserGroupDao(requestContext, daoSettings).listGroups(user.getId(), true, includeMembers, connection);
		return checkPermission(groups, process, client, cache, connection);
	}

	/**
	 * The permission of a user with the given groups for the process, from the client address. The
	 * cache keeps the grants and processes read, by table and ID, for later checks.
	 */
	public ProcessEntry checkPermission(Collection<UserGroup> groups, DataProcess process, InetAddress client,
			Map<String, Entity> cache, Connection connection) throws SQLException, ServiceException {
		if (process == null)
			return new ProcessEntry(null, false, true);
		List<Long> lineage = new ArrayList<>();
		DataLoader loader = new DataLoader(connection, cache);
		for (DataProcess p = process; p != null && !lineage.contains(p.getId()); p = loader.process(p.getParentId()))
			lineage.add(p.getId());
		for (UserGroup group : groups) {
			if (!isAddressAllowed(group, client, connection))
				continue;
			ProcessAccess pattern = new ProcessAccess();
			pattern.setUserGroupId(group.getId());
			for (ProcessAccess grant : new ProcessAccessDao().findByExample(pattern, connection)) {
				int index = lineage.indexOf(grant.getDataProcessId());
				if (index == 0 || index > 0 && Boolean.TRUE.equals(grant.getIncludeChildren()))
					return new ProcessEntry(process, true, true);
			}
		}
		return new ProcessEntry(process, false, true);
	}

	private boolean isAddressAllowed(UserGroup group, InetAddress client, Connection connection) throws SQLException, ServiceException {
		UserGroupIpRange pattern = new UserGroupIpRange();
		pattern.setAttribute("userGroupId", group.getId());
		List<UserGroupIpRange> ranges = new UserGroupIpRangeDao(requestContext, daoSettings).findRanges(pattern, connection);
		if (ranges.isEmpty())
			return true;
		for (UserGroupIpRange range : ranges) {
			IpRangeMatcher matcher = IpRangeMatcher.parse(range.getIpRange());
			if (matcher == null)
				Log.warn("Ignoring the bad IP range '" + range.getIpRange() + "' of the user group " + group.getId() + ".");
			else if (client != null && matcher.matches(client))
				return true;
		}
		return false;
	}

	private final class ProcessAccessDao extends AbstractDao<ProcessAccess> {
		ProcessAccessDao() {
			super(DataPermissionChecker.this.requestContext, DataPermissionChecker.this.daoSettings);
		}

		@Override
		protected ProcessAccess create() {
			return new ProcessAccess();
		}
	}

	/** Reads the processes above a process, through the cache. */
	private final class DataLoader {
		private final Connection connection;
		private final Map<String, Entity> cache;

		DataLoader(Connection connection, Map<String, Entity> cache) {
			this.connection = connection;
			this.cache = cache;
		}

		DataProcess process(Long id) throws SQLException, ServiceException {
			if (id == null)
				return null;
			String key = "DataProcess:" + id;
			Entity cached = cache == null ? null : cache.get(key);
			if (cached == null) {
				cached = new DataProcessLoader(requestContext, daoSettings).findById(id, connection);
				if (cached != null && cache != null)
					cache.put(key, cached);
			}
			return (DataProcess) cached;
		}
	}
}
