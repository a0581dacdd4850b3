package welroren.dave.bo;

import seltato.Entity;

/**
 * Name attribute that a user certificate's subject may hold: its name and OID.
 */
public class UsrCrtNameAttr extends Entity {

	private static final long serialVersionUID = 1L;

	private static final String[] attributeNames = { "name", "oid" };

	private String oid;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}
}
