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

	private static Icon icon(String path)
	{
		URL url = path == null ? null : ImageButton.class.getClassLoader().getResource(path);
		return url == null ? null : new ImageIcon(url);
	}
}
