package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

/**
 * Grants the SysAdmin group of a new org every data process: each top-level process with the
 * processes below it. Grants it holds already stay as they are.
 */
public final class OrgGroupInitializer {

	private OrgGroupInitializer() {
	}

	public static void initialize(Long orgId, RequestContext context, Connection con) throws ServiceException, SQLException {
		Long groupId = new UserGroupDao(context, null).getIdByName("SysAdmin", orgId, con);
		if (groupId == null)
			throw new ServiceException("The org with ID '" + orgId + "' has no SysAdmin group to grant the data processes to.");
		ProcessAccessWriter writer = new ProcessAccessWriter(context, null);
		ProcessAccessChanges changes = new ProcessAccessChanges();
		for (DataProcess process : new DataProcessLoader(context, null).getDefaultProcess(con).getChildren()) {
			ProcessAccess access = new ProcessAccess();
			access.setUserGroupId(groupId);
			access.setDataProcessId(process.getId());
			if (writer.findFirst(access, con) == null) {
				access.setIncludeChildren(Boolean.TRUE);
				changes.getAdded().add(access);
			}
		}
		try {
			writer.apply(con, changes);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot grant the data processes to the SysAdmin group of org '" + orgId + "': " + e.getMessage(), e);
		}
	}
}
