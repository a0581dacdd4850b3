package seltato;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Base of the panels shown on the left of the main frame. The subclass lays its entries out in
 * the container, which setContentBounds places in the panel.
 */
public abstract class BasePanel extends ContentPanel
{
	protected final JPanel container = new JPanel(null);
	protected int contentHeight;
	private final int initialSelection;
	private FrameViewManager mainFrame;

	/**
	 * @param initialSelection the registered entry selected when the panel is first laid out
	 * @param opaque whether the panel paints its background
	 * @param bordered whether the panel has a line border
	 */
	protected BasePanel(int initialSelection, boolean opaque, boolean bordered)
	{
		this.initialSelection = initialSelection;
		setOpaque(opaque);
		container.setOpaque(opaque);
		if (bordered)
		{
			setBorder(BorderFactory.createEtchedBorder());
		}
	}

	void setMainFrame(FrameViewManager mainFrame)
	{
		this.mainFrame = mainFrame;
	}

	public FrameViewManager getMainFrame()
	{
		return mainFrame;
	}

	@Override
	public void layoutComponents()
	{
		container.removeAll();
		add(container);
	}

	@Override
	public void activate()
	{
		boolean first = container.getParent() == null;
		super.activate();
		if (first)
		{
			select(initialSelection, null);
		}
	}

	/**
	 * Places the container at the given top edge with the given height, across the panel.
	 */
	protected void setContentBounds(int top, int height, boolean visible)
	{
		container.setBounds(0, top, getWidth(), height);
		container.setVisible(visible);
	}

	protected String getString(int id)
	{
		return ButtonTexts.get(id);
	}
}
