/*
 * Describes a soft sign unit as an Entity: its certificate as two byte arrays, the holder name, an
 * RSA private key, owner and unit IDs, the activation date, a download ticket with its creation
 * time, and two seal flags. Some fields can only be read here; orgId, active, the two unit IDs,
 * the seal flags and the ticket have setters.
 */
package welroren.secpki.bo;

import java.util.Date;
import seltato.Entity;
import seltato.RsaPrivateKey;

public class SoftSignUnit extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Date activationDate;
	private Boolean active;
	/**
	 * certificate and certificateBytes are separate arrays, and nothing here keeps them in step;
	 * both getters return the stored array itself.
	 */
	private byte[] certificate;
	private byte[] certificateBytes;
	private String holderName;
	private Long orgId;
	/**
	 * getPrivateKey returns this key object itself, not a copy.
	 */
	private RsaPrivateKey privateKey;
	private Long secSignIdId;
	private Long signUnitId;
	/**
	 * softSignUnitId is not one of the names in attributeNames, unlike signUnitId.
	 */
	private Long softSignUnitId;
	private Date ticketCreationTime;
	private Long userIdId;
	private Boolean digitalSeal;
	private String downloadTicket;
	private Boolean sealOnly;

	/**
	 * privateKey comes last here, so the order of this list differs from the order in which the
	 * fields are declared.
	 */
	private static final String[] attributeNames = { "activationDate", "active", "certificate", "certificateBytes", "holderName", "orgId", "secSignIdId", "signUnitId", "ticketCreationTime", "userIdId", "digitalSeal", "downloadTicket", "sealOnly", "privateKey" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/** A soft sign unit is named by its holder. */
	@Override
	public String getName()
	{
		// Returns null when no holder name has been set.
		return holderName;
	}

	public Date getActivationDate()
	{
		return activationDate;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	public byte[] getCertificate()
	{
		return certificate;
	}

	public byte[] getCertificateBytes()
	{
		return certificateBytes;
	}

	public String getHolderName()
	{
		return holderName;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public RsaPrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public Long getSecSignIdId()
	{
		return secSignIdId;
	}

	public Long getSignUnitId()
	{
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId)
	{
		this.signUnitId = signUnitId;
	}

	public Long getSoftSignUnitId()
	{
		return softSignUnitId;
	}

	public void setSoftSignUnitId(Long softSignUnitId)
	{
		this.softSignUnitId = softSignUnitId;
	}

	public Date getTicketCreationTime()
	{
		return ticketCreationTime;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setDigitalSeal(Boolean digitalSeal)
	{
		this.digitalSeal = digitalSeal;
	}

	public void setDownloadTicket(String downloadTicket)
	{
		this.downloadTicket = downloadTicket;
	}

	public void setSealOnly(Boolean sealOnly)
	{
		this.sealOnly = sealOnly;
	}
}
