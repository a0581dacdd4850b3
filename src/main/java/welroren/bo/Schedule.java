/*
 * Holds a schedule as an entity. The server process it runs, its organisation, three flags and two
 * timeouts are declared attributes. Its periods, certificate keys, loaded certificates and an
 * error message are transient fields outside attributeNames, set and read through plain accessors.
 * getScheduleId and getActive are second names for getId and the enabled field.
 */
package welroren.bo;

import java.util.List;

import seltato.Entity;
import welroren.user.bo.UserCertificate;

/** A job of the server that runs a server process in its periods; enabled while it is started. */
public class Schedule extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * name and description have no field in this class; they are listed as attributes, but their
	 * values are not held in any field declared here.
	 */
	private static final String[] attributeNames = { "name", "description", "serverProcess", "orgId", "enabled", "autoStart", "checkConcurrent",
		"timeout", "conflictTimeout" };

	private String serverProcess;
	private Long orgId;
	private Boolean enabled;
	private Boolean autoStart;
	private Boolean checkConcurrent;
	/**
	 * timeout and conflictTimeout are Integers with no unit fixed in this class; both are null
	 * until set.
	 */
	private Integer timeout;
	private Integer conflictTimeout;
	/**
	 * Marked transient, so Java serialization skips these four fields; none of them is named in
	 * attributeNames either.
	 */
	private transient SchedulePeriod[] periods;
	private transient String errorMessage;
	private transient Long[] certificateIds;
	private transient List<UserCertificate> certificates;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getScheduleId() { return getId(); }
	public String getServerProcess() { return serverProcess; }
	public void setServerProcess(String serverProcess) { this.serverProcess = serverProcess; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	/**
	 * Returns the enabled field, the same value as getEnabled.
	 */
	public Boolean getActive() { return enabled; }
	public Boolean getEnabled() { return enabled; }
	public void setEnabled(Boolean enabled) { this.enabled = enabled; }
	public Boolean getAutoStart() { return autoStart; }
	public void setAutoStart(Boolean autoStart) { this.autoStart = autoStart; }
	public Boolean getCheckConcurrent() { return checkConcurrent; }
	public void setCheckConcurrent(Boolean checkConcurrent) { this.checkConcurrent = checkConcurrent; }
	public Integer getTimeout() { return timeout; }
	public void setTimeout(Integer timeout) { this.timeout = timeout; }
	public Integer getConflictTimeout() { return conflictTimeout; }
	public void setConflictTimeout(Integer conflictTimeout) { this.conflictTimeout = conflictTimeout; }
	public SchedulePeriod[] getPeriods() { return periods; }
	public void setPeriods(SchedulePeriod[] periods) { this.periods = periods; }
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
	/** The keys of the certificates the server process works on, such as the CAs whose CRLs it fetches. */
	public Long[] getCertificateIds() { return certificateIds; }
	public void setCertificateIds(Long[] certificateIds) { this.certificateIds = certificateIds; }
	public List<UserCertificate> getCertificates() { return certificates; }
	public void setCertificates(List<UserCertificate> certificates) { this.certificates = certificates; }
}
