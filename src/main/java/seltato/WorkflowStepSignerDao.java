/*
 * Data access for workflow step signers: saving goes through store without forcing all fields to
 * update, and lookups return the signers assigned to one workflow step.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

public class WorkflowStepSignerDao extends AbstractDao<WorkflStepSigner> {

	public WorkflowStepSignerDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflStepSigner create() {
		return new WorkflStepSigner();
	}

	@Override
	public void save(Entity entity, Connection dbConn) throws ServiceException, FieldValidationException, SQLException {
		boolean forceUpateAllFields = false;
		store(entity, dbConn, forceUpateAllFields);
	}

	@NotNull
	public List<WorkflStepSigner> findBySigner(WorkflowStep workflowStep, Connection dbConn) throws ServiceException, SQLException {
		// A null step raises ServiceException; only the step's id is set on the example, so every
		// signer row of that step is returned.
		if (workflowStep == null) {
			throw new ServiceException("Cannot get workflow step signer for workflow step id. Workflow step id is null.");
		}

		WorkflStepSigner dto = new WorkflStepSigner();
		dto.setWorkflowStepId(workflowStep.getId());

		return this.findByExample(dto, dbConn);
	}
}
