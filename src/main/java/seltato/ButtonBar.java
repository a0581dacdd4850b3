package seltato;

import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of buttons, such as the navigation of a wizard page.
 */
public class ButtonBar extends JPanel
{
	private static final long serialVersionUID = 1L;

	public ButtonBar()
	{
		super(new FlowLayout(FlowLayout.RIGHT));
		setOpaque(false);
	}

	/** Adds a button with the text and gives it to the caller to wire. */
	public AbstractButton addButton(String text)
	{
		JButton button = new JButton(text);
		add(button);
		return button;
	}

	/** Enables the buttons in their order; a button without a value stays as it is. */
	public void setButtonsEnabled(boolean... enabled)
	{
		for (int i = 0; i < enabled.length && i < getComponentCount(); i++)
			getComponent(i).setEnabled(enabled[i]);
	}
}
