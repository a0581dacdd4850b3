package seltato;

import java.util.Date;

import welroren.workflow.bo.DataProcess;

/**
 * Entry of a data process with its state flags.
 *
 */
public class ProcessEntry {
  /** Internal process id. */
  private Long processId;
  /** Display name of the process. */
  private String processName;
  /** Creation date of the process entry. */
  private Date created;
  /** Whether the process is complete. */
  private boolean complete;
  /** Whether the process is enabled. */
  private boolean enabled;
  
  
  /**
   * A null process leaves id and name null, and toString then falls back to Object.toString. The
   * created timestamp is the construction time.
   */
  public ProcessEntry(DataProcess p, boolean completed, boolean isEnabled) {
    if (p != null) {
      processId = p.getId();
      processName = p.toString();
    }
    this.complete = completed;
    this.enabled = isEnabled;
    created = new Date();
  }
  
  public Long getProcessId() {
    return processId;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  /**
   * A disabled entry always reports not complete, even if it was constructed as completed.
   */
  public boolean isAllowed() {
    return complete && enabled;
  }
  
  public Date getCheckedAt() {
    return this.created;
  }
  
  @Override
  public String toString() {
    if (processName != null) {
      return this.processName;
    } else {
      return super.toString();
    }
  }  
}
