/*
 * Holds one font of an organisation's theme as an entity: its name, MIME type, raw bytes and a
 * font value, with attributeNames listing these fields in declaration order.
 */
package welroren.bo;

import seltato.Entity;

/** A font of an organisation's theme, which its pages and documents use. */
public class OrgThemeFont extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "orgId", "name", "mimeType", "data", "fontValue" };

	private Long orgId;
	private String name;
	private String mimeType;
	/**
	 * getData and setData hand over the array itself, not a copy, so changing its contents
	 * afterwards changes this entity's data.
	 */
	private byte[] data;
	private String fontValue;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public byte[] getData() { return data; }
	public void setData(byte[] data) { this.data = data; }
	public void setFontValue(String fontValue) { this.fontValue = fontValue; }
}
