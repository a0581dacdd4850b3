/*
 * Checks the permission checker against rows written straight into the test database: DataProcess
 * rows form a parent/child tree, each UserGroup gets one ProcessAccess grant, and one group is
 * limited to an IP range. The save helper inserts any entity through a throwaway DAO, and process
 * and group build on it, so every row exists before the checker reads it over the same connection.
 * The test also covers SysAdmin membership through a UserRole row, and at the end asks the shared
 * context which process names it knows.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

class PermissionEngineTest {

	@RegisterExtension
	static final TestDatabase db = new TestDatabase();
	private static final RequestContext context = db.context();

	private static <T extends Entity> T save(T entity, Connection con) throws Exception {
		// An anonymous subclass is enough because only insert is called; the entity is returned so
		// callers can read the id the insert gave it, as group does with g.getId().
		new AbstractDao<T>(context, null) {
			@Override
			protected T create() {
				return null;
			}
		}.insert(entity, con);
		return entity;
	}

	private static DataProcess process(String name, Long parentId, Connection con) throws Exception {
		DataProcess p = new DataProcess();
		p.setProcessName(name);
		p.setParentId(parentId);
		return save(p, con);
	}

	/**
	 * Saves the group in org 1, then one grant linking it to the process; includeChildren decides
	 * whether the grant also covers processes whose parentId is that process.
	 */
	private static UserGroup group(String name, Long processId, boolean includeChildren, Connection con) throws Exception {
		UserGroup g = new UserGroup();
		g.setAttribute("name", name);
		g.setAttribute("orgId", 1L);
		save(g, con);
		ProcessAccess grant = new ProcessAccess();
		grant.setUserGroupId(g.getId());
		grant.setDataProcessId(processId);
		grant.setIncludeChildren(includeChildren);
		save(grant, con);
		return g;
	}

	@Test
	void groupsGetTheirProcessesTheChildrenOfGrantsWithChildrenAndOnlyFromTheirNetworks() throws Exception {
		try (Connection con = db.connect()) {
			DataProcess area = process("example.rest.v1.UserGroup", null, con);
			DataProcess list = process("example.rest.v1.UserGroup.getGroupList", area.getId(), con);
			DataProcess users = process("example.rest.v1.User.getUserList", null, con);
			// admins hold area with children, so they reach getGroupList below it but not the
			// unrelated getUserList; viewers hold area alone and reach only area itself.
			UserGroup withChildren = group("admins", area.getId(), true, con);
			UserGroup areaOnly = group("viewers", area.getId(), false, con);
			UserGroup office = group("office", users.getId(), false, con);
			UserGroupIpRange range = new UserGroupIpRange();
			range.setUserGroupId(office.getId());
			range.setAttribute("ipRange", "10.0.0.0/8");
			save(range, con);

			DataPermissionChecker checker = new DataPermissionChecker(context, null);
			InetAddress inside = InetAddress.getByName("10.1.2.3");
			InetAddress outside = InetAddress.getByName("192.168.1.1");
			assertTrue(checker.checkPermission(List.of(withChildren), list, inside, new HashMap<>(), con).isAllowed());
			assertFalse(checker.checkPermission(List.of(withChildren), users, inside, new HashMap<>(), con).isAllowed());
			assertTrue(checker.checkPermission(List.of(areaOnly), area, inside, new HashMap<>(), con).isAllowed());
			assertFalse(checker.checkPermission(List.of(areaOnly), list, inside, new HashMap<>(), con).isAllowed());
			assertTrue(checker.checkPermission(List.of(office), users, inside, new HashMap<>(), con).isAllowed());
			assertFalse(checker.checkPermission(List.of(office), users, outside, new HashMap<>(), con).isAllowed());
			assertFalse(checker.checkPermission(Collections.emptyList(), list, inside, new HashMap<>(), con).isAllowed());

			UserId admin = save(new UserId(), con);
			UserGroup sysAdmins = group(DataPermissionChecker.SYSADMIN_GROUP, users.getId(), false, con);
			// The user is put in org 1, the org every group here is saved with.
			admin.setOrgId(1L);
			assertFalse(checker.isSysAdminMember(admin, con));
			// Membership is the UserRole row linking group and user; before it exists the check is
			// false, after it true.
			try (java.sql.PreparedStatement st = con.prepareStatement("INSERT INTO UserRole (userGroupId, userIdId) VALUES (?, ?)")) {
				st.setLong(1, sysAdmins.getId());
				st.setLong(2, admin.getId());
				st.executeUpdate();
			}
			assertTrue(checker.isSysAdminMember(admin, con));
		}
		// After the connection closes, a process name saved above is defined in the context's
		// permissions and an unsaved one is not.
		assertTrue(context.permissions().isDefined("example.rest.v1.UserGroup.getGroupList", false, false));
		assertFalse(context.permissions().isDefined("example.rest.v1.Unknown.get", false, false));
	}
}
