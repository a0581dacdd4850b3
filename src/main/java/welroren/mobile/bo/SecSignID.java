/*
 * Holds one user's SecSignID account in an org: the user name, which getName, getSecSignIdName and
 * toString expose, password, salt and TOTP settings, freeze and cancel counters with their dates,
 * restore codes, test and temporary flags, and the dltGracePeriod date and duration. validate
 * first runs length checks on five strings, then requires six other fields, throwing on the first
 * failure. SecSignIDShadow extends this class and reuses both its validate and its attribute list.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.FieldValidationException;

import welroren.bo.BoErrorType;

public class SecSignID extends Entity {

	private static final long serialVersionUID = 20240322001L;
	
	@Override
	public void validate() throws FieldValidationException {
		// UserName and PriorityCode go through checkLength while the three restore values go
		// through checkOptionalLength, each with a limit of 100, and all of these run before any
		// REQUIRED check below.
		checkLength("UserName", getUserName(), 100);
		checkLength("PriorityCode", getPriorityCode(), 100);
		checkOptionalLength("RestoreCode", getRestoreCode(), 100);
		checkOptionalLength("EphemrlRestoreCode", getEphemrlRestoreCode(), 100);
		checkOptionalLength("RestoreTransactId", getRestoreTransactId(), 100);

		// These six must be non-null whatever the strings hold, so a new account needs explicit
		// starting values for FreezeCount, PassIconIndex and CancelCount; zero passes, null does
		// not.
		if (getUserIdId() == null) {
			throw new FieldValidationException(this, "UserIdId", BoErrorType.REQUIRED);
		}
		if (getIsTestAccount() == null) {
			throw new FieldValidationException(this, "isTestAccount", BoErrorType.REQUIRED);
		}
		if (getFreezeCount() == null) {
			throw new FieldValidationException(this, "FreezeCount", BoErrorType.REQUIRED);
		}
		if (getPassIconIndex() == null) {
			throw new FieldValidationException(this, "PassIconIndex", BoErrorType.REQUIRED);
		}
		if (getCancelCount() == null) {
			throw new FieldValidationException(this, "CancelCount", BoErrorType.REQUIRED);
		}
		if (getOrgId() == null) {
			throw new FieldValidationException(this, "orgId", BoErrorType.REQUIRED);
		}
	}
	
	/** The user name, under the name the sessions use. */
	public String getSecSignIdName() {
		return getUserName();
	}

	/**
	 * Writes the same userName field as setUserName, so the two setters are interchangeable.
	 */
	public void setSecSignIdName(String name) {
		setUserName(name);
	}

	/** The user name, under the name that the app protocol and the services read it by. */
	@Override
	public String getName() {
		// There is no setName override here, so setUserName and setSecSignIdName are the setters
		// that reach this value.
		return getUserName();
	}

	/**
	 * Returns the inherited entity id; SecSignIDShadow overrides this to return its own stored
	 * secSignIdId instead.
	 */
	public Long getSecSignIdId() {
		return getId();
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Boolean getResetPassword() {
		return resetPassword;
	}

	public void setResetPassword(Boolean resetPassword) {
		this.resetPassword = resetPassword;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public Long getLoginTypeId() {
		return loginTypeId;
	}

	public void setLoginTypeId(Long loginTypeId) {
		this.loginTypeId = loginTypeId;
	}

	public String getPriorityCode() {
		return priorityCode;
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * The parameter is named userId but it fills userIdId, which validate requires.
	 */
	public void setUserIdId(Long userId) {
		this.userIdId = userId;
	}

	public Integer getTotpClockDrift() {
		return totpClockDrift;
	}

	public void setTotpClockDrift(Integer totpClockDrift) {
		this.totpClockDrift = totpClockDrift;
	}

	public Boolean getIsTestAccount() {
		return isTestAccount;
	}

	public void setIsTestAccount(Boolean isTestAccount) {
		this.isTestAccount = isTestAccount;
	}

	public void setTotpSecret(String totpSecret) {
		this.totpSecret = totpSecret;
	}

	public Integer getFreezeCount() {
		return freezeCount;
	}

	public void setFreezeCount(Integer freezeCount) {
		this.freezeCount = freezeCount;
	}

	public Integer getPassIconIndex() {
		return passIconIndex;
	}

	public void setPassIconIndex(Integer passIconIndex) {
		this.passIconIndex = passIconIndex;
	}

	public Integer getFrozenIconIndex() {
		return frozenIconIndex;
	}

	public void setFrozenIconIndex(Integer frozenIconIndex) {
		this.frozenIconIndex = frozenIconIndex;
	}

	public Date getLastFreezeDate() {
		return lastFreezeDate;
	}

	public void setLastFreezeDate(Date lastFreezeDate) {
		this.lastFreezeDate = lastFreezeDate;
	}

	public Integer getCancelCount() {
		return cancelCount;
	}

	public void setCancelCount(Integer cancelCount) {
		this.cancelCount = cancelCount;
	}

	public Date getLastCancelDate() {
		return lastCancelDate;
	}

	public void setLastCancelDate(Date lastCancelDate) {
		this.lastCancelDate = lastCancelDate;
	}

	public String getRestoreCode() {
		return restoreCode;
	}

	public void setRestoreCode(String restoreCode) {
		this.restoreCode = restoreCode;
	}

	public Boolean getIsTempAccount() {
		return isTempAccount;
	}

	public void setIsTempAccount(Boolean isTempAccount) {
		this.isTempAccount = isTempAccount;
	}

	public String getRestoreTransactId() {
		return restoreTransactId;
	}

	public void setRestoreTransactId(String restoreTransactId) {
		this.restoreTransactId = restoreTransactId;
	}

	public String getEphemrlRestoreCode() {
		return ephemrlRestoreCode;
	}

	public void setEphemrlRestoreCode(String ephemrlRestoreCode) {
		this.ephemrlRestoreCode = ephemrlRestoreCode;
	}

	public Date getRestoreStartDate() {
		return restoreStartDate;
	}

	public void setRestoreStartDate(Date restoreStartDate) {
		this.restoreStartDate = restoreStartDate;
	}

	public Date getPwdTknInvalidDate() {
		return pwdTknInvalidDate;
	}

	public void setPwdTknInvalidDate(Date pwdTknInvalidDate) {
		this.pwdTknInvalidDate = pwdTknInvalidDate;
	}

	/**
	 * @return the orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * @param orgId
	 *            the orgId to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Date getDltGracePeriodDate() {
		return dltGracePeriodDate;
	}

	public void setDltGracePeriodDate(Date dltGracePeriodDate) {
		this.dltGracePeriodDate = dltGracePeriodDate;
	}

	public Long getDltGracePeriodDura() {
		return dltGracePeriodDura;
	}

	public void setDltGracePeriodDura(Long dltGracePeriodDura) {
		this.dltGracePeriodDura = dltGracePeriodDura;
	}

	private String userName;
	private Date dateCreated;
	/**
	 * password, salt and totpSecret are held as Strings and validate checks none of them.
	 */
	private String password;
	private Boolean resetPassword;
	private String salt;
	private Long loginTypeId;
	private Integer totpClockDrift;
	private String priorityCode;
	private Long userIdId;
	private Boolean isTestAccount;
	private String totpSecret;
	/**
	 * The counters and icon indexes are Integer, not int, so an unset value is null; validate
	 * rejects that for FreezeCount, PassIconIndex and CancelCount, while FrozenIconIndex and
	 * totpClockDrift may stay null.
	 */
	private Integer freezeCount;
	private Date lastFreezeDate;
	private Integer passIconIndex;
	private Integer frozenIconIndex;
	private Integer cancelCount;
	private Date lastCancelDate;
	private String restoreCode;
	private Boolean isTempAccount;
	private String ephemrlRestoreCode;
	private String restoreTransactId;
	private Date restoreStartDate;
	private Date pwdTknInvalidDate;
	private Long orgId;
	/**
	 * validate checks neither dltGracePeriodDate nor dltGracePeriodDura, so both may be null.
	 */
	private Date dltGracePeriodDate;
	private Long dltGracePeriodDura;
	
	@Override
	public String toString() {
		// Falls back to the inherited toString only when userName is null; an empty user name is
		// returned as is.
		if (userName != null) {
			return userName;
		} else {
			return super.toString();
		}
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The order here is what defAttributes returns and what SecSignIDShadow appends after its own
	 * four names.
	 */
	private static final String[] attributeNames = {
		"UserName",
		"dateCreated",
		"PriorityCode",
		"UserIdId",
		"Password",
		"Salt",
		"resetPassword",
		"totpSecret",
		"totpClockDrift",
        "loginTypeId",
        "isTestAccount",
        "isTempAccount",
        "importedFrom",
        "FreezeCount",
        "lastFreezeDate",
        "PassIconIndex",
        "FrozenIconIndex",
        "cancelCount",
        "lastCancelDate",
        "restoreCode",
        "resetRestoreCode",
        "ephemrlRestoreCode",
        "restoreTransactId",
        "restoreStartDate",
        "pwdTknInvalidDate",
        "orgId",
        "dltGracePeriodDate",
        "dltGracePeriodDura"
		};
}
