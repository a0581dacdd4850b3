/*
 * Describes an archive portfolio: the workfl portfolio it came from, the owning user and
 * organisation, a file id, a fetch counter, and a processing status with a message. It is
 * auditable. validate requires the three ids and the file id and bounds the length of the two text
 * fields.
 */
package welroren.archive.bo;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class ArchPortfolio extends Entity {

	private static final long serialVersionUID = 20220502001L;
	
	private Long workflPortfolioId;
	
	private Long userId;
	
	private Long orgId;
	
	/**
	 * Starts at 0, so a new portfolio has a count even if it was never fetched.
	 */
	private Long fetchCount=0L;
	
	private String fileId;
	
	private Boolean processedStatus;
	
	private String processedStatusMsg;

	/**
	 * The user id is listed as "UserIdId", and validate reports a missing user id under that same
	 * name; the list also names ModifiedBy, DateCreated and DateChanged, which have no field in
	 * this class.
	 */
	private static final String[] attributeNames = { "WorkflPortfolioId", "UserIdId", "ModifiedBy", "OrgId", "DateCreated", "DateChanged", "FetchCount", "FileId", "ProcessedStatus", "ProcessedStatusMsg"};

	@Override
	public boolean isAuditable() {
		return true;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws FieldValidationException {
		if(getWorkflPortfolioId()==null) throw new FieldValidationException(this, "WorkflPortfolioId", BoErrorType.REQUIRED);
		if(getUserId()==null) throw new FieldValidationException(this, "UserIdId", BoErrorType.REQUIRED);
		if(getOrgId()==null) throw new FieldValidationException(this, "OrgId", BoErrorType.REQUIRED);
		String v = getFileId();
		if(v==null) throw new FieldValidationException(this, "FileId", BoErrorType.REQUIRED);
		if(v.length()>255) throw new FieldValidationException(this, "FileId", BoErrorType.TOO_LONG);
		v = getProcessedStatusMsg();
		if(v!=null && v.length()>2048) throw new FieldValidationException(this, "ProcessedStatusMsg", BoErrorType.TOO_LONG);
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public Long getFetchCount() {
		return fetchCount;
	}

	public void setFetchCount(Long fetchCount) {
		this.fetchCount = fetchCount;
	}

	public void setProcessedStatus(Boolean processedStatus) {
		this.processedStatus = processedStatus;
	}

	public String getProcessedStatusMsg() {
		return processedStatusMsg;
	}

	public void setProcessedStatusMsg(String processedStatusMsg) {
		this.processedStatusMsg = processedStatusMsg;
	}

}
