/*
 * Holds one mobile device record of a SecSign ID for the Entity base: identity, platform, the
 * app's public key as RSA-style modulus and exponent or as an ECC key, the push token, failure
 * counters and last-use data. All fields are nullable boxed values or byte arrays, read and
 * written by one-line accessors with no checks. The accessors near the end add no state: they
 * expose the entity ID, typeId and deviceToken under other names and forward the fields to clear
 * to the base's setFieldsToUpdate.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/** A mobile device registered for a SecSign ID: its key for the app protocol, its push token and its failure counters. */
public class MobileDevice extends Entity
{
	/**
	 * Serial version for Java serialization; changing it rejects previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Thirty-two names, one per field below. The entity's own ID is not among them; it is reached
	 * through getId, getMobileDeviceId and setMobileDeviceId.
	 */
	private static final String[] attributeNames = { "secSignIdKey", "deviceIndex", "typeId", "deviceName", "deviceModel", "osVersion", "appBuild", "createdByApp", "languageId", "creationDate", "active", "blocked", "keyId", "publicKeyTypeId", "publicKeyModulus", "publicKeyExponent", "eccPublicKey", "savedInTee", "deviceToken", "tokenUpdateDate", "consecAuthFails", "overallAuthFails", "keyChangeAuthFails", "phoneNumber", "providerId", "serviceId", "serviceName", "lastUsedService", "lastUsedAuthFeature", "lastUsedDate", "authToken", "deviceIdHash" };

	private Long secSignIdKey;
	private Long deviceIndex;
	/**
	 * Platform code as a nullable Integer. MobileDeviceType.getName takes an int, so passing a
	 * null typeId there throws on unboxing. A stored 4 is shown as "Unknown (4)" because only 1 to
	 * 3 have names.
	 */
	private Integer typeId;
	private String deviceName;
	private String deviceModel;
	private String osVersion;
	private Long appBuild;
	private String createdByApp;
	private Long languageId;
	private Date creationDate;
	private Boolean active;
	private Boolean blocked;
	private Integer keyId;
	private Long publicKeyTypeId;
	/**
	 * The three key arrays are stored and returned by reference without copies, so editing a
	 * returned array edits this device's key.
	 */
	private byte[] publicKeyModulus;
	private byte[] publicKeyExponent;
	private byte[] eccPublicKey;
	private Boolean savedInTee;
	/**
	 * The push token; setDeviceToken does not touch tokenUpdateDate, so a caller that renews the
	 * token sets the date separately.
	 */
	private String deviceToken;
	private Date tokenUpdateDate;
	/**
	 * The three failure counters are nullable Integers that this class never changes on its own. A
	 * caller adding to a null counter has to start from zero, since unboxing null throws.
	 */
	private Integer consecAuthFails;
	private Integer overallAuthFails;
	private Integer keyChangeAuthFails;
	private String phoneNumber;
	private Long providerId;
	private Long serviceId;
	private String serviceName;
	private Integer lastUsedService;
	private Integer lastUsedAuthFeature;
	private Date lastUsedDate;
	private byte[] authToken;
	private byte[] deviceIdHash;

	@Override
	public String[] defAttributes()
	{
		// Returns the shared static array itself, not a copy.
		return attributeNames;
	}

	public Long getSecSignIdKey() { return secSignIdKey; }
	public void setSecSignIdKey(Long secSignIdKey) { this.secSignIdKey = secSignIdKey; }
	public Long getDeviceIndex() { return deviceIndex; }
	public void setDeviceIndex(Long deviceIndex) { this.deviceIndex = deviceIndex; }
	public Integer getTypeId() { return typeId; }
	public void setTypeId(Integer typeId) { this.typeId = typeId; }
	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
	public String getDeviceModel() { return deviceModel; }
	public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
	public String getOsVersion() { return osVersion; }
	public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
	public Long getAppBuild() { return appBuild; }
	public void setAppBuild(Long appBuild) { this.appBuild = appBuild; }
	public String getCreatedByApp() { return createdByApp; }
	public void setCreatedByApp(String createdByApp) { this.createdByApp = createdByApp; }
	public Long getLanguageId() { return languageId; }
	public void setLanguageId(Long languageId) { this.languageId = languageId; }
	public Date getCreationDate() { return creationDate; }
	public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
	public Boolean getActive() { return active; }
	public void setActive(Boolean active) { this.active = active; }
	public Boolean getBlocked() { return blocked; }
	public void setBlocked(Boolean blocked) { this.blocked = blocked; }
	public Integer getKeyId() { return keyId; }
	public void setKeyId(Integer keyId) { this.keyId = keyId; }
	public Long getPublicKeyTypeId() { return publicKeyTypeId; }
	public void setPublicKeyTypeId(Long publicKeyTypeId) { this.publicKeyTypeId = publicKeyTypeId; }
	public byte[] getPublicKeyModulus() { return publicKeyModulus; }
	public void setPublicKeyModulus(byte[] publicKeyModulus) { this.publicKeyModulus = publicKeyModulus; }
	public byte[] getPublicKeyExponent() { return publicKeyExponent; }
	public void setPublicKeyExponent(byte[] publicKeyExponent) { this.publicKeyExponent = publicKeyExponent; }
	public byte[] getEccPublicKey() { return eccPublicKey; }
	public void setEccPublicKey(byte[] eccPublicKey) { this.eccPublicKey = eccPublicKey; }
	public Boolean getSavedInTee() { return savedInTee; }
	public void setSavedInTee(Boolean savedInTee) { this.savedInTee = savedInTee; }
	public String getDeviceToken() { return deviceToken; }
	public void setDeviceToken(String deviceToken) { this.deviceToken = deviceToken; }
	public Date getTokenUpdateDate() { return tokenUpdateDate; }
	public void setTokenUpdateDate(Date tokenUpdateDate) { this.tokenUpdateDate = tokenUpdateDate; }
	public Integer getConsecAuthFails() { return consecAuthFails; }
	public void setConsecAuthFails(Integer consecAuthFails) { this.consecAuthFails = consecAuthFails; }
	public Integer getOverallAuthFails() { return overallAuthFails; }
	public void setOverallAuthFails(Integer overallAuthFails) { this.overallAuthFails = overallAuthFails; }
	public Integer getKeyChangeAuthFails() { return keyChangeAuthFails; }
	public void setKeyChangeAuthFails(Integer keyChangeAuthFails) { this.keyChangeAuthFails = keyChangeAuthFails; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public Long getProviderId() { return providerId; }
	public void setProviderId(Long providerId) { this.providerId = providerId; }
	public Long getServiceId() { return serviceId; }
	public void setServiceId(Long serviceId) { this.serviceId = serviceId; }
	public String getServiceName() { return serviceName; }
	public void setServiceName(String serviceName) { this.serviceName = serviceName; }
	public Integer getLastUsedService() { return lastUsedService; }
	public void setLastUsedService(Integer lastUsedService) { this.lastUsedService = lastUsedService; }
	public Integer getLastUsedAuthFeature() { return lastUsedAuthFeature; }
	public void setLastUsedAuthFeature(Integer lastUsedAuthFeature) { this.lastUsedAuthFeature = lastUsedAuthFeature; }
	public Date getLastUsedDate() { return lastUsedDate; }
	public void setLastUsedDate(Date lastUsedDate) { this.lastUsedDate = lastUsedDate; }

	/** The token the app proves itself with in the messages without challenge-response; renewed on each use. */
	public byte[] getAuthToken() { return authToken; }
	/**
	 * Stores the given array without copying; renewing the token means calling this with a new
	 * array.
	 */
	public void setAuthToken(byte[] authToken) { this.authToken = authToken; }
	/** The hash of the app's device ID, which the app names its device by. */
	public byte[] getDeviceIdHash() { return deviceIdHash; }
	public void setDeviceIdHash(byte[] deviceIdHash) { this.deviceIdHash = deviceIdHash; }

	/**
	 * getMobileDeviceId and setMobileDeviceId read and write the Entity ID. getType and
	 * getDeviceTypeId both return typeId.
	 */
	public Long getMobileDeviceId() { return getId(); }
	public void setMobileDeviceId(Long id) { setId(id); }
	public Integer getType() { return getTypeId(); }
	public Integer getDeviceTypeId() { return getTypeId(); }
	/**
	 * Same value as getDeviceToken; there is no matching setter, so writes go through
	 * setDeviceToken.
	 */
	public String getPushToken() { return getDeviceToken(); }
	/** Names the attributes that an update clears. */
	public void setFields(String... fields) { setFieldsToUpdate(fields); }
}
