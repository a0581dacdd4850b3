package seltato;

import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * A user entry found at an LDAP server: its DN (null where a search did not return it), the
 * profile built from it (null where none was built) and its attributes, decoded to strings.
 */
public class LdapUserEntry {
	private final String dn;
	private final String accountAttribute;
	private final IdProfile profile;
	private final Map<String, List<String>> attributes;

	public LdapUserEntry(String dn, String accountAttribute, IdProfile profile, Map<String, List<String>> attributes) {
		this.dn = dn;
		this.accountAttribute = accountAttribute;
		this.profile = profile;
		this.attributes = attributes;
	}

	public String getDn() {
		return dn;
	}

	public Map<String, List<String>> getAttributes() {
		return attributes;
	}

	public IdProfile getProfile() {
		return profile;
	}

	public IdProfile toProfile() {
		return profile;
	}

	@Override
	public String toString() {
		return "LdapUserEntry [dn=" + dn + ", " + accountAttribute + "=" + attributes.get(accountAttribute) + "]";
	}
}
