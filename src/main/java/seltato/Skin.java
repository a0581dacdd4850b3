package seltato;

/**
 * The look of the main frame: the sizes of the menu entries and the factory of their buttons.
 */
public class Skin
{
	private final LayoutMetrics layoutMetrics = new LayoutMetrics(40, 30, 30, 30);
	private final ButtonFactory buttonFactory = new ButtonFactory();

	public LayoutMetrics getLayoutMetrics()
	{
		return layoutMetrics;
	}

	public ButtonFactory getButtonFactory()
	{
		return buttonFactory;
	}
}
