/*
 * Creates, copies, deletes and resolves workflow actions, where each action row is paired with
 * option rows written through a WflActionOptionDao built from the same request context and
 * settings. Every insert path first saves an empty WorkflowAction, reads the id back from that
 * object, and then writes one option per pair of action type and signing approval against that id.
 * All methods take the caller's Connection, so the action and its options are written on one
 * connection, and any transaction that spans them belongs to the caller.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflowAction;

public class WorkflowActionDao extends AbstractDao<WorkflowAction> {
	
	/**
	 * Standard constructor
	 */
	public WorkflowActionDao (RequestContext requestContext, DaoSettings pSettingsDto) {
		super(requestContext, pSettingsDto);
	}

	/* (non-Javadoc)
	 * @see seltato.AbstractDao#create()
	 */
	@Override
	protected WorkflowAction create() {
		return new WorkflowAction();
	}
	
	/**
	 * Deletes a workflow action together with its options.
	 * 
	 * @param workflActionId
	 * @param dbConn
	 * @throws ServiceException 
	 * @throws SQLException 
	 */
	public void deleteWithOptions(Long workflActionId, Connection dbConn) throws ServiceException, SQLException {
		// A null id fails at once with NullPointerException, before any row is touched.
		Objects.requireNonNull(workflActionId, "Can't delete "+WorkflowAction.class.getSimpleName()+" Including " + WflActionOption.class.getSimpleName() +" because workflActionId is null");

		// delete options
		long nOptionsDeleted = new WflActionOptionDao(this.requestContext, this.settings).deleteOptionsByWorkflowActionId(workflActionId, dbConn);
		// An action without options counts as an error: when zero options are deleted, a
		// ServiceException is thrown and the action row is left in place.
		if(nOptionsDeleted < 1) {
			throw new ServiceException("There are no "+WflActionOption.class.getSimpleName()+"s to delete for "+WorkflowAction.class.getSimpleName() +"Id "+workflActionId);
		}
		// delete action
		WorkflowAction dto = new WorkflowAction();
		dto.setId(workflActionId);
		long nActionsDeleted = this.deleteByExample(dto, dbConn);
		// Anything other than exactly one deleted action, including zero when the id does not
		// exist, raises a ServiceException, and by then the option deletes have already been
		// issued on dbConn.
		if (nActionsDeleted != 1) {
			throw new ServiceException("There should be exactly one object for "+WorkflowAction.class.getSimpleName()+"Id "+workflActionId+" but there are "+nActionsDeleted);
		}
		Log.info("Deleted "+WorkflowAction.class.getSimpleName() +" with id "+workflActionId+" and "+ nOptionsDeleted +" assigned "+ WflActionOption.class.getSimpleName()+ " objects.");
	}
	
	/**
	 * This method inserts a new workflow action with one option
	 * @param workflActionTypeId
	 * @param workflSigApprovalId
	 * @param dbConn
	 * @return
	 */
	public Long insert(Long workflActionTypeId, Long workflSigApprovalId, Connection dbConn) throws FieldValidationException, DatabaseException, ServiceException, SQLException {
		// Both ids are checked before the action row is saved, so a null argument never leaves
		// behind an action that has no option.
		Objects.requireNonNull(workflActionTypeId, "Can't insert "+WorkflowAction.class.getSimpleName()+" because actionTypeId is null");
		Objects.requireNonNull(workflSigApprovalId, "Can't insert "+WorkflowAction.class.getSimpleName()+" because sigApprovalId is null");
		
		// A fresh, empty WorkflowAction is saved, and its id is read back from the same object, so
		// the option below is linked to the row just written.
		WorkflowAction wflAction = new WorkflowAction();
		this.save(wflAction, dbConn);
		Long workflActionId = wflAction.getId();
		// Exactly one option is written, pairing the action type id with the signing approval id.
		new WflActionOptionDao(this.requestContext, this.settings).insertOption(workflActionId , workflActionTypeId, workflSigApprovalId, dbConn);
		Log.info("Inserted new "+WorkflowAction.class.getSimpleName()+" with ID "+workflActionId+" with ActionTypeId "+workflActionTypeId+" and SigApprovalId "+workflSigApprovalId);
		return workflActionId;
	}

	/**
	 * Insert a workflow action with many options. This method does not rely on a specific order of workflow actions.
	 * @param workflowActionTypeAndSigApprovalIds
	 * @param dbConn
	 * @return
	 */
	public Long insertWithOptions(List<CipherParams<Long,Long>> workflowActionTypeAndSigApprovalIds, Connection dbConn) throws FieldValidationException, DatabaseException, ServiceException, SQLException {
		Objects.requireNonNull(workflowActionTypeAndSigApprovalIds, "workflowActionTypeAndSigApprovalIds is null");
		// An empty list is rejected because it would create an action with no options, and
		// deleteWithOptions refuses to delete such an action.
		if (workflowActionTypeAndSigApprovalIds.isEmpty()) {
			throw new ServiceException("Can't insert "+WorkflowAction.class.getSimpleName()+" because the list of "+WflActionOption.class.getSimpleName()+"s is empty");
		}
		WorkflowAction wflAction = new WorkflowAction();
		this.save(wflAction, dbConn);
		Long workflActionId = wflAction.getId();

		WflActionOptionDao wflActionOptionDao = new WflActionOptionDao(this.requestContext, this.settings);
		// Each pair yields one option row, with getFirst as the action type id and getSecond as
		// the signing approval id; because each pair keeps a type bound to its approval, the order
		// of the list does not change which options are created.
		for (CipherParams<Long,Long> param: workflowActionTypeAndSigApprovalIds) {
			wflActionOptionDao.insertOption(workflActionId, param.getFirst(), param.getSecond(), dbConn);
		}

		// Both joined strings follow the order of the pairs: pairs (3, 7) and (5, 9) log
		// ActionTypeIds 3, 5 and SigApprovalIds 7, 9.
		String aTypeIdsString = workflowActionTypeAndSigApprovalIds.stream().map(CipherParams::getFirst).map(Object::toString).collect(Collectors.joining(", "));
		String sigAppIdsString = workflowActionTypeAndSigApprovalIds.stream().map(CipherParams::getSecond).map(Object::toString).collect(Collectors.joining(", "));
		Log.info("Inserted new "+ WorkflowAction.class.getSimpleName()+" with ID "+workflActionId+" with ActionTypeIds "+ aTypeIdsString +" and SigApprovalIds "+ sigAppIdsString);
		return workflActionId;
	}

	/**
	 * Inserts workflow action with many options. The caller must ensure that the order of the lists is identical.
	 * @param workflowActionTypes
	 * @param sigApprovalIds
	 * @param dbConn
	 * @return
	 */
	public Long insertWithOptionLists(List<Long> workflowActionTypes, List<Long> sigApprovalIds, Connection dbConn) throws FieldValidationException, DatabaseException, ServiceException, SQLException {
		Objects.requireNonNull(workflowActionTypes, "workflowActionTypes is null");
		Objects.requireNonNull(sigApprovalIds, "sigApprovalIds is null");
		// Testing only the first list for emptiness is enough, because the size check below then
		// rejects an empty second list.
		if (workflowActionTypes.isEmpty()) {
			throw new ServiceException("Can't insert "+WorkflowAction.class.getSimpleName()+" because the list of "+WflActionOption.class.getSimpleName()+"s is empty");
		}
		if (workflowActionTypes.size() != sigApprovalIds.size()) {
			throw new ServiceException(
				"Can't insert "  + WorkflowAction.class.getSimpleName()
				+ " because the list of workflowActionTypes is of size " + workflowActionTypes.size()
				+ " and the list of sigApprovalIds is " + sigApprovalIds.size());
		}
		WorkflowAction wflAction = new WorkflowAction();
		this.save(wflAction, dbConn);
		Long workflActionId = wflAction.getId();

		WflActionOptionDao wflActionOptionDao = new WflActionOptionDao(this.requestContext, this.settings);
		// Entries are paired by index: action types [3, 5] with approvals [7, 9] write the options
		// (3, 7) and (5, 9).
		for (int i = 0; i<workflowActionTypes.size(); i++) {	// caller must ensure that the lists of action types and signer methods have the same order !!!
			wflActionOptionDao.insertOption(workflActionId, workflowActionTypes.get(i), sigApprovalIds.get(i), dbConn);
		}

		String aTypeIdsString = workflowActionTypes.stream().map(Object::toString).collect(Collectors.joining(", "));
		String sigAppIdsString = sigApprovalIds.stream().map(Object::toString).collect(Collectors.joining(", "));
		Log.info("Inserted new "+ WorkflowAction.class.getSimpleName()+" with ID "+workflActionId+" with ActionTypeIds "+ aTypeIdsString +" and SigApprovalIds "+ sigAppIdsString);
		return workflActionId;
	}
	/**
	 * Copies an existing action and proposes a new sigApprovalId that overwrites the existing ones.
	 * @param originalWfActionId
	 * @param proposedSigApprovalId
	 * @param dbConn
	 * @return
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public Long copy(Long originalWfActionId, Long proposedSigApprovalId, Connection dbConn) 
			throws SQLException, ServiceException, FieldValidationException, DatabaseException {
		// Only the source id is required; a null proposedSigApprovalId means the options are
		// copied unchanged.
		Objects.requireNonNull(originalWfActionId, "originalWorkflowActionId is null");
		WflActionOptionDao daoOptions = new WflActionOptionDao(this.requestContext, this.settings);
		// The source options are loaded first, and if none come back, the new action is saved with
		// no options at all.
		List<WflActionOption> oldOptions = daoOptions.getOptionsByWorkflowActionId(originalWfActionId, dbConn);
		if (proposedSigApprovalId != null) {
			// The replacement applies only when the source has exactly one option; with zero or
			// several options nothing is replaced, the size is logged at info level and copying
			// continues.
			if (oldOptions.size() != 1){
				Log.info("Can't overwrite SigApprovalId with ID "+proposedSigApprovalId+" for "+WorkflowAction.class.getSimpleName() + " because the list of "+WflActionOption.class.getSimpleName()+"s is not of size 1 but of size "+oldOptions.size());
			}
			else {
				Long oldSigApprovalId = oldOptions.get(0).getSigApprovalId();
				Log.info("Replacing SigApprovalId " +SigMethodUtil.nameOf(oldSigApprovalId.intValue())+"("+oldSigApprovalId+") by "+SigMethodUtil.nameOf(proposedSigApprovalId.intValue())+"("+proposedSigApprovalId+") in new "+WorkflowAction.class.getSimpleName()+" Copy.");
				// Only the loaded object changes and no update is issued, so the source action's
				// option row keeps its old approval id and only the copy gets the new one.
				oldOptions.get(0).setSigApprovalId(proposedSigApprovalId);
			}
		}	
		// The new action is saved after the options are read and adjusted, so the loop below
		// inserts the possibly replaced values under the new id.
		WorkflowAction wflAction = new WorkflowAction();
		this.save(wflAction, dbConn);
		Long newWfActionId = wflAction.getId();
		for (WflActionOption oldOption : oldOptions) {
			daoOptions.insertOption(newWfActionId, oldOption.getActionTypeId(), oldOption.getSigApprovalId(), dbConn);
		}
		Log.info("Copied " + WorkflowAction.class.getSimpleName() + " with ID " + originalWfActionId + " to new " + WorkflowAction.class.getSimpleName() + " with ID " + newWfActionId + " with " + oldOptions.size() + " "+WflActionOption.class.getSimpleName()+"s.");
		return newWfActionId;
	}

	/**
	 * The action of a portfolio step copied from a template step: the requested one where the
	 * request names one (it must exist), else the template step's.
	 */
	public Long resolveActionOption(Long templateActionId, Long requestedActionId, Connection dbConn) throws SQLException, ServiceException {
		// With no requested id, the template's id is returned without a lookup; only a requested
		// id is checked for existence.
		if (requestedActionId == null) {
			return templateActionId;
		}
		// A requested id that findById cannot find raises a ServiceException instead of falling
		// back to the template's action.
		if (findById(requestedActionId, dbConn) == null) {
			throw new ServiceException("There is no " + WorkflowAction.class.getSimpleName() + " with ID " + requestedActionId);
		}
		return requestedActionId;
	}
}
