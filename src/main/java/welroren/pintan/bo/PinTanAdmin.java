/*
 * Holds one org's PIN/TAN policy as a flat bean of forty-five attributes: character-class rules,
 * length limits, failure and lock limits, OTP validity and account behaviour flags. Similar
 * settings appear twice, once as a String and once as an Integer, or under two names. Some fields
 * can only be read and others only written, so a value set through one field never shows up in its
 * look-alike. isForgotPasswordAllowed reads an unset flag as false.
 */
package welroren.pintan.bo;

import seltato.Entity;

public class PinTanAdmin extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Boolean accountActivateFlag;
	/**
	 * allowDigits through allowUppercase are Strings, not Booleans, with getters only; their text
	 * is returned as stored and nothing here parses it.
	 */
	private String allowDigits;
	private String allowKeyProtChange;
	private String allowLowercase;
	private String allowSpecialChars;
	private String allowUppercase;
	/**
	 * allowedChars (getter only) and allowedCharacters (setter only) are separate fields, so
	 * setting one leaves the other unchanged.
	 */
	private String allowedChars;
	private Boolean alwaysNewOtp;
	private String appKeyProtection;
	private String forbidNames;
	private String forbiddenChars;
	/**
	 * The three lock limits are Strings, while the failure counts below, such as
	 * maxConsecutiveFailures and maxFailCount, are Integers; the class does not link any limit to
	 * any count.
	 */
	private String lockLimit;
	private String lockLimitKeyExchange;
	private String lockLimitOverall;
	private Boolean lockedOnCreation;
	private Integer maxAccountLength;
	private Integer maxConsecutiveFailures;
	private Integer maxFailCount;
	private Integer maxKeyExchangeFailures;
	private Integer maxLength;
	private Integer maxOverallFailures;
	/**
	 * maxPinLength and minPinLength are separate from maxLength, minLength and pinLength; each
	 * accessor reads or writes only its own field.
	 */
	private Integer maxPinLength;
	private Integer maxTries;
	private Integer minAccountLength;
	private Integer minLength;
	/**
	 * The minNum counts are Strings with getters only. minDigits, minLowerCaseLetters and
	 * minUpperCaseLetters further down are Integers with setters only. For example,
	 * setMinDigits(2) leaves getMinNumDigits returning whatever was stored before.
	 */
	private String minNumDigits;
	private String minNumLowercase;
	private String minNumSpecialChar;
	private String minNumUppercase;
	private Integer minPinLength;
	private String numericPin;
	private Long orgId;
	private String otpEmailRenewalWys;
	/**
	 * OTP validity is held twice, as Integer minutes and as String seconds; each is returned as
	 * stored, with no conversion between them.
	 */
	private Integer otpValidityMinutes;
	private String otpValiditySeconds;
	private Integer passwordLength;
	/**
	 * A Long, unlike the Integer limits around it; it is null when unset.
	 */
	private Long pinMaxAgeMinutes;
	private Long policyTypeId;
	/**
	 * The Boolean that isForgotPasswordAllowed reads; it has no setter in this class.
	 */
	private Boolean forgotPasswordAllowed;
	private String allowedCharacters;
	private Integer minDigits;
	private Integer minLowerCaseLetters;
	private Integer minUpperCaseLetters;
	private Boolean numericOnly;
	private Integer pinLength;

	/**
	 * Forty-five names, one per field, in the order the fields are declared.
	 */
	private static final String[] attributeNames = { "accountActivateFlag", "allowDigits", "allowKeyProtChange", "allowLowercase", "allowSpecialChars", "allowUppercase", "allowedChars", "alwaysNewOtp", "appKeyProtection", "forbidNames", "forbiddenChars", "lockLimit", "lockLimitKeyExchange", "lockLimitOverall", "lockedOnCreation", "maxAccountLength", "maxConsecutiveFailures", "maxFailCount", "maxKeyExchangeFailures", "maxLength", "maxOverallFailures", "maxPinLength", "maxTries", "minAccountLength", "minLength", "minNumDigits", "minNumLowercase", "minNumSpecialChar", "minNumUppercase", "minPinLength", "numericPin", "orgId", "otpEmailRenewalWys", "otpValidityMinutes", "otpValiditySeconds", "passwordLength", "pinMaxAgeMinutes", "policyTypeId", "forgotPasswordAllowed", "allowedCharacters", "minDigits", "minLowerCaseLetters", "minUpperCaseLetters", "numericOnly", "pinLength" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Boolean getAccountActivateFlag()
	{
		return accountActivateFlag;
	}

	public String getAllowDigits()
	{
		return allowDigits;
	}

	public String getAllowKeyProtChange()
	{
		return allowKeyProtChange;
	}

	public String getAllowLowercase()
	{
		return allowLowercase;
	}

	public String getAllowSpecialChars()
	{
		return allowSpecialChars;
	}

	public String getAllowUppercase()
	{
		return allowUppercase;
	}

	public String getAllowedChars()
	{
		return allowedChars;
	}

	public Boolean getAlwaysNewOtp()
	{
		return alwaysNewOtp;
	}

	public String getAppKeyProtection()
	{
		return appKeyProtection;
	}

	public String getForbidNames()
	{
		return forbidNames;
	}

	public String getForbiddenChars()
	{
		return forbiddenChars;
	}

	public String getLockLimit()
	{
		return lockLimit;
	}

	public String getLockLimitKeyExchange()
	{
		return lockLimitKeyExchange;
	}

	public String getLockLimitOverall()
	{
		return lockLimitOverall;
	}

	public Boolean getLockedOnCreation()
	{
		return lockedOnCreation;
	}

	/**
	 * Of the fields with getters, only lockedOnCreation, maxAccountLength, maxFailCount,
	 * maxPinLength, minAccountLength, minPinLength and orgId also have setters.
	 */
	public void setLockedOnCreation(Boolean lockedOnCreation)
	{
		this.lockedOnCreation = lockedOnCreation;
	}

	public Integer getMaxAccountLength()
	{
		return maxAccountLength;
	}

	public void setMaxAccountLength(Integer maxAccountLength)
	{
		this.maxAccountLength = maxAccountLength;
	}

	public Integer getMaxConsecutiveFailures()
	{
		return maxConsecutiveFailures;
	}

	public Integer getMaxFailCount()
	{
		return maxFailCount;
	}

	public void setMaxFailCount(Integer maxFailCount)
	{
		this.maxFailCount = maxFailCount;
	}

	public Integer getMaxKeyExchangeFailures()
	{
		return maxKeyExchangeFailures;
	}

	public Integer getMaxLength()
	{
		return maxLength;
	}

	public Integer getMaxOverallFailures()
	{
		return maxOverallFailures;
	}

	public Integer getMaxPinLength()
	{
		return maxPinLength;
	}

	public void setMaxPinLength(Integer maxPinLength)
	{
		this.maxPinLength = maxPinLength;
	}

	public Integer getMaxTries()
	{
		return maxTries;
	}

	public Integer getMinAccountLength()
	{
		return minAccountLength;
	}

	public void setMinAccountLength(Integer minAccountLength)
	{
		this.minAccountLength = minAccountLength;
	}

	public Integer getMinLength()
	{
		return minLength;
	}

	public String getMinNumDigits()
	{
		return minNumDigits;
	}

	public String getMinNumLowercase()
	{
		return minNumLowercase;
	}

	public String getMinNumSpecialChar()
	{
		return minNumSpecialChar;
	}

	public String getMinNumUppercase()
	{
		return minNumUppercase;
	}

	public Integer getMinPinLength()
	{
		return minPinLength;
	}

	public void setMinPinLength(Integer minPinLength)
	{
		this.minPinLength = minPinLength;
	}

	public String getNumericPin()
	{
		return numericPin;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public String getOtpEmailRenewalWys()
	{
		return otpEmailRenewalWys;
	}

	public Integer getOtpValidityMinutes()
	{
		return otpValidityMinutes;
	}

	public String getOtpValiditySeconds()
	{
		return otpValiditySeconds;
	}

	public Integer getPasswordLength()
	{
		return passwordLength;
	}

	public Long getPinMaxAgeMinutes()
	{
		return pinMaxAgeMinutes;
	}

	public Long getPolicyTypeId()
	{
		return policyTypeId;
	}

	/**
	 * Boolean.TRUE.equals maps null and FALSE to false and only TRUE to true, so an unset flag
	 * turns the option off and never throws.
	 */
	public boolean isForgotPasswordAllowed()
	{
		return Boolean.TRUE.equals(forgotPasswordAllowed);
	}

	/**
	 * allowedCharacters, minDigits, minLowerCaseLetters, minUpperCaseLetters, numericOnly and
	 * pinLength can be written here but have no getters in this class.
	 */
	public void setAllowedCharacters(String allowedCharacters)
	{
		this.allowedCharacters = allowedCharacters;
	}

	public void setMinDigits(Integer minDigits)
	{
		this.minDigits = minDigits;
	}

	public void setMinLowerCaseLetters(Integer minLowerCaseLetters)
	{
		this.minLowerCaseLetters = minLowerCaseLetters;
	}

	public void setMinUpperCaseLetters(Integer minUpperCaseLetters)
	{
		this.minUpperCaseLetters = minUpperCaseLetters;
	}

	public void setNumericOnly(Boolean numericOnly)
	{
		this.numericOnly = numericOnly;
	}

	public void setPinLength(Integer pinLength)
	{
		this.pinLength = pinLength;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}
}
