package seltato;

import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A menu button drawn from images with its text over them; selected it shows its selected
 * image. An image that is not on the class path is left out and the text alone is shown.
 */
public class ImageButton extends JToggleButton
{
	public ImageButton(String text, String image, String selectedImage, String rolloverImage)
	{
		super(text, icon(image));
		setSelectedIcon(icon(selectedImage));
		setRolloverIcon(icon(rolloverImage));
		setHorizontalTextPosition(SwingConstants.CENTER);
		setToolTipText(text);
	}

	public ImageButton()
	{
		this(null, null, null, null);
	}

	/** Shows the image, the active image when selected or under the mouse, and the text in the width. */
	public void setImages(String image, String activeImage, String text, int width)
	{
		setIcon(icon(image));
		setSelectedIcon(icon(activeImage));
		setRolloverIcon(icon(activeImage));
		setText(text);
		setToolTipText(text);
		setSize(width, 20);
	}

	private static Icon icon(String path)
	{
		URL url = path == null ? null : ImageButton.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
