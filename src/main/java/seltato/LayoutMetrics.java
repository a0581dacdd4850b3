package seltato;

/**
 * The heights of the side menu's header and of its three entries.
 */
public class LayoutMetrics
{
	private final int headerHeight;
	private final int item1Height;
	private final int item2Height;
	private final int item3Height;

	public LayoutMetrics(int headerHeight, int item1Height, int item2Height, int item3Height)
	{
		this.headerHeight = headerHeight;
		this.item1Height = item1Height;
		this.item2Height = item2Height;
		this.item3Height = item3Height;
	}

	public int getHeaderHeight()
	{
		return headerHeight;
	}

	public int getItem1Height()
	{
		return item1Height;
	}

	public int getItem2Height()
	{
		return item2Height;
	}

	public int getItem3Height()
	{
		return item3Height;
	}

	/** Places the component top pixels below the top of its parent, filling the rest of it. */
	public void apply(java.awt.Component component, int top)
	{
		java.awt.Container parent = component.getParent();
		if (parent != null)
			component.setBounds(0, top, parent.getWidth(), Math.max(0, parent.getHeight() - top));
	}
}
