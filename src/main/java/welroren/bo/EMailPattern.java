/*
 * Holds one e-mail template record: organisation and effective organisation, group, template type,
 * language, name, description, subject, message bytes, state flags and change data. Many extra
 * accessors give other names to the same fields, so several getters read one field and several
 * setters write it. setOrderByExample builds an order list from the attributes that an example
 * record has set.
 */
package welroren.bo;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import seltato.DatabaseException;
import seltato.Entity;

/** An e-mail template: subject and message of one type of mail in one language, in an e-mail group of an organisation. */
public class EMailPattern extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "orgId", "effectiveOrgId", "eMailGroupId", "eMailPttrnTypeId", "languageId", "patternName", "description", "subject", "message", "active", "changed", "customized", "lastModified", "lastModifiedBy" };

	private Long orgId;
	private Long effectiveOrgId;
	private Long eMailGroupId;
	/**
	 * The type ID is an Integer, unlike the Long IDs around it, so its setters take Integer.
	 */
	private Integer eMailPttrnTypeId;
	private Long languageId;
	private String patternName;
	private String description;
	private String subject;
	/**
	 * The message body as bytes; setText fills it with UTF-8.
	 */
	private byte[] message;
	private Boolean active;
	private Boolean changed;
	private Boolean customized;
	private Date lastModified;
	private Long lastModifiedBy;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public Long getEffectiveOrgId() { return effectiveOrgId; }
	public void setEffectiveOrgId(Long effectiveOrgId) { this.effectiveOrgId = effectiveOrgId; }
	public Long getEMailGroupId() { return eMailGroupId; }
	public void setEMailGroupId(Long eMailGroupId) { this.eMailGroupId = eMailGroupId; }
	public Integer getEMailPttrnTypeId() { return eMailPttrnTypeId; }
	public void setEMailPttrnTypeId(Integer eMailPttrnTypeId) { this.eMailPttrnTypeId = eMailPttrnTypeId; }
	public Long getLanguageId() { return languageId; }
	public void setLanguageId(Long languageId) { this.languageId = languageId; }
	public String getPatternName() { return patternName; }
	public void setPatternName(String patternName) { this.patternName = patternName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public byte[] getMessage() { return message; }
	public void setMessage(byte[] message) { this.message = message; }
	public Boolean getActive() { return active; }
	public void setActive(Boolean active) { this.active = active; }
	public Boolean getChanged() { return changed; }
	public void setChanged(Boolean changed) { this.changed = changed; }
	public Boolean getCustomized() { return customized; }
	public void setCustomized(Boolean customized) { this.customized = customized; }
	public Date getLastModified() { return lastModified; }
	public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
	public Long getLastModifiedBy() { return lastModifiedBy; }
	public void setLastModifiedBy(Long lastModifiedBy) { this.lastModifiedBy = lastModifiedBy; }

	/**
	 * Maps the template ID onto the base entity's ID.
	 */
	public Long getEmailPatternId() { return getId(); }
	public void setEmailPatternId(Long id) { setId(id); }
	public Long getEmailGroupId() { return getEMailGroupId(); }
	public void setEmailGroupId(Long groupId) { setEMailGroupId(groupId); }
	public Integer getEmailPatternTypeId() { return getEMailPttrnTypeId(); }
	public void setEmailPatternTypeId(Integer typeId) { setEMailPttrnTypeId(typeId); }
	public void setPatternTypeId(Integer typeId) { setEMailPttrnTypeId(typeId); }
	/**
	 * setLanguageId(5) with an int picks this exact match over the Long overload, then boxes the
	 * value and calls it.
	 */
	public void setLanguageId(int languageId) { setLanguageId(Long.valueOf(languageId)); }
	public void setModificationDate(Date date) { setLastModified(date); }
	/**
	 * getBody, getContent and getMessage all return the same array, and their setters all write
	 * it.
	 */
	public byte[] getBody() { return getMessage(); }
	public void setBody(byte[] body) { setMessage(body); }
	public byte[] getContent() { return getMessage(); }
	public void setContent(byte[] content) { setMessage(content); }
	/**
	 * Null stays null; otherwise the text is stored as UTF-8, so "é" becomes two bytes.
	 */
	public void setText(String text) { setMessage(text == null ? null : text.getBytes(StandardCharsets.UTF_8)); }
	public void setSelectTemplate(EMailPattern selection) { setFieldSelection(selection); }

	/** Orders a search by the attributes that the example sets. */
	public void setOrderByExample(EMailPattern example) throws DatabaseException
	{
		// Walks the attributes in defAttributes order and appends, comma-separated, each one the
		// example has set; e.g. subject and languageId set gives "languageId, subject", and an
		// example with nothing set gives an empty string.
		StringBuilder order = new StringBuilder();
		for (String attribute : example.defAttributes())
			if (example.getAttribute(attribute) != null)
				order.append(order.length() > 0 ? ", " : "").append(attribute);
		setOrderBy(order.toString());
	}
}
