package welroren.dave.bo;

import seltato.DatabaseException;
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

	/** Matches the entries whose attributes begin with the values set in the template. */
	public void setLikeTemplate(UsrCrtNameAttr template) {
		for (String a : attributeNames) {
			Object value = template.getAttribute(a);
			if (value != null) {
				try {
					addCondition(a, LIKE, value + "%");
				} catch (DatabaseException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
	}

	/** A search reads every attribute. */
	public void setQueryAll() {
		setFieldSelection(null);
		setRequestedFields(null);
	}
}
