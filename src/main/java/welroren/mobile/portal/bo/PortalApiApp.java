/*
 * Holds one application ID string, the only attribute defAttributes names.
 */
package welroren.mobile.portal.bo;

import seltato.Entity;

public class PortalApiApp extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	/**
	 * Stored as given, with no format or uniqueness check here.
	 */
	private String applicationId;

	private static final String[] attributeNames = { "applicationId" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	public void setApplicationId(String applicationId)
	{
		this.applicationId = applicationId;
	}
}
