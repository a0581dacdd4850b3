/*
 * Holds one e-mail group record as plain fields: owning organisation, group type, names, sender
 * address and SMS sender, layout settings with logo, alignment and colours, and the IDs of the
 * message label and footer lines and links. defAttributes hands the base entity the list of
 * attribute names. The getters and setters read and write the fields directly, with no checks or
 * copies. A few extra setters (group type, modification date, table alias) only forward to the
 * main setters or to the base entity.
 */
package welroren.bo;

import java.util.Date;

import seltato.Entity;

/** An e-mail group: the set of e-mail templates of an organisation for a kind of mail, with the layout its mails are sent in. */
public class EMailGroup extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * The list that defAttributes returns; its order is the order in which the attributes are
	 * listed to callers.
	 */
	private static final String[] attributeNames = { "orgId", "eMailGroupTypeId", "displayName", "description", "defaultGroup", "creationDate", "lastModified", "senderAddress", "senderSms", "customLayout", "logo", "logoHorizontalAlign", "logoVerticalAlign", "backgroundColor", "highlightColor", "textColor", "messageLabelId", "footerLine1Id", "footerLine2Id", "footerLine3Id", "footerLine4Id", "footerLine5Id", "footerLink1LabelId", "footerLink1TargetId", "footerLink1UrlId", "footerLink2LabelId", "footerLink2UrlId", "name", "shortName", "lastModifiedBy" };

	private Long orgId;
	private Long eMailGroupTypeId;
	private String displayName;
	private String description;
	/**
	 * A Boolean that may be null; isDefaultGroup below reads null as false.
	 */
	private Boolean defaultGroup;
	private Date creationDate;
	private Date lastModified;
	private String senderAddress;
	private String senderSms;
	private Boolean customLayout;
	/**
	 * Stored and returned as the same array, so a caller that changes the returned bytes changes
	 * this record.
	 */
	private byte[] logo;
	/**
	 * Integer codes that may be null; no range is checked here.
	 */
	private Integer logoHorizontalAlign;
	private Integer logoVerticalAlign;
	private String backgroundColor;
	private String highlightColor;
	private String textColor;
	/**
	 * These hold Long IDs rather than texts, one per message label, footer line and footer link
	 * part.
	 */
	private Long messageLabelId;
	private Long footerLine1Id;
	private Long footerLine2Id;
	private Long footerLine3Id;
	private Long footerLine4Id;
	private Long footerLine5Id;
	/**
	 * Link 1 has label, target and URL IDs; link 2 has only label and URL IDs.
	 */
	private Long footerLink1LabelId;
	private Long footerLink1TargetId;
	private Long footerLink1UrlId;
	private Long footerLink2LabelId;
	private Long footerLink2UrlId;
	private Long lastModifiedBy;

	/**
	 * Returns the shared static array itself, the same for every instance.
	 */
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Long getEMailGroupTypeId() { return eMailGroupTypeId; }
	public void setEMailGroupTypeId(Long eMailGroupTypeId) { this.eMailGroupTypeId = eMailGroupTypeId; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public Boolean getDefaultGroup() { return defaultGroup; }
	public void setDefaultGroup(Boolean defaultGroup) { this.defaultGroup = defaultGroup; }
	/**
	 * Null-safe form of getDefaultGroup: null or false both give false.
	 */
	public boolean isDefaultGroup() { return Boolean.TRUE.equals(defaultGroup); }
	public Date getCreationDate() { return creationDate; }
	public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
	public Date getLastModified() { return lastModified; }
	public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
	public String getSenderAddress() { return senderAddress; }
	public void setSenderAddress(String senderAddress) { this.senderAddress = senderAddress; }
	public String getSenderSms() { return senderSms; }
	public void setSenderSms(String senderSms) { this.senderSms = senderSms; }
	public Boolean getCustomLayout() { return customLayout; }
	public void setCustomLayout(Boolean customLayout) { this.customLayout = customLayout; }
	public byte[] getLogo() { return logo; }
	public void setLogo(byte[] logo) { this.logo = logo; }
	public Integer getLogoHorizontalAlign() { return logoHorizontalAlign; }
	public void setLogoHorizontalAlign(Integer logoHorizontalAlign) { this.logoHorizontalAlign = logoHorizontalAlign; }
	public Integer getLogoVerticalAlign() { return logoVerticalAlign; }
	public void setLogoVerticalAlign(Integer logoVerticalAlign) { this.logoVerticalAlign = logoVerticalAlign; }
	public String getBackgroundColor() { return backgroundColor; }
	public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
	public String getHighlightColor() { return highlightColor; }
	public void setHighlightColor(String highlightColor) { this.highlightColor = highlightColor; }
	public String getTextColor() { return textColor; }
	public void setTextColor(String textColor) { this.textColor = textColor; }
	public Long getMessageLabelId() { return messageLabelId; }
	public void setMessageLabelId(Long messageLabelId) { this.messageLabelId = messageLabelId; }
	public Long getFooterLine1Id() { return footerLine1Id; }
	public void setFooterLine1Id(Long footerLine1Id) { this.footerLine1Id = footerLine1Id; }
	public Long getFooterLine2Id() { return footerLine2Id; }
	public void setFooterLine2Id(Long footerLine2Id) { this.footerLine2Id = footerLine2Id; }
	public Long getFooterLine3Id() { return footerLine3Id; }
	public void setFooterLine3Id(Long footerLine3Id) { this.footerLine3Id = footerLine3Id; }
	public Long getFooterLine4Id() { return footerLine4Id; }
	public void setFooterLine4Id(Long footerLine4Id) { this.footerLine4Id = footerLine4Id; }
	public Long getFooterLine5Id() { return footerLine5Id; }
	public void setFooterLine5Id(Long footerLine5Id) { this.footerLine5Id = footerLine5Id; }
	public Long getFooterLink1LabelId() { return footerLink1LabelId; }
	public void setFooterLink1LabelId(Long footerLink1LabelId) { this.footerLink1LabelId = footerLink1LabelId; }
	public Long getFooterLink1TargetId() { return footerLink1TargetId; }
	public void setFooterLink1TargetId(Long footerLink1TargetId) { this.footerLink1TargetId = footerLink1TargetId; }
	public Long getFooterLink1UrlId() { return footerLink1UrlId; }
	public void setFooterLink1UrlId(Long footerLink1UrlId) { this.footerLink1UrlId = footerLink1UrlId; }
	public Long getFooterLink2LabelId() { return footerLink2LabelId; }
	public void setFooterLink2LabelId(Long footerLink2LabelId) { this.footerLink2LabelId = footerLink2LabelId; }
	public Long getFooterLink2UrlId() { return footerLink2UrlId; }
	public void setFooterLink2UrlId(Long footerLink2UrlId) { this.footerLink2UrlId = footerLink2UrlId; }

	/**
	 * Both overloads set eMailGroupTypeId; a call with an int such as setGroupType(2) widens to
	 * long and so takes the primitive overload, which boxes the value.
	 */
	public void setGroupType(Long groupType) { setEMailGroupTypeId(groupType); }
	public void setGroupType(long groupType) { setEMailGroupTypeId(groupType); }
	/**
	 * Another name for setLastModified; both write the same field.
	 */
	public void setModificationDate(Date date) { setLastModified(date); }
	public Long getLastModifiedBy() { return lastModifiedBy; }
	public void setLastModifiedBy(Long lastModifiedBy) { this.lastModifiedBy = lastModifiedBy; }
	/**
	 * Forwards to the base entity's setTableName.
	 */
	public void setTableAlias(String alias) { setTableName(alias); }
}
