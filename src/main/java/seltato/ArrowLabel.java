package seltato;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that shows one image of an {@link IconSource}, such as the arrow before a dialog's title
 * or a status icon; setting another path swaps the image.
 */
public class ArrowLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	private IconSource iconSource;

	public void setIconSource(IconSource iconSource)
	{
		this.iconSource = iconSource;
	}

	public void setImageLoader(IconSource iconSource)
	{
		setIconSource(iconSource);
	}

	public void setImage(String path)
	{
		setImagePath(path);
	}

	/** Shows the image of the path, or no image when the source has none of that name. */
	public void setImagePath(String path)
	{
		HttpResponse image = iconSource == null ? null : iconSource.load(path);
		setIcon(image == null ? null : new ImageIcon(image.getData()));
	}
}
