package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.workflow.bo.Workflow;

public class WorkflowDao extends AbstractDao<Workflow> {

	public WorkflowDao (RequestContext requestContext, DaoSettings pSettingsDto) {
		super(requestContext, pSettingsDto);
	}
	
	/* (non-Javadoc)
	 * @see seltato.AbstractDao#create()
	 */
	@Override
	protected Workflow create() {
		return new Workflow();
	}

	/**
	 * Results are limited to the given organization.
	 */
	public List<Workflow> findByName(String workflName, Long orgId, Connection dbConn) throws SQLException {
		Objects.requireNonNull(orgId, "Cannot get workflow list by name. OrgId is null.");
		
		Workflow dto = new Workflow();
		dto.setOrgId(orgId);
		dto.setName(workflName);
		
		List<Workflow> dtoList = this.findByExample(dto, dbConn);
		return dtoList;
	}

	public List<Workflow> findTemplatesByName(
			String workflName,
			Boolean isShared,
			Long orgId,
			Connection dbConn) throws SQLException {

		Objects.requireNonNull(orgId, "Cannot get workflow template list by name. OrgId is null.");

		Workflow dto = new Workflow();
		dto.setOrgId(orgId);
		dto.setName(workflName);
		dto.setIsTemplate(true);
		// A null isShared means the deleted flag is not used as a filter. Otherwise isShared true
		// searches for isDeleted false, and false searches for isDeleted true.
		if (isShared != null) {
			dto.setIsDeleted(!isShared);
		}

		List<Workflow> dtoList = this.findByExample(dto, dbConn);
		return dtoList;
	}

	public List<Workflow> findByIds(Set<Long> workflIds, Long orgId, Connection dbConn) throws SQLException, ServiceException {
		Objects.requireNonNull(orgId, "Cannot get workflows by set of IDs. OrgId is null.");

		if (CollectionHelpers.isEmpty(workflIds)) {
			return Collections.emptyList();
		}

		Workflow dto = new Workflow();
		dto.setOrgId(orgId);
		try {
			dto.setInPattern("workflowId", Types.VARCHAR, workflIds);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot set workflow id set as QBE pattern: " + e.getMessage(), e);
		}

		List<Workflow> result = findByExample(dto, dbConn);
		return result;
	}

	public Workflow findById(Long workflId, Connection dbConn) throws SQLException, ServiceException {
		Workflow workflow = findEntityById(workflId, dbConn);
		return workflow;
	}

	public void markDeleted(Long workflId, Long orgId, Connection dbConn) throws ServiceException, SQLException {
		Objects.requireNonNull(workflId, "Cannot set workflow as deleted. Given workflow id is null.");
		Objects.requireNonNull(orgId, "Cannot set workflow as deleted. Given org id is null.");
		
		// The workflow is loaded first because its current name goes into the new name.
		Workflow workflow = this.loadById(workflId, dbConn);

		Workflow dtoMod = new Workflow();
		dtoMod.setWorkflowId(workflId);
		// The update matches on both workflow ID and org ID, so a workflow of another organization
		// is not changed. Zero modified rows is only logged.
		dtoMod.setOrgId(orgId);

		Workflow dtoNew = new Workflow();
		dtoNew.setIsDeleted(true);
		// With currentTimeMillis 1234 and name "Review", the result is "deleted@1234@Review".
		dtoNew.setName("deleted@"+System.currentTimeMillis()+"@"+workflow.getName());
		dtoNew.setModifiedBy(this.settings.getCurrentUser().getId());
		dtoNew.setModified(new Date());

		long nModified;
		try {
			nModified = this.update(dtoNew, dtoMod, dbConn);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot set workflow as deleted: "+e.getMessage(), e);
        }

		// This check runs after the update, so the rows are already changed when it throws.
		if (nModified > 1) {
			throw new ServiceException(
				"Set " + nModified + " workflows as deleted with ID '" + workflId + "'. Only 1 workflow should have existed with that ID."
			);
		}
		
		Log.info("Set " + nModified + " workflow(s) as deleted.");
	}
	
	
	/**
	 * Deletes a given workflow template. 
	 * @param workflTemplateId
	 * @param fRemovePortFolios if true, all portfolios of the workflow template are deleted as well.
	 * @param dbConn
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public void delete(Long workflTemplateId, boolean fRemovePortFolios, Connection dbConn) throws ServiceException, SQLException {
		if (workflTemplateId == null) {
			throw new ServiceException("Cannot delete workflow. Given workflow id is null.");
		}
		
		// Dependent rows are removed before the workflow row itself. Portfolios are removed only
		// on request.
		if (fRemovePortFolios) {
			PortfolioFinder daoPf = new PortfolioFinder(this.requestContext, this.settings);
			daoPf.deleteByWorkflowId(workflTemplateId, dbConn);	// remove dependent portfolios
		}
		WorkflowAttributeDao daoAttr = new WorkflowAttributeDao(this.requestContext, this.settings);
		daoAttr.deleteByWorkflowId(workflTemplateId, dbConn);	// remove dependent attributes
		WorkflowManagerFinder daoWMF = new WorkflowManagerFinder(this.requestContext, this.settings);
		daoWMF.deleteByWorkflowId(workflTemplateId, dbConn);	// remove managers
		WorkflowLinkDao daoLink = new WorkflowLinkDao(this.requestContext, this.settings);
		daoLink.deleteByWorkflowId(workflTemplateId, dbConn);	// remove dependent links
		WorkflowPartyDao daoParty = new WorkflowPartyDao(this.requestContext, this.settings);
		daoParty.deleteByWorkflowId(workflTemplateId, dbConn);	// remove dependent parties
		
		// remove dependent WorkflDocTmpl
		WorkflowDocTmpltService daoDocTmplt = new WorkflowDocTmpltService(this.requestContext, this.settings);
		daoDocTmplt.deleteByWorkflowId(workflTemplateId, dbConn);
		
		// remove dependent steps
		WorkflowStepDao daoStep = new WorkflowStepDao(this.requestContext, this.settings);
		daoStep.deleteByWorkflowId(workflTemplateId, dbConn);

		// remove workflow itself
		Workflow dto = new Workflow();
		dto.setWorkflowId(workflTemplateId);
		// Zero deleted rows is not an error. More than one throws, but only after the delete has
		// already run.
		long nModified = this.deleteByExample(dto, dbConn);
		if (nModified > 1) {
			throw new ServiceException(
				"Deleted " + nModified + " workflows with ID '" + workflTemplateId + "'. Only 1 workflow should have existed with that ID."
			);
		}
		Log.info("Deleted " + nModified + " workflow(s).");
	}
	
	/**
	 * Creates a default DTO of a new workflow
	 * @param processOwnerId
	 * @param orgId
	 * @return
	 * @throws ServiceException if the owner ID or the organization ID is null.
	 */
	public static Workflow createNew(Long processOwnerId, Long orgId) throws ServiceException {
		// Null IDs are reported as ServiceException, not as NullPointerException.
		if (processOwnerId == null) {
			throw new ServiceException("Cannot create a new workflow. UserIdId is null.");
		}

		if (orgId == null) {
			throw new ServiceException("Cannot create a new workflow. OrgId is null.");
		}
		
		Workflow workflow = new Workflow();
		workflow.setOrgId(orgId); // organization id
		workflow.setMaxApprovers(0L);	// maximum number of approvers
		workflow.setOwnerId(processOwnerId); // party id
		workflow.setValidFrom(new Date());	// valid from
		workflow.setIsSequential(true);	// is sequential
		workflow.setIsDeleted(false);	// is not deleted
		workflow.setIsDone(false);	// is not done
		workflow.setIsDefault(false);	// is not default
		// The new workflow is not a template itself but is marked as a template for generating
		// portfolios.
		workflow.setIsTemplate(false);
		workflow.setIsPortfolioTemplate(true);	// is template to generate portfolio
		workflow.setIsFormDefault(false);	// is not a default workflow type for forms
		workflow.setShowRoutedTo(true);	// show routed to
		workflow.setAllowAddingApprovers(true);	// allow adding approvers in a sequence
		workflow.setForceCertifiedPortfolios(false);	// do not force certified portfolios
		workflow.setForceCertifiedDocuments(false);	// do not force certified documents
		
		return workflow;
	}

	/**
	 * Checks whether a given workflow ID matches the ID of a given workflow.
	 * @param workfId the entity identifier to match.
	 * @param workf the workflow to match with the given workflow ID.
	 * @return true if they match, false otherwise.
	 */
	public static boolean matchesId(Long workfId, Workflow workf) {
		// Null on either side gives false. equals compares the values, whereas == on Long objects
		// would compare references.
		return workf != null && workfId != null && workfId.equals(workf.getWorkflowId());
	}
}
