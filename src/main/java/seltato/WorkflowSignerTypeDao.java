/*
 * Data access for workflow signer types; its save always calls store with forced update of all
 * fields turned off.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflSignerType;

public class WorkflowSignerTypeDao extends AbstractDao<WorkflSignerType> {
	public static Integer[] signerTypeIds = new Integer[] {
			1, 2
	};

	public WorkflowSignerTypeDao(RequestContext requestContext, DaoSettings pSettingsDto) {
		super(requestContext, pSettingsDto);
	}

	@Override
	protected WorkflSignerType create() {
		return new WorkflSignerType();
	}

	@Override
	public void save(Entity entity, Connection dbConn) throws ServiceException, FieldValidationException, SQLException {
		// Passing false lets store update without forcing every field to be written.
		boolean forceUpateAllFields = false;
		store(entity, dbConn, forceUpateAllFields);
	}
}
