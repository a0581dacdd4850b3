/*
 * Places a certificate profile on a smartcard together with a certificate label and a key label;
 * all three fields can only be set here.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class SmartCrdCertProf extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String certLabel;
	private Long certProfileId;
	private String keyLabel;

	private static final String[] attributeNames = { "certLabel", "certProfileId", "keyLabel" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void setCertLabel(String certLabel)
	{
		this.certLabel = certLabel;
	}

	public void setCertProfileId(Long certProfileId)
	{
		this.certProfileId = certProfileId;
	}

	public void setKeyLabel(String keyLabel)
	{
		this.keyLabel = keyLabel;
	}
}
