package seltato;

import java.awt.Dimension;
import javax.swing.DefaultButtonModel;

/**
 * Creates the image buttons of the side menu.
 */
public class ButtonFactory
{
	/**
	 * @param style 0 for the header, which takes no focus and a click does not toggle, else an entry
	 */
	public ImageButton createButton(String image, String selectedImage, String rolloverImage, int style,
			String text, int width, int height)
	{
		ImageButton button = new ImageButton(text, image, selectedImage, rolloverImage);
		button.setPreferredSize(new Dimension(width, height));
		if (style == 0)
		{
			button.setFocusable(false);
			button.setModel(new DefaultButtonModel());
		}
		return button;
	}
}
