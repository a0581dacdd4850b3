/*
 * Links a ConfigImpExport record, by configImpExportId, to the name of one affected table. The
 * entry can't be edited and is not audited.
 */
package welroren.bo;

import seltato.Entity;

public class CnfgImpExpTables extends Entity {

	private static final long serialVersionUID = 20210712001L;

	/**
	 * Names are in lower camel case, matching the field names exactly.
	 */
	private static final String[] attributeNames = { "configImpExportId", "affectedTable" };

	private Long configImpExportId;

	private String affectedTable;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public boolean isAuditable() {
		return false;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}

	public void setConfigImpExportId(Long configImpExportId) {
		this.configImpExportId = configImpExportId;
	}

	public void setAffectedTable(String affectedTable) {
		this.affectedTable = affectedTable;
	}
	
}
