package seltato;

import java.util.Objects;

/**
 * A key of Issuer Distinguished Name and key identifier. This is used for
 * lookups of X.509 certificate chains. A key without key identifier never
 * equals a key with one.
 */
public class IssuerKey {
  private DistinguishedName issuer;
  private ByteKey keyIdentifier;
  private int hash;

  /**
   * Construct a new key based on issuer and keyIdentifier.
   * @param issuer issuer DN.
   * @param keyIdentifier key identifier, may be null.
   */
  public IssuerKey(DistinguishedName issuer, byte[] keyIdentifier) {
    Objects.requireNonNull(issuer, "Issuer null");
    this.issuer = issuer;
    hash = issuer.hashCode();
    if(null != keyIdentifier) {
      this.keyIdentifier = new ByteKey(keyIdentifier);
      hash ^= this.keyIdentifier.hashCode();
    }
  }

  /**
   * Compare two keys against each other for equality.
   * @param key the DN and keyIdentifier key.
   * @return true if both the issuer and key identifier are equal.
   */
  @Override
  public boolean equals(Object key) {
    if(!(key instanceof IssuerKey)) return false;
    IssuerKey key2 = (IssuerKey)key;
    if(!key2.issuer.equals(issuer)) return false;
    // The key identifiers must both be NULL or both not be NULL.
    if((key2.keyIdentifier == null) != (keyIdentifier == null)) return false;
    if(keyIdentifier != null) return keyIdentifier.equals(key2.keyIdentifier);
    return true;
  }

  /**
   * Get a hashcode of this key, combined from the issuer and the key
   * identifier.
   * @return the hash code for this key.
   */
  @Override
  public int hashCode() {
    return hash;
  }
}
