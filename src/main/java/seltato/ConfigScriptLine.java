package seltato;

/** One command of a configuration script and its outcome. */
public class ConfigScriptLine {

  private String command;
  private boolean applied;
  private boolean ok = true;
  private String status;
  private String userGroup;

  public String getCommand() { return command; }
  public void setCommand(String command) { this.command = command; }
  public void setApplied(boolean applied) { this.applied = applied; }
  /** False when the command failed; the status then tells why. */
  public boolean isOk() { return ok; }
  public String getStatus() { return status; }

  /** Records the outcome: applied with status "OK", or failed with the message. */
  public void setResult(boolean ok, String status) {
    this.ok = ok;
    this.applied = ok;
    this.status = status;
  }

  /** The user group whose rights the command changed, or null. */
  public String getUserGroup() { return userGroup; }
  public void setUserGroup(String userGroup) { this.userGroup = userGroup; }
}
