/*
 * Read-only bean for a certificate service's settings: an active flag, a login and password, a
 * profile name, a service URL, and sign unit and type IDs. defAttributes lists all seven fields,
 * each of which has a getter but no setter in this class.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class CertServiceMgr extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Boolean active;
	private String login;
	private String password;
	private String profileName;
	private String serviceUrl;
	private Long signUnitId;
	private Long typeId;

	private static final String[] attributeNames = { "active", "login", "password", "profileName", "serviceUrl", "signUnitId", "typeId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * The Boolean is returned as stored, so it is null when unset, and unboxing it then throws
	 * NullPointerException.
	 */
	public Boolean getActive()
	{
		return active;
	}

	public String getLogin()
	{
		return login;
	}

	public String getPassword()
	{
		return password;
	}

	public String getProfileName()
	{
		return profileName;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public Long getSignUnitId()
	{
		return signUnitId;
	}

	public Long getTypeId()
	{
		return typeId;
	}
}
