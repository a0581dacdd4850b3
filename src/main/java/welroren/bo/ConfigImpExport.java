/*
 * Stores one configuration import or export record: its JSON payload as bytes, the organisation it
 * belongs to, and whether it was imported.
 */
package welroren.bo;

import seltato.Entity;

public class ConfigImpExport extends Entity {

	private static final long serialVersionUID = 20210712002L;

	private static final String[] attributeNames = { "dateCreated", "imported", "export", "json", "orgId" };

	private Boolean exported = false;

	/**
	 * Defaults to true, so a new record counts as an import until setExported(true) or
	 * setImported(false) is called.
	 */
	private Boolean imported = true;

	private byte[] json;

	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Records the direction only through imported, as its opposite: setExported(true) sets
	 * imported to false. A null argument throws a NullPointerException when it is unboxed.
	 */
	public void setExported(Boolean exported) {
		this.setImported(!exported);
	}

	public void setImported(Boolean imported) {
		this.imported = imported;
	}

	public byte[] getJson() {
		return json;
	}

	public void setJson(byte[] json) {
		this.json = json;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
