/*
 * Describes a smartcard profile: its name, token label, default security officer PIN, whether user
 * PINs are random, user PIN length, organisation and an active flag. The active flag has only a
 * getter, profileName is read through getName, and the remaining five fields have only setters.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class SmartcardProfile extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Boolean active;
	private String defaultSecOfficerPin;
	private Boolean genRandomUserPin;
	private Long orgId;
	private String profileName;
	private String tokenLabel;
	private Long userPinLen;

	private static final String[] attributeNames = { "active", "defaultSecOfficerPin", "genRandomUserPin", "orgId", "profileName", "tokenLabel", "userPinLen" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Returns the stored Boolean, or null if it was never set.
	 */
	public Boolean getActive()
	{
		return active;
	}

	public void setDefaultSecOfficerPin(String defaultSecOfficerPin)
	{
		this.defaultSecOfficerPin = defaultSecOfficerPin;
	}

	public void setGenRandomUserPin(Boolean genRandomUserPin)
	{
		this.genRandomUserPin = genRandomUserPin;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setProfileName(String profileName)
	{
		this.profileName = profileName;
	}

	/** The profile's name is its profileName. */
	@Override
	public String getName()
	{
		return profileName;
	}

	public void setTokenLabel(String tokenLabel)
	{
		this.tokenLabel = tokenLabel;
	}

	public void setUserPinLen(Long userPinLen)
	{
		this.userPinLen = userPinLen;
	}
}
