package seltato;

import java.util.Objects;

import welroren.user.bo.UserId;

/**
 * Key for an entry returned from the permission cache
 *
 */
public class PermissionCacheKey {
  private String name;
  private Long userId;
  private boolean granted;

  /**
   * Creates a key.
   * @param name name of the process in permission cache
   * @param userId id of user
   * @param granted or denied
   */
  public PermissionCacheKey(String name, UserId userId, boolean granted) {
    Objects.requireNonNull(name, "Data process name in permission cache must not be null");
    this.name = name;
    this.userId = userId == null ? null : userId.getId();
    this.granted = granted;
  }

  @Override
  public int hashCode() {
    // Name length fills the high bits and the low 32 bits of userId are OR-ed in. Denial sets the
    // sign bit. Example: "abc", user 5, granted gives (3<<16)|5 = 196613.
    int hash = (name.length() << 16);
    if (null != userId) hash |= userId;
    if (!granted)       hash |= (1 << 31);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
        return false;
    }
    if (!(obj instanceof PermissionCacheKey)) {
        return false;
    }
    final PermissionCacheKey other = (PermissionCacheKey) obj;
    
    // Two keys with null userId compare equal on that field. Null never equals a non-null id.
    if (other.userId == null) {
      if (this.userId != null) {
          return false;
      }
    }
    else {
      if (this.userId == null) {
          return false;
      }
      if (!Objects.equals(this.userId, other.userId)) {
          return false;
      }
    }
    
    if (!Objects.equals(this.name, other.name)) {
      return false;
    }
    if (other.granted != this.granted) {
      return false;
    }
    return true;
  }
}
