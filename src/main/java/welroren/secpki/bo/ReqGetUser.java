package welroren.secpki.bo;

/**
 * A user query of the SecPKI service: the SecSign IDs or the user ids to look up.
 */
public class ReqGetUser
{
	private String[] secSignIds;
	private Long[] userIds;

	public String[] getSecSignIds()
	{
		return secSignIds;
	}

	public void setSecSignIds(String[] secSignIds)
	{
		this.secSignIds = secSignIds;
	}

	public Long[] getUserIds()
	{
		return userIds;
	}

	public void setUserIds(Long[] userIds)
	{
		this.userIds = userIds;
	}
}
