/*
 * Mutable record of one workflow task. Title, owner and portfolio id are fixed by the constructor,
 * and the creation date is taken when the object is made. All other attributes are nullable and
 * set later, except archived, a boolean that starts false.
 */
package seltato;

import java.util.Date;

public class WorkflowTask {

	private String title;
	private String owner;
	private Integer portfolioId;
	
	/**
	 * Set when the object is constructed, and no setter can change it.
	 */
	private Date createdDate = new Date();
	private Long dueTime;
	private Long completedTime;
	private Long expiryTime;
	private Long reminderTime;
	private String note;
	private Long priority;
	private String category;
	private Long sequence;
	private Long version;
	private boolean archived;
	
	public WorkflowTask(Integer portfolioId, String owner, String title) {
		this.portfolioId = portfolioId;
		this.owner = owner;
		this.title = title;
	}

	public Date getCreatedDate() {
		return createdDate;
	}
	
	public Long getDueTime() {
		return dueTime;
	}

	public void setDueTime(Long dueTime) {
		this.dueTime = dueTime;
	}

	public Long getCompletedTime() {
		return completedTime;
	}

	public void setCompletedTime(Long completedTime) {
		this.completedTime = completedTime;
	}

	public Long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(Long expiryTime) {
		// Stored first, then cleared when zero; e.g. setExpiryTime(0L) leaves null while 5L stays
		// 5.
		this.expiryTime = expiryTime;
		// an expiry time of 0 means "no expiry"
		if ((expiryTime != null) && (expiryTime == 0)) {
			this.expiryTime = null;
		}
	}

	public String getOwner() {
		return owner;
	}

	public Integer getPortfolioId() {
		return portfolioId;
	}

	public String getTitle() {
		return title;
	}

	public Long getReminderTime() {
		return reminderTime;
	}
	
	public void setReminderTime(Long reminderTime) {
		this.reminderTime = reminderTime;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Long getPriority() {
		return priority;
	}

	public void setPriority(Long priority) {
		this.priority = priority;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Long getSequence() {
		return sequence;
	}

	public void setSequence(Long sequence) {
		this.sequence = sequence;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}


	
}
