/*
 * Map key built from a shared link, an optional label and a client address; keys that differ in
 * any one of them, such as the same link and label from two addresses, are unequal. hashCode and
 * equals use the same three fields, and a null label equals only another null label.
 */
package seltato;

import java.net.InetAddress;

/**
 * Unique key for shared access. Identifies a particular exchange
 * from a particular client with a particular grant.
 */
public class SharedLinkKey
{
  private String sharedLink;
  private String label;
  private InetAddress clientAddress;

  public SharedLinkKey(String aSharedLink, String aLabel, InetAddress aClientAddress)
  {
    // Link and address are required; label may be null.
    if( aSharedLink == null )
    {
      throw new NullPointerException("The specified shared access link is null");
    }
    if( aClientAddress == null)
    {
      throw new NullPointerException("The specified client address is null");
    }
    this.sharedLink = aSharedLink;
    this.label = aLabel;
    this.clientAddress = aClientAddress;
  }

  @Override
  public int hashCode()
  {
    // XOR of the field hashes; a null label contributes nothing.
    int hashCode = sharedLink.hashCode() ^ clientAddress.hashCode();
    if( null != label )
    {
      hashCode ^= label.hashCode();
    }
    return hashCode;
  }

  @Override
  public boolean equals(Object obj)
  {
    SharedLinkKey sl = (SharedLinkKey)obj;
    if( !sl.sharedLink.equals(sharedLink) )
    {
      return false;
    }
    if( !sl.clientAddress.equals(clientAddress) )
    {
      return false;
    }
    if( null == label )
    {
      return (null == sl.label);
    }
    if( null == sl.label )
    {
      return false;
    }
    return label.equals(sl.label);
  }
}
