/*
 * Holds a folder status and its statusDate; "name" is listed as an attribute but has no field in
 * this class.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import seltato.Entity;

public class FolderStatus extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Date statusDate;

	private static final String[] attributeNames = { "name", "statusDate" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Date getStatusDate()
	{
		return statusDate;
	}

	public void setStatusDate(Date statusDate)
	{
		this.statusDate = statusDate;
	}
}
