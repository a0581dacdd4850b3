/*
 * Holds an organisation's SMS sending settings, keyed by orgId: a Nexmo key and signature secret,
 * a sender name or number, a WebSMS token and per-message limit, and when the settings last
 * changed.
 */
package welroren.user.bo;

import java.util.Date;
import seltato.Entity;

public class SmsProvConfig extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String nexmoApiKey;
	private String nexmoReqSigSecret;
	private Long orgId;
	private String senderNameOrNmbr;
	private String webSmsAccessToken;
	private Date dateChanged;
	private Long webSmsMaxSmsPerMsg;

	/**
	 * Names all seven fields; the Nexmo, sender and token fields have getters only, while
	 * dateChanged and webSmsMaxSmsPerMsg have setters only.
	 */
	private static final String[] attributeNames = { "nexmoApiKey", "nexmoReqSigSecret", "orgId", "senderNameOrNmbr", "webSmsAccessToken", "dateChanged", "webSmsMaxSmsPerMsg" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getNexmoApiKey()
	{
		return nexmoApiKey;
	}

	public String getNexmoReqSigSecret()
	{
		return nexmoReqSigSecret;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getSenderNameOrNmbr()
	{
		return senderNameOrNmbr;
	}

	public String getWebSmsAccessToken()
	{
		return webSmsAccessToken;
	}

	public void setDateChanged(Date dateChanged)
	{
		this.dateChanged = dateChanged;
	}

	public void setWebSmsMaxSmsPerMsg(Long webSmsMaxSmsPerMsg)
	{
		this.webSmsMaxSmsPerMsg = webSmsMaxSmsPerMsg;
	}
}
