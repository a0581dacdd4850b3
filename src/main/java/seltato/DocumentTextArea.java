package seltato;

import javax.swing.JTextArea;

/**
 * Text shown as a label over several lines: wrapped at words, not editable, without background.
 */
public class DocumentTextArea extends JTextArea
{
	private static final long serialVersionUID = 1L;

	public DocumentTextArea()
	{
		setEditable(false);
		setFocusable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
	}
}
