/*
 * Holds one theme image of an organisation as an entity: a name, a MIME type and the raw bytes,
 * listed in attributeNames in field order.
 */
package welroren.bo;

import seltato.Entity;

/** An image of an organisation's theme: a logo, the favicon or the login image. */
public class OrgThemeImage extends Entity
{
	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "orgId", "name", "mimeType", "data" };

	private Long orgId;
	private String name;
	private String mimeType;
	private byte[] data;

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
	/**
	 * Returns the stored array itself; a caller that writes into it alters this image's data.
	 */
	public byte[] getData() { return data; }
	public void setData(byte[] data) { this.data = data; }
}
