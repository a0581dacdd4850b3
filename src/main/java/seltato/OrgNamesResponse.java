package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The names of the organisations.
 */
public class OrgNamesResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100204L;

	private String[] orgNames;
	private Long[] orgIds;

	public OrgNamesResponse()
	{
	}

	public OrgNamesResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public String[] getOrgNames()
	{
		return orgNames;
	}

	public void setOrgNames(String[] orgNames)
	{
		this.orgNames = orgNames;
	}

	/** The IDs of the organisations, in the order of their names. */
	public Long[] getOrgIds()
	{
		return orgIds;
	}

	public void setOrgIds(Long[] orgIds)
	{
		this.orgIds = orgIds;
	}
}
