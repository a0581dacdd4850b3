/*
 * Holds a bundle's tags and label, and gives each instance a numeric id taken from a static
 * counter when it is built.
 */
package seltato;

import java.io.Serializable;

public class IdentifiedBundle implements Serializable
 {
  private static final long serialVersionUID=20190924001L;
  private String[] tags;
  private String label;
  
  private long id;

  /**
   * Shared by every instance; the first bundle built gets id 1, the next gets 2.
   */
  private static long nextId = 1;
  private BundleEntry[] entries;
  private String name;
  private boolean enabled;


  public IdentifiedBundle(String[] tags, String label)
   {
    this.tags = tags;
    this.label = label;
    // Post-increment stores the current counter value, then advances it.
    this.id = nextId++;
   }

  public long getId()
   {
    return id;
   }

  public BundleEntry[] getEntries()
   {
    return entries;
   }

  public String getName()
   {
    return name;
   }

  public boolean isEnabled()
   {
    return enabled;
   }
 }
