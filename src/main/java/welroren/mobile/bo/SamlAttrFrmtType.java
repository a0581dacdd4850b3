package welroren.mobile.bo;

import seltato.Entity;

/**
 * A SAML attribute or NameID format, e.g.
 * urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress. Read-only.
 */
public class SamlAttrFrmtType extends Entity {

	private static final long serialVersionUID = 20240101004L;

	private static final String[] attributeNames = { "name" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isEditable() {
		return false;
	}
}
