/*
 * Holds reminder bookkeeping for one workflow step of one portfolio: when the last reminder and
 * the last inform went out, and how many of each have been sent. The Entity base gets the field
 * list from defAttributes and the key from getPrimaryKeyAttributes. The alias accessors at the end
 * only delegate to the plain getters and setters, so both name sets read and write the same six
 * fields.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

public class WrkflPfSgnrRmdr extends Entity {

  private static final long serialVersionUID = 20231018001L;

  /**
   * Returned as-is by defAttributes, so every instance hands out this one shared array.
   */
  private static final String[] attributeNames = new String[] {
	"portfolioId",
	"workflPfStepId",
	"lastReminderDate",
	"reminderCount",
	"lastInformDate",
	"informCount"
  };
  
  /**
   * Together with workflPfStepId this forms the primary key, so a portfolio has at most one
   * reminder row per step.
   */
  private Long portfolioId;
  private Long workflPfStepId;
  private Date lastReminderDate;
  /**
   * The counts are boxed and stay null until set; callers incrementing them must handle null
   * first.
   */
  private Integer reminderCount;
  private Date lastInformDate;
  private Integer informCount;
  
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
             
  /*
   * Returns the list of the attributes forming the primary key (comma delimited)
   */
  @Override
  public String getPrimaryKeyAttributes() {
	// Names are comma-joined with no spaces, and both also appear in attributeNames.
	return "portfolioId,workflPfStepId";
  }

  /*
   * Returns true if the entity will be soft deleted only
   */
  @Override
  public boolean isSoftDeleteOnly() {
    // Returning false means deletion is not limited to a soft delete.
    return false;
  }
  


  public void setPortfolioId(Long portfolioId) {
    this.portfolioId = portfolioId;
  }


  public void setWorkflPfStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public Date getLastReminderDate() {
    return lastReminderDate;
  }


  public void setLastReminderDate(Date lastReminderDate) {
    this.lastReminderDate = lastReminderDate;
  }


  public Integer getReminderCount() {
    return reminderCount;
  }


  public void setReminderCount(Integer reminderCount) {
    this.reminderCount = reminderCount;
  }


  public Date getLastInformDate() {
    return lastInformDate;
  }


  public void setLastInformDate(Date lastInformDate) {
    this.lastInformDate = lastInformDate;
  }


  public Integer getInformCount() {
    return informCount;
  }


  public void setInformCount(Integer informCount) {
    this.informCount = informCount;
  }


  @Override
  public String toString() {
    return "WrkflSgnrRmdr [portfolioId=" + portfolioId + ", workflPfStepId=" + workflPfStepId + ", lastReminderDate=" + lastReminderDate + ", reminderCount=" + reminderCount
        + ", lastInformDate=" + lastInformDate + ", informCount=" + informCount + "]";
  }



  // The workflow mailer's names: the signer reminders are the reminders, the inactivity
  // reminders to the starter are the informs.
  public void setStepId(Long stepId) { setWorkflPfStepId(stepId); }
  /**
   * setStepId on the line above fills workflPfStepId, one half of the key. The signer-reminder
   * aliases map to reminderCount and lastReminderDate.
   */
  public Integer getSignerReminderCount() { return getReminderCount(); }
  public void setSignerReminderCount(Integer count) { setReminderCount(count); }
  public Date getLastSignerReminder() { return getLastReminderDate(); }
  public void setLastSignerReminder(Date date) { setLastReminderDate(date); }
  /**
   * The inactivity-reminder aliases map to informCount and lastInformDate.
   */
  public Integer getInactivityReminderCount() { return getInformCount(); }
  public void setInactivityReminderCount(Integer count) { setInformCount(count); }
  public Date getLastInactivityReminder() { return getLastInformDate(); }
  public void setLastInactivityReminder(Date date) { setLastInformDate(date); }
}
