/*
 * Gives generic AbstractDao row access for portfolio meta data rows. The create method supplies
 * the empty object that the base class fills.
 */
package seltato;

import welroren.workflow.bo.WorkflPfMetaData;

/**
 * Meta data values of workflow portfolios.
 */
public class WorkflPfMetaDataDao extends AbstractDao<WorkflPfMetaData> {

	public WorkflPfMetaDataDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflPfMetaData create() {
		return new WorkflPfMetaData();
	}
}
