package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.user.bo.UserGroup;

/**
 * The permission items (named bundles of data processes, built with their methods as varargs) in a
 * new org: each item bound to no org or to this one becomes a user group of the org, named by the
 * item's key, that is granted the data processes the item grants. Grants a group holds already stay.
 */
public abstract class AbstractVarargPermissionItem {

	private static List<AbstractPermissionItem> items() {
		return List.of(new UserAdminItem(), new UserGroupAdminItem(), new ViewAdminItem(), new UserSignatureImageEditorItem(),
				new SoftKeyAdminPermission(), new SmartcardAdminPermission(), new SealConfigAdminPermission(), new InstallClientPermission());
	}

	public static void initialize(Long orgId, RequestContext context, Connection con) throws ServiceException, SQLException {
		UserGroupDao groups = new UserGroupDao(context, null);
		DataProcessLoader processes = new DataProcessLoader(context, null);
		Map<String, Entity> cache = new HashMap<>();
		ProcessAccessWriter writer = new ProcessAccessWriter(context, null);
		try {
			for (AbstractPermissionItem item : items()) {
				if (!item.getOrgIds(context).isEmpty() && !item.getOrgIds(context).contains(orgId))
					continue;
				ProcessAccessChanges changes = new ProcessAccessChanges();
				UserGroup group = null;
				for (String method : item.getWebMethods()) {
					DataProcess process = item.grants(method, context) ? processes.load(method, cache, con) : null;
					if (process == null)
						continue;
					if (group == null) {
						group = groups.findByName(item.getKey(), orgId, con);
						if (group == null)
							group = groups.createGroup(item.getKey(), orgId, con);
					}
					ProcessAccess access = new ProcessAccess();
					access.setUserGroupId(group.getId());
					access.setDataProcessId(process.getId());
					if (writer.findFirst(access, con) == null)
						changes.getAdded().add(access);
				}
				writer.apply(con, changes);
			}
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot set up the permission items of org '" + orgId + "': " + e.getMessage(), e);
		}
	}
}
