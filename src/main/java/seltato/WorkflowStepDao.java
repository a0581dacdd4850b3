package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.forms.bo.FormWorkflowStep;
import welroren.workflow.bo.WflDocSigAnnot;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * DAO for WorkflowStep. Deletes remove rows that reference a step before the step itself, then the
 * step's action.
 */
public class WorkflowStepDao extends AbstractDao<WorkflowStep> {

	public WorkflowStepDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflowStep create() {
		return new WorkflowStep();
	}

	/** Deletes all workflow steps with given workflow id.
	 * When steps were found, first deletes all references to these steps
	 * ({@code WorkflDocAccess}, {@code WorkflStepSigner}, {@code WflDocSigAnnot}, {@code FormWorkflowStep}),
	 * then the steps and finally their workflow actions.
	 *
	 * @param workflowId If null, throw ServiceException
	 * @throws ServiceException if workflowId is null or deleting fails
	 * @throws SQLException on database errors
	 */
	public void deleteByWorkflowId(final Long workflowId, final Connection connection) throws ServiceException, SQLException {
		if (workflowId == null) {
			throw new ServiceException("Cannot delete entries from WorkflowStep. Workflow ID is null.");
		}
		WorkflowStep whereStatement = new WorkflowStep();
		whereStatement.setWorkflowId(workflowId);
		List<WorkflowStep> steps = findByExample(whereStatement, connection);
		// With no steps, nothing is deleted, not even actions.
		if (steps.isEmpty()) {
			Log.debug("Did not find any workflow step for workflow with ID '" + workflowId + "'.");
			return;
		}
		// Action ids are collected before the step rows disappear, because they are read from
		// those rows. Null action ids are skipped.
		List<Long> actionIds = steps.stream().map(WorkflowStep::getActionId).filter(Objects::nonNull).collect(Collectors.toList());

		List<Long> stepIds = collectIds(steps);
		// References go first because they may point to the steps through foreign keys.
		deleteStepReferences(stepIds, connection);

		WorkflowStep step = new WorkflowStep();
		step.setWorkflowId(workflowId);
		long removedSteps = deleteByExample(step, connection);
		Log.debug("Deleted " + removedSteps + " entries from WorkflowStep in workflow with ID " + workflowId);

		// Actions are deleted last, after the steps that reference them.
		WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, daoSettings);
		for (Long actionId : actionIds) {
			actionDao.deleteWithOptions(actionId, connection);
		}
	}

	/** Deletes a single workflow step together with its references and its workflow action.
	 *
	 * @param stepId If null, throw ServiceException
	 * @throws ServiceException if stepId is null or not exactly one step would be deleted
	 * @throws SQLException on database errors
	 */
	public void deleteStep(final Long stepId, final Connection connection) throws ServiceException, SQLException {
		if (stepId == null) {
			throw new ServiceException("Cannot delete workflow step. Workflow step id is null.");
		}
		WorkflowStep workflowStep = findById(stepId, connection);
		// The action id is read before the step row is deleted.
		Long actionId = workflowStep.getActionId();

		// A single-element list lets this method reuse deleteStepReferences.
		List<Long> stepIds = CollectionHelpers.toMutableList(new Long[]{stepId});
		deleteStepReferences(stepIds, connection);

		WorkflowStep step = new WorkflowStep();
		step.setId(stepId);
		long count = deleteByExample(step, connection);
		// This check runs after the references are already deleted. The exception does not restore
		// them unless the caller rolls back.
		if (count != 1) {
			throw new ServiceException("Cannot delete workflow step with id " + stepId + " because that would delete " + count + " objects instead of 1.");
		}
		WorkflowActionDao actionDao = new WorkflowActionDao(requestContext, daoSettings);
		actionDao.deleteWithOptions(actionId, connection);
	}

	/**
	 * DB may have foreign key constraints to workflow step. To remove them delete them first.
	 *
	 * @param stepIds step identifiers
	 * @throws ServiceException if deleting fails
	 * @throws SQLException on database errors
	 */
	private final void deleteStepReferences(List<Long> stepIds, Connection connection)
			throws ServiceException, SQLException {
		WflDocAccessDao wflDocAccessDao = new WflDocAccessDao(requestContext, daoSettings);
		WorkflowStepSignerDao wflStepSignerDao = new WorkflowStepSignerDao(requestContext, daoSettings);
		WflDocSigAnnotDao wflDocSigAnnotDao = new WflDocSigAnnotDao(requestContext, daoSettings);
		FormWorkflowStepDao formWorkflowStepDao = new FormWorkflowStepDao(requestContext, daoSettings);

		// Issues four deletes per step id, so n steps cost 4n statements.
		for (Long stepId : stepIds) {
			WorkflDocAccess whereAccess = new WorkflDocAccess();
			whereAccess.setStepId(stepId);
			long deleteCountAccess = wflDocAccessDao.deleteByExample(whereAccess, connection);
			Log.debug("Deleted " + deleteCountAccess + " entries form WorkflDocAccess for workflow step "
					+ stepId);

			WorkflStepSigner whereSigner = new WorkflStepSigner();
			whereSigner.setStepId(stepId);
			long deleteCountSigner = wflStepSignerDao.deleteByExample(whereSigner, connection);
			Log.debug("Deleted " + deleteCountSigner + " entries form WorkflStepSigner for workflow step "
					+ stepId);

			WflDocSigAnnot whereAnnotation = new WflDocSigAnnot();
			whereAnnotation.setStepId(stepId);
			long deleteCountAnnotation = wflDocSigAnnotDao.deleteByExample(whereAnnotation, connection);
			Log.debug("Deleted " + deleteCountAnnotation + " entries form WorkflDocSigAnnot for workflow step "
					+ stepId);
			
			FormWorkflowStep whereFormWfStep = new FormWorkflowStep();
			whereFormWfStep.setStepId(stepId);
			long deleteCountFormWfStep = formWorkflowStepDao.deleteByExample(whereFormWfStep, connection);
			Log.debug("Deleted " + deleteCountFormWfStep + " entries form FormWorkflowStep for workflow step "
					+ stepId);
		}
	}

	/**
	 * Find all steps with given workflow id
	 *
	 * @param id workflow id
	 * @return all steps found for this workflow, ordered by workflow index
	 * @throws ServiceException if id is null
	 * @throws SQLException on database errors
	 */
	@NotNull
	public List<WorkflowStep> findByWorkflowId(final Long id, final Connection connection) throws ServiceException, SQLException {
		if (id == null) {
			throw new ServiceException("Cannot get entries from WorkflowStep. Workflow ID is null.");
		}
		WorkflowStep example = new WorkflowStep();
		// Orders by the workflowIndex property, ascending, as the javadoc promises.
		example.setOrderBy("workflowIndex ASC");
		example.setWorkflowId(id);
		return findByExample(example, connection);
	}
}
