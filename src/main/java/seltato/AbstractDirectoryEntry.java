/*
 * Base for directory entries that carry a nullable lifetime; the fixed value 2 is passed to the
 * service-group constructor as its last argument.
 */
package seltato;

public abstract class AbstractDirectoryEntry
    extends AbstractDirectoryServiceGroup {
  private Long lifetime;

  protected AbstractDirectoryEntry(Directory directory, String displayName, String name, Long id, Long lifetime) {
    super(directory, displayName, name, id, 2L);

    this.lifetime = lifetime;
  }

  public Long getLifetime() {
    return lifetime;
  }
}
