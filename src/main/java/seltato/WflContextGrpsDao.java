/*
 * Maintains mapping rows that link a workflow context to a generic user group. Deletes and the
 * lookup build a query-by-example template on one id and pass it to the inherited deleteByExample
 * or findByExample on the caller's transaction connection. createMapping first loads both ends
 * through WorkflowContextDao and GenericUserGroupDao on that same connection, and it inserts only
 * when both exist and share a non-null org id. Null ids are rejected with ServiceException before
 * any query runs.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

public class WflContextGrpsDao extends AbstractDao<WflContextGrps>
{

	public WflContextGrpsDao(RequestContext rc,
			DaoSettings daoSettings)
	{
		super(rc, daoSettings);
	}

	@Override
	protected WflContextGrps create()
	{
		return new WflContextGrps();
	}

	/**
	 * Returns how many mappings were removed for the context.
	 */
	public long deleteByWorkflowContextId(Long workflowContextId, Connection transactionConnection)
			throws ServiceException, SQLException
	{
		if (workflowContextId == null)
		{
			throw new ServiceException(
					"Cannot delete mapping between generic usergroup and workflow context. Workflow context id is null.");
		}
		WflContextGrps qbeWorkflContextGrps = new WflContextGrps();
		qbeWorkflContextGrps.setWorkflowContextId(workflowContextId);
		return deleteByExample(qbeWorkflContextGrps, transactionConnection);
	}

	/**
	 * Same as deleteByWorkflowContextId but keyed by the user group id; the deleted count is only
	 * logged, not returned.
	 */
	public void deleteByGenericUserGroupId(Long genericUserGroupId, Connection transactionConnection)
			throws ServiceException, SQLException
	{
		if (genericUserGroupId == null)
		{
			throw new ServiceException(
					"Cannot delete mapping between generic usergroup and workflow context. Generic usergroup id is null.");
		}
		WflContextGrps qbeWflContextGrps = new WflContextGrps();
		qbeWflContextGrps.setGenericUserGroupId(genericUserGroupId);
		long deleted = deleteByExample(qbeWflContextGrps, transactionConnection);
		Log.debug(
				"Deleted " + deleted + " workflow context mappings for generic usergroup with ID '"
						+ genericUserGroupId + "'.");
	}

	/**
	 * Checks run in order: null ids, context exists, group exists, same org. Any failed check
	 * throws before an insert is attempted.
	 */
	public void createMapping(Long workflowContextId, Long genericUserGroupId, Connection transactionConnection)
			throws ServiceException, SQLException
	{
		if (workflowContextId == null)
		{
			throw new ServiceException(
					"Cannot create mapping between between workflow context and generic usergroup. Procuration abbreviation id is null.");
		}
		if (genericUserGroupId == null)
		{
			throw new ServiceException(
					"Cannot create mapping between between workflow context and generic usergroup. Generic usergroup id is null.");
		}
		// The helper DAOs get this DAO's requestContext and daoSettings, and the lookups run on
		// the connection the insert later uses.
		WorkflowContext wflContext = new WorkflowContextDao(requestContext, daoSettings)
				.findById(workflowContextId, transactionConnection);
		if (wflContext == null)
		{
			throw new ServiceException(
					"Cannot create mapping between between workflow context and generic usergroup. Procuration abbreviation with id '"
							+ workflowContextId + "' not found.");
		}
		GenericUserGroup gug = new GenericUserGroupDao(requestContext, daoSettings)
				.findById(genericUserGroupId, transactionConnection);
		if (gug == null)
		{
			throw new ServiceException(
					"Cannot create mapping between between workflow context and generic usergroup. Generic usergroup with id '"
							+ genericUserGroupId + "' not found.");
		}
		// The context's org must be non-null and equal to the group's org: orgs 7 and 7 pass,
		// while a null org on the context or 7 against 8 falls to the else branch.
		if (wflContext.getOrgId() != null && wflContext.getOrgId().equals(gug.getOrgId()))
		{
			WflContextGrps mapping = new WflContextGrps();
			mapping.setWorkflowContextId(workflowContextId);
			mapping.setGenericUserGroupId(genericUserGroupId);
			try
			{
				insert(mapping, transactionConnection);
			}
			catch (DatabaseException dbex)
			{
				// The DatabaseException is rewrapped, so callers only see ServiceException or
				// SQLException from this method.
				throw new ServiceException(
						"Cannot insert mapping between workflow context and generic usergroup: " + dbex.getMessage(),
						dbex);
			}
		}
		else
		{
			throw new ServiceException(
					"Cannot create mapping between between workflow context and generic usergroup. The org of local usergroup is different than the org of the external usergroup.");
		}
	}

	/**
	 * Returns all mappings for the context.
	 */
	@NotNull
	public List<WflContextGrps> getMappingsByWorkflowContextId(Long workflowContextId,
			Connection transactionConnection) throws ServiceException, SQLException
	{
		if (workflowContextId == null)
		{
			throw new ServiceException(
					"Cannot get mappings between workflow context and generic usergroup. Procuration abbreviation id is null.");
		}
		WflContextGrps qbeWflContextGrps = new WflContextGrps();
		qbeWflContextGrps.setWorkflowContextId(workflowContextId);
		return findByExample(qbeWflContextGrps, transactionConnection);
	}

}
