package seltato;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTML editor kit of the details views.
 */
public class HtmlEditorKit extends HTMLEditorKit
{
	private static final long serialVersionUID = 1L;

	/** @param autoFormSubmission whether a form in the text is submitted by the view itself */
	public HtmlEditorKit(boolean autoFormSubmission)
	{
		setAutoFormSubmission(autoFormSubmission);
	}
}
