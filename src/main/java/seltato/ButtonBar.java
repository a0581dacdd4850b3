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

	/** Gives the button its images and text; a button of a panel's own layout. */
	public void setupImageButton(String image, String activeImage, ImageButton button, String text, int width)
	{
		button.setImages(image, activeImage, text, width);
	}

	/** Gives the button its text and width, without images. */
	public void setupButton(ImageButton button, String text, int width)
	{
		setupImageButton(null, null, button, text, width);
	}

	public ImageButton createButton(String image, String activeImage, String text, int width)
	{
		ImageButton button = new ImageButton();
		setupImageButton(image, activeImage, button, text, width);
		return button;
	}

	public void addButton(String image, String activeImage, ImageButton button, String text, int width)
	{
		setupImageButton(image, activeImage, button, text, width);
		add(button);
	}

	/** The images of the buttons and labels: those on the class path. */
	public IconSource getImageLoader()
	{
		return IconSource.ofClassPath();
	}

	/** Enables the buttons in their order; a button without a value stays as it is. */
	public void setButtonsEnabled(boolean... enabled)
	{
		for (int i = 0; i < enabled.length && i < getComponentCount(); i++)
			getComponent(i).setEnabled(enabled[i]);
	}
}
