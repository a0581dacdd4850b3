package seltato;

import javax.swing.JLabel;

/**
 * Text shown as a label over several lines: wrapped at words within the label's width.
 */
public class DocumentTextArea extends JLabel
{
	private static final long serialVersionUID = 1L;

	private String plainText;

	public DocumentTextArea()
	{
		setVerticalAlignment(TOP);
	}

	/** Shows the text wrapped; line breaks in it are kept. */
	@Override
	public void setText(String text)
	{
		plainText = text;
		super.setText(text == null ? null : "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
	}

	@Override
	public String getText()
	{
		return plainText;
	}
}
