package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

/**
 * The history of the transaction releases: which third-party provider released a transaction of
 * a user through which REST endpoint, and whether it was accepted.
 */
public class TransRelHstry extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long userIdId;
	private Long apiUserIdId;
	private String tppName;
	private String restUrlEndpoint;
	private Date releaseDate;
	private Boolean accepted;
	private Date dateCreated;

	private static final String[] attributeNames = { "userIdId", "apiUserIdId", "tppName", "restUrlEndpoint", "releaseDate", "accepted", "dateCreated" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId() { return userIdId; }
	public Long getApiUserIdId() { return apiUserIdId; }
	public String getTppName() { return tppName; }
	public String getRestUrlEndpoint() { return restUrlEndpoint; }
	public Date getReleaseDate() { return releaseDate; }
	public Boolean getAccepted() { return accepted; }
	@Override
	public Date getDateCreated() { return dateCreated; }
}
