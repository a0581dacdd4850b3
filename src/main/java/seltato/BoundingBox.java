/*
 * Holds a rectangle given by two opposite corners in either order, a z-order layer, a linked
 * Element and a flag that is set whenever the bounds change. The width, height and min/max
 * accessors normalise the corners, so callers need not know which corner is the smaller one.
 * overlaps compares two boxes only within the same layer and treats touching edges as overlapping.
 */
package seltato;

/**
 * class BoundingBox. 
 * 
 * Store boundingbox, zOrder and referenced element
 * 
 */
public class BoundingBox
{

// members
  
  // x1, y1 and x2, y2 - opposite corners
  
  private float x1;
  private float y1;
  private float x2;
  private float y2;
  private int zOrder;
  private Element element;
  /**
   * Starts false, is set by setBounds and grow, and is never cleared by this class.
   */
  private boolean modified;

  public BoundingBox (final Element element, final float x1, final float y1, final float x2, final float y2, final int zOrder)
  {
    this.element = element;
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.zOrder = zOrder;
  }


  public Element getElement()
  {
    return element;
  }


  public void setElement (final Element element)
  {
    this.element = element;
  }

  /**
   * The result is truncated to int, so corners at x 1.5 and 4.2 give a width of 2.
   */
  public int getWidth()
  {
    if (x2 > x1)
    { return ( (int) (x2 - x1)); }
    else
    { return ( (int) (x1 - x2)); }
  } // getWidth

  public int getHeight()
  {
    if (y2 > y1)
    { return ( (int) (y2 - y1)); }
    else
    { return ( (int) (y1 - y2)); }
  } // getHeight

  public float getMinX()
  {
    return (Math.min (x2, x1));
  } // getMinX

  public float getMinY()
  {
    return (Math.min (y2, y1));
  } // getMinY

  public float getMaxX()
  {
    return (Math.max (x2, x1));
  } // getMaxX

  public float getMaxY()
  {
    return (Math.max (y2, y1));
  } // getMaxY

  public int getZOrder()
  {
    return zOrder;
  }

  public void setZOrder (final int zOrder)
  {
    this.zOrder = zOrder;
  }


  public void setBounds(final float x1, final float y1, final float x2, final float y2)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.modified = true;
  }
  
  
  /**
   * Keeps the smaller corner on each axis fixed and moves the other to it plus dX or dY, so the
   * arguments set an absolute size rather than an increment; with x1=10, x2=4 and dX=3, x1 becomes
   * 7.
   */
  public void grow (final float dX, final float dY)
  {
    if (x2 > x1)
    {
      x2 = x1 + dX;
    }
    else
    {
      x1 = x2 + dX;
    }
    
    if (y2 > y1)
    {
      y2 = y1 + dY;
    }
    else
    {
      y1 = y2 + dY;
    }
    
    this.modified = true;
    
  }
  
  
  public boolean isModified()
  {
    return this.modified;
  }
  
  public final boolean overlaps (final BoundingBox b)
  {
    if (null == b)
    { return (false); }

    // Boxes on different layers never count as overlapping.
    if (getZOrder() != b.getZOrder())
    { return (false); }

    // Only the argument's size is tested, and truncation applies, so a box 0.6 wide counts as
    // empty and never overlaps.
    if (b.getWidth() == 0 || b.getHeight() == 0)
    { return (false); }

    // X

    float x;
    float w;
    float minX;
    float maxX;
    float minX2;
    float maxX2;

    x = getMinX();
    w = getMaxX() - x;
    minX = x;
    maxX = x + w;
    x = b.getMinX();
    w = b.getMaxX() - x;
    minX2 = x;
    maxX2 = x + w;

    // Two ranges overlap when either start lies inside the other; shared edges count, so [0,5] and
    // [5,9] overlap at 5.
    if (!((minX >= minX2 && minX <= maxX2) || (minX2 >= minX && minX2 <= maxX)))
    { return (false); }

    // Y

    float y;
    float h;
    float minY;
    float maxY;
    float minY2;
    float maxY2;

    y = getMinY();
    h = Math.abs (getMaxY() - y);
    minY = y;
    maxY = y + h;
    y = b.getMinY();
    h = Math.abs (b.getMaxY() - y);
    minY2 = y;
    maxY2 = y + h;

    return ((minY >= minY2 && minY <= maxY2) || (minY2 >= minY && minY2 <= maxY));
    
  } // overlaps


}
