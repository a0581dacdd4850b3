/*
 * Records one identity verification as an Entity: the identification ID and type, the client's IP
 * address and user agent, when it started and until when it is valid, the provider type, and the
 * org, user and external user name it belongs to. Its own ID is the Entity base ID, exposed under
 * a class-specific name by getIdentVerifyHstryId and setIdentVerifyHstryId, so it has no field or
 * attribute name of its own.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;

public class IdentVerifyHstry extends Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * Each name matches one field below; the row ID is left out because getId and setId of the
	 * Entity base hold it.
	 */
	private static final String[] attributeNames = { "identificationId", "identificationType", "ipAddress", "startDate", "userAgent", "validUntil", "providerType", "orgId", "userIdId", "externalUsername" };

	private String identificationId;
	private String identificationType;
	private String ipAddress;
	private Date startDate;
	private String userAgent;
	private Date validUntil;
	private Integer providerType;
	private Long orgId;
	private Long userIdId;
	private String externalUsername;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Delegates to getId, so this value and getId can never differ.
	 */
	public Long getIdentVerifyHstryId() {
		return getId();
	}

	public void setIdentVerifyHstryId(Long id) {
		setId(id);
	}

	public String getIdentificationId() {
		return identificationId;
	}

	public void setIdentificationId(String identificationId) {
		this.identificationId = identificationId;
	}

	public String getIdentificationType() {
		return identificationType;
	}

	public void setIdentificationType(String identificationType) {
		this.identificationType = identificationType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public Integer getProviderType() {
		return providerType;
	}

	public void setProviderType(Integer providerType) {
		this.providerType = providerType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getExternalUsername() {
		return externalUsername;
	}

	public void setExternalUsername(String externalUsername) {
		this.externalUsername = externalUsername;
	}

//-- extra
//-- end extra
}
