/*
 * Holds a user's account at a remote signature provider as an Entity: the identifier and user
 * name, the phone number, the provider type, the reported identity state beside the minimum state
 * and whether it suffices, whether signing is possible, and until when the account is valid, tied
 * to an org, a user and an external user name. The setters and getters only store and return the
 * values; nothing here compares identityState with minimumIdentityState, so
 * identityStateSufficient is whatever the caller sets.
 */
package welroren.secpki.bo;

import java.util.Date;
import seltato.Entity;

public class RemSigProvAccnt extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String phoneNumber;
	private Long accountId;
	private String identifierId;
	private Integer providerType;
	private String username;
	private String identityState;
	/**
	 * Boxed, so null means the sufficiency or signing status was never set, which differs from
	 * false.
	 */
	private Boolean identityStateSufficient;
	private String minimumIdentityState;
	private Boolean signingPossible;
	private Date validUntil;
	private Long orgId;
	private Long userIdId;
	private String externalUsername;

	private static final String[] attributeNames = { "accountId", "identifierId", "providerType", "username", "identityState", "identityStateSufficient", "minimumIdentityState", "signingPossible", "validUntil", "phoneNumber", "orgId", "userIdId", "externalUsername" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getAccountId()
	{
		return accountId;
	}

	public String getIdentifierId()
	{
		return identifierId;
	}

	public void setIdentifierId(String identifierId)
	{
		this.identifierId = identifierId;
	}

	public Integer getProviderType()
	{
		return providerType;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setIdentityState(String identityState)
	{
		this.identityState = identityState;
	}

	public void setIdentityStateSufficient(Boolean identityStateSufficient)
	{
		this.identityStateSufficient = identityStateSufficient;
	}

	public void setMinimumIdentityState(String minimumIdentityState)
	{
		this.minimumIdentityState = minimumIdentityState;
	}

	public void setSigningPossible(Boolean signingPossible)
	{
		this.signingPossible = signingPossible;
	}

	public void setValidUntil(Date validUntil)
	{
		this.validUntil = validUntil;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public void setProviderType(Integer providerType)
	{
		this.providerType = providerType;
	}
}
