/*
 * Holds one smartcard's record: hardware and firmware versions, maker, model, serial number, PIN
 * length bounds, security officer PIN, profile and owner IDs, status, creation date and a ticket
 * with its date. Most fields have both a getter and a setter. Status has only a getter,
 * pinEncrypted only a boolean reader, and the creation date and ticket fields only setters.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;
import seltato.Entity;

public class Smartcard extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String firmwareVersion;
	private String hardwareVersion;
	private String manufacturer;
	private Long maxPinLen;
	private Long minPinLen;
	private String model;
	private String securityOfficerPin;
	private String serialNumber;
	private Long smartcardProfileId;
	private Integer status;
	private Long userIdId;
	private Boolean pinEncrypted;
	private Date dateCreated;
	private String ticket;
	private Date ticketDate;

	/**
	 * Fifteen names, one per field and in declaration order.
	 */
	private static final String[] attributeNames = { "firmwareVersion", "hardwareVersion", "manufacturer", "maxPinLen", "minPinLen", "model", "securityOfficerPin", "serialNumber", "smartcardProfileId", "status", "userIdId", "pinEncrypted", "dateCreated", "ticket", "ticketDate" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getFirmwareVersion()
	{
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	public String getHardwareVersion()
	{
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion)
	{
		this.hardwareVersion = hardwareVersion;
	}

	public String getManufacturer()
	{
		return manufacturer;
	}

	public void setManufacturer(String manufacturer)
	{
		this.manufacturer = manufacturer;
	}

	/**
	 * Returns null if the bound was never set.
	 */
	public Long getMaxPinLen()
	{
		return maxPinLen;
	}

	public void setMaxPinLen(Long maxPinLen)
	{
		this.maxPinLen = maxPinLen;
	}

	public Long getMinPinLen()
	{
		return minPinLen;
	}

	public void setMinPinLen(Long minPinLen)
	{
		this.minPinLen = minPinLen;
	}

	public String getModel()
	{
		return model;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public String getSecurityOfficerPin()
	{
		return securityOfficerPin;
	}

	public void setSecurityOfficerPin(String securityOfficerPin)
	{
		this.securityOfficerPin = securityOfficerPin;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public Long getSmartcardProfileId()
	{
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId)
	{
		this.smartcardProfileId = smartcardProfileId;
	}

	/**
	 * No setter in this class fills status, so callers must allow for null.
	 */
	public Integer getStatus()
	{
		return status;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	/**
	 * An unset flag counts as false, since null and FALSE both give false.
	 */
	public boolean isPinEncrypted()
	{
		return Boolean.TRUE.equals(pinEncrypted);
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public void setTicket(String ticket)
	{
		this.ticket = ticket;
	}

	public void setTicketDate(Date ticketDate)
	{
		this.ticketDate = ticketDate;
	}
}
