/*
 * Parses an LDAP search result reference into an array of URL strings, one per element, keeping
 * their order; encoding always throws.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SearchResultReference extends LdapMessage {

  private String[] references;

  public SearchResultReference(int messageId, AsnSequence sequence) throws LdapException {
    super(messageId);
    List<String> temp = new ArrayList<String>();
    for (int i = 0; i < sequence.size(); i++) {
      // Any failure on any element aborts the whole parse, logging the cause and keeping only its
      // message.
      try {
        temp.add(new String(sequence.getElement(i).getContent(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        Log.error(e);
        throw new LdapException("Could not parse LDAP SearchResultReference: " + e.getMessage());
      }
    }
    this.references = temp.toArray(new String[0]);
  }

  /* (non-Javadoc)
   * @see LdapMessage#encodeProtocolOp()
   */
  @Override
protected AsnTaggedElement encodeProtocolOp() throws LdapException {
    throw new LdapException("LDAP server side not implemented (LDAPServerSearchResultReference)");
  }

  /**
   * @return Returns the references.
   */
  public String[] getReferences() {
    return this.references;
  }
}
