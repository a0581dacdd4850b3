/*
 * Reads, counts, inserts and deletes WflActionOption rows for one workflow action id. Each method
 * fills a fresh WflActionOption with that id as a query-by-example template and passes it to the
 * inherited findByExample, deleteByExample or countByExample on the caller's connection;
 * insertOption uses insertEntity instead. Every public method rejects a null workflow action id
 * with a NullPointerException before any query runs. The single-value getters require exactly one
 * option row and throw IllegalAccessError on zero or several rows, while the list getters only
 * require at least one. deleteOptionsExceptActionType builds on getOptionsByWorkflowActionId and
 * issues one delete per option it drops.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;

public class WflActionOptionDao extends AbstractDao<WflActionOption>
{
	public WflActionOptionDao(RequestContext rc, DaoSettings daoSettings)
	{
		super(rc, daoSettings);
	}

	/**
	 * Factory hook from AbstractDao that returns a new, empty WflActionOption on each call.
	 */
	@Override
	protected WflActionOption create()
	{
		return new WflActionOption();
	}

	/**
	 * The template carries only the workflowActionId, so rows are matched on that id alone,
	 * whatever their action type or approval id.
	 */
	@NotNull
	public List<WflActionOption> getOptionsByWorkflowActionId(Long workflowActionId, Connection connection)
			throws SQLException
	{
		Objects.requireNonNull(workflowActionId,
				"Can't get WflActionOptions For WorkflowAction because workflowActionId is null");
		WflActionOption qbeWflActionOption = new WflActionOption();
		qbeWflActionOption.setWorkflowActionId(workflowActionId);
		return findByExample(qbeWflActionOption, connection);
	}

	/**
	 * Returns the count that deleteByExample reports for the template holding only the action id.
	 */
	public long deleteOptionsByWorkflowActionId(Long workflowActionId, Connection connection)
			throws ServiceException, SQLException
	{
		Objects.requireNonNull(workflowActionId,
				"Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");
		WflActionOption qbeWflActionOption = new WflActionOption();
		qbeWflActionOption.setWorkflowActionId(workflowActionId);
		return deleteByExample(qbeWflActionOption, connection);
	}

	/**
	 * @return count of deleted entries
	 */
	public long deleteOptionsExceptActionType(Long workflowActionId, Long actionTypeIdToKeep, Connection connection)
			throws ServiceException, SQLException
	{
		// Both ids are required before anything is read, so a null id aborts with
		// NullPointerException and nothing is deleted.
		Objects.requireNonNull(workflowActionId,
				"Can't delete WflActionOptions Of WorkflowAction because workflowActionId is null");
		Objects.requireNonNull(actionTypeIdToKeep,
				"Can't delete WflActionOptions Of WorkflowAction because actionTypeIdToKeep is null");
		List<WflActionOption> actionOptionList = getOptionsByWorkflowActionId(workflowActionId, connection);
		// Nothing is deleted unless an option with the kept action type exists; otherwise the
		// current options are logged and 0 is returned, leaving the rows untouched.
		if (!actionOptionList.stream().map(WflActionOption::getActionTypeId).anyMatch(i -> i.equals(actionTypeIdToKeep)))
		{
			Log.warn("Can't delete all other WflActionOptions of WorkflowActionId " + workflowActionId
					+ " and only keep the option with ActionTypeId " + actionTypeIdToKeep
					+ " because this option doesn't exist.");
			for (WflActionOption doc : actionOptionList)
			{
				Log.debug("Existing WflActionOption: " + doc);
			}
			return 0;
		}
		Log.debug("Deleting all other WflActionOptions of WorkflowActionId " + workflowActionId
				+ " and only keep the option with ActionTypeId " + actionTypeIdToKeep + ".");
		for (WflActionOption doc : actionOptionList)
		{
			if (doc.getActionTypeId().equals(actionTypeIdToKeep))
			{
				Log.debug("Keeping WflActionOption: " + doc);
				continue;
			}
			// Each delete matches the action id plus that option's action type id, so a row with
			// the kept action type is never removed by this loop.
			WflActionOption qbeWflActionOption = new WflActionOption();
			qbeWflActionOption.setWorkflowActionId(workflowActionId);
			qbeWflActionOption.setActionTypeId(doc.getActionTypeId());
			// Exactly one row must go per option; any other count, such as 2 when two options
			// share a dropped action type, throws ServiceException after the earlier deletes of
			// this loop have already run on the same connection.
			long deleted = deleteByExample(qbeWflActionOption, connection);
			if (deleted == 1)
			{
				Log.debug("Deleted WflActionOption: " + doc);
			}
			else
			{
				throw new ServiceException(
						"Error deleting WflActionOption " + doc + ". The deleted count is " + deleted);
			}
		}
		// The result assumes a single kept row: 4 options, one of them of the kept type, returns
		// 3.
		return actionOptionList.size() - 1;
	}

	/**
	 * Returns the sig approval id of the only option row. Zero or several rows raise
	 * IllegalAccessError, which is an Error rather than an Exception, so a catch of Exception does
	 * not stop it.
	 */
	public Long getSigApprovalTypeId(Long workflowActionId, Connection connection) throws SQLException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");
		WflActionOption qbeWflActionOption = new WflActionOption();
		qbeWflActionOption.setWorkflowActionId(workflowActionId);
		List<WflActionOption> actionOptionList = findByExample(qbeWflActionOption, connection);
		if (actionOptionList.isEmpty())
		{
			throw new IllegalAccessError(
					"There are no WflActionOption objects for WorkflowActionId " + workflowActionId
							+ ". This should not happen -> DB is inconsistent.");
		}
		if (actionOptionList.size() != 1)
		{
			throw new IllegalAccessError(
					"There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId
							+ ". This should not happen. In this case getWorkflSigApprovalTypes should be called.");
		}
		Long sigApprovalTypeId = actionOptionList.get(0).getSigApprovalId();
		// SigMethodUtil.getName takes an int, so the Long is narrowed only for the log text; the
		// Long itself is returned.
		Log.debug("Received SigApprovalId " + SigMethodUtil.getName(sigApprovalTypeId.intValue()) + " (" + sigApprovalTypeId
				+ ") for WorkflowActionId " + workflowActionId);
		return sigApprovalTypeId;
	}

	/**
	 * Returns one sig approval id per option row, in the order findByExample gives them, with
	 * duplicates kept; only an empty result throws.
	 */
	public List<Long> getSigApprovalTypeIds(Long workflowActionId, Connection connection) throws SQLException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");
		WflActionOption qbeWflActionOption = new WflActionOption();
		qbeWflActionOption.setWorkflowActionId(workflowActionId);
		List<WflActionOption> actionOptionList = findByExample(qbeWflActionOption, connection);
		if (actionOptionList.isEmpty())
		{
			throw new IllegalAccessError(
					"There are no WflActionOption objects for WorkflowActionId " + workflowActionId
							+ ". This should not happen -> DB is inconsistent.");
		}
		List<Long> sigApprovalTypeIds = actionOptionList.stream().map(WflActionOption::getSigApprovalId)
				.collect(Collectors.toList());
		// Logs the names and the raw ids as two comma-joined lists in the same order, e.g. ids 3
		// and 5 give the two names followed by "(3,5)".
		Log.debug("Received SigApprovalIds "
				+ sigApprovalTypeIds.stream().map(i -> SigMethodUtil.getName(i.intValue())).collect(Collectors.joining(
				","))
				+ " (" + sigApprovalTypeIds.stream().map(Object::toString).collect(Collectors.joining(","))
				+ ") for WorkflowActionId " + workflowActionId);
		return sigApprovalTypeIds;
	}

	/**
	 * Same single-row contract as getSigApprovalTypeId, but returns the action type id and names
	 * it through ActionTypeRules in the log.
	 */
	public Long getActionTypeId(Long workflowActionId, Connection connection) throws SQLException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");
		WflActionOption qbeWflActionOption = new WflActionOption();
		qbeWflActionOption.setWorkflowActionId(workflowActionId);
		List<WflActionOption> actionOptionList = findByExample(qbeWflActionOption, connection);
		if (actionOptionList.isEmpty())
		{
			throw new IllegalAccessError(
					"There are no WflActionOption objects for WorkflowActionId " + workflowActionId
							+ ". This should not happen -> DB is inconsistent.");
		}
		if (actionOptionList.size() != 1)
		{
			throw new IllegalAccessError(
					"There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId
							+ ". This should not happen. In this case getWorkflActionTypeIds should be called.");
		}
		Long actionTypeId = actionOptionList.get(0).getActionTypeId();
		Log.debug("Received ActionTypeId " + ActionTypeRules.getName(actionTypeId.intValue()) + " (" + actionTypeId
				+ ") for WorkflowActionId " + workflowActionId);
		return actionTypeId;
	}

	/**
	 * List counterpart of getActionTypeId: one entry per option row, duplicates kept, and
	 * IllegalAccessError only when there are no rows.
	 */
	public List<Long> getActionTypeIds(Long workflowActionId, Connection connection) throws SQLException
	{
		Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");
		WflActionOption qbeWflActionOption = new WflActionOption();
		qbeWflActionOption.setWorkflowActionId(workflowActionId);
		List<WflActionOption> actionOptionList = findByExample(qbeWflActionOption, connection);
		if (actionOptionList.isEmpty())
		{
			throw new IllegalAccessError(
					"There are no WflActionOption objects for WorkflowActionId " + workflowActionId
							+ ". This should not happen -> DB is inconsistent.");
		}
		List<Long> actionTypeIds = actionOptionList.stream().map(WflActionOption::getActionTypeId).collect(Collectors.toList());
		Log.debug("Received ActionTypeIds "
				+ actionTypeIds.stream().map(i -> ActionTypeRules.getName(i.intValue())).collect(Collectors.joining(
				","))
				+ " (" + actionTypeIds.stream().map(Object::toString).collect(Collectors.joining(","))
				+ ") for WorkflowActionId " + workflowActionId);
		return actionTypeIds;
	}

	/**
	 * All three ids are required, and the new row carries exactly these three values.
	 */
	public void insertOption(Long workflowActionId, Long actionTypeId, Long sigApprovalId, Connection connection)
			throws FieldValidationException, DatabaseException, ServiceException, SQLException
	{
		Objects.requireNonNull(workflowActionId, "Can't insert WflActionOption because workflowActionId is null");
		Objects.requireNonNull(actionTypeId, "Can't insert WflActionOption because actionTypeId is null");
		Objects.requireNonNull(sigApprovalId, "Can't insert WflActionOption because sigApprovalId is null");
		WflActionOption newOption = new WflActionOption();
		newOption.setWorkflowActionId(workflowActionId);
		newOption.setActionTypeId(actionTypeId);
		newOption.setSigApprovalId(sigApprovalId);
		Log.debug("Inserting WflActionOption for workflowActionId " + workflowActionId
				+ " with wflActionTypeId: " + ActionTypeRules.getName(actionTypeId.intValue()) + " (" + actionTypeId
				+ ") and sigApprovalId: " + SigMethodUtil.getName(sigApprovalId.intValue()) + " (" + sigApprovalId + ")");
		insertEntity(newOption, connection, false);
	}

	/**
	 * Counts the action's rows without loading them; unlike the getters, no emptiness check is
	 * made here.
	 */
	public long countOptionsByWorkflowActionId(Long workflowActionId, Connection connection)
			throws SQLException
	{
		Objects.requireNonNull(workflowActionId,
				"Can't get WflActionOption Count For WorkflowAction because workflowActionId is null");
		WflActionOption qbeWflActionOption = new WflActionOption();
		qbeWflActionOption.setWorkflowActionId(workflowActionId);
		return countByExample(qbeWflActionOption, connection);
	}
}
