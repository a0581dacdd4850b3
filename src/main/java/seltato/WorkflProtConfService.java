package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;

/**
 * The workflow protocol configuration of an organization: which details the protocol PDF shows.
 * An organization without a stored configuration gets the default one.
 */
public class WorkflProtConfService extends AbstractDao<WorkflProtConf> {

	public WorkflProtConfService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected WorkflProtConf create() {
		return new WorkflProtConf();
	}

	/**
	 * The default configuration: signer details, e-mail address, client IP and signatures are
	 * shown, the histories and personal data are not; e-mail addresses and phone numbers are shown
	 * in full (no mask is set); the protocol is written in English.
	 */
	public static WorkflProtConf getDefault(Long orgId) {
		WorkflProtConf conf = new WorkflProtConf();
		conf.setOrgId(orgId);
		conf.setLanguageId(LanguageHandler.getId("en"));
		conf.setAddFullName(Boolean.TRUE);
		conf.setAddEmailAddress(Boolean.TRUE);
		conf.setAddIpAddress(Boolean.TRUE);
		conf.setAddBrowserUserAgent(Boolean.FALSE);
		conf.setAddTelefonNumber(Boolean.FALSE);
		conf.setAddLtaInfo(Boolean.TRUE);
		conf.setAddSigApprovalInfo(Boolean.TRUE);
		conf.setAddAuthInfo(Boolean.TRUE);
		conf.setAddWorkflowActionInfo(Boolean.TRUE);
		conf.setAddLoginInfo(Boolean.FALSE);
		conf.setAddPrtfMetadata(Boolean.FALSE);
		conf.setAddEmailHistory(Boolean.FALSE);
		conf.setAddDownloadHistory(Boolean.FALSE);
		conf.setAddAcademicTitle(Boolean.FALSE);
		conf.setAddDateOfBirth(Boolean.FALSE);
		conf.setAddPlaceOfBirth(Boolean.FALSE);
		return conf;
	}

	/**
	 * The stored configuration of the organization, or the default one when none is stored.
	 */
	public WorkflProtConf loadForOrg(Long orgId, Connection connection) throws ServiceException, SQLException {
		WorkflProtConf example = new WorkflProtConf();
		example.setOrgId(orgId);
		List<WorkflProtConf> found = findByExample(example, connection);
		return found.isEmpty() ? getDefault(orgId) : found.get(0);
	}

	/**
	 * The protocol configuration that goes with the workflow configuration of the given id: the
	 * one of its organization.
	 */
	public WorkflProtConf load(Long workflowConfId, Connection connection) throws ServiceException, SQLException {
		WorkflowConf conf = new WorkflowConfLoader(requestContext, daoSettings).findById(workflowConfId, connection);
		if (conf == null) {
			throw new ServiceException("No workflow configuration with ID '" + workflowConfId + "'.");
		}
		return loadForOrg(conf.getOrgId(), connection);
	}
}
