/*
 * Records one download from a portfolio: the file name, when it was made, the entry type, the API
 * key, signer and user as strings, and the portfolio and workflow step IDs.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

public class PflDwnldHistory extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Names all eight fields, but here portfolioId comes before workflowStepId, while the fields
	 * are declared the other way round.
	 */
	private static final String[] attributeNames = { "apiKey", "downloadDate", "entryTypeId", "fileName", "signerId", "userId", "portfolioId", "workflowStepId" };

	private String apiKey;
	private Date downloadDate;
	private Long entryTypeId;
	private String fileName;
	/**
	 * signerId and userId are Strings here, not the Long IDs that user classes such as UserId use.
	 */
	private String signerId;
	private String userId;
	private Long workflowStepId;
	private Long portfolioId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * No field backs this ID; the getter and setter pass to the inherited getId and setId.
	 */
	public Long getPflDwnldHistoryId() {
		return getId();
	}

	public void setPflDwnldHistoryId(Long id) {
		setId(id);
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public Date getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}

	public Long getEntryTypeId() {
		return entryTypeId;
	}

	public void setEntryTypeId(Long entryTypeId) {
		this.entryTypeId = entryTypeId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSignerId() {
		return signerId;
	}

	public void setSignerId(String signerId) {
		this.signerId = signerId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

//-- extra
	/** The portfolio step in which the download was made. */
	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
//-- end extra
}
