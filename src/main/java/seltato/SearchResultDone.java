/*
 * Parse-only end-of-search result whose fields come from LdapResult; encoding always throws.
 */
package seltato;

public class SearchResultDone extends LdapResult {
  public SearchResultDone(int messageId, AsnSequence sequence) throws LdapException {
    super(messageId, sequence);
  }

  @Override
protected AsnTaggedElement encodeProtocolOp() throws LdapException {
    throw new LdapException("LDAP server side not implemented (LDAPServerSearchResultDone)");
  }
}
