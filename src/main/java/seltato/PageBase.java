package seltato;

import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A page of the admin application: built once by initialize, filled by loadData and activate each
 * time it is shown, with the checks of its input fields.
 */
public abstract class PageBase extends JPanel
{
	private static final long serialVersionUID = 1L;

	private ApplicationContext pageContext;

	public ApplicationContext getPageContext()
	{
		return pageContext;
	}

	void setPageContext(ApplicationContext pageContext)
	{
		this.pageContext = pageContext;
	}

	/** Builds the page's components. */
	public void initialize()
	{
	}

	/** Called each time the page is shown, after loadData. */
	public void activate()
	{
	}

	/** Reads the page's data. */
	public void loadData()
	{
	}

	public boolean validateInput()
	{
		return true;
	}

	public void refreshView()
	{
		revalidate();
		repaint();
	}

	public Window getParentWindow()
	{
		return SwingUtilities.getWindowAncestor(this);
	}

	/** Whether the text is filled; if not, the user is asked to enter what is named. */
	protected boolean checkFilled(String text, String what)
	{
		if (text != null && !text.trim().isEmpty())
			return true;
		new MessageDialog(getParentWindow(), "Bitte geben Sie " + what + " ein. Danke.").setVisible(true);
		return false;
	}

	/** The text's number, or null after telling the user that the named field needs a whole number. */
	protected Integer checkInteger(String text, String what, JTextField field)
	{
		Integer value = toInteger(text);
		if (value == null)
		{
			new MessageDialog(getParentWindow(), "Bitte geben Sie im Eingabefeld " + what + " eine ganze Zahl ein. Danke.").setVisible(true);
			field.selectAll();
		}
		return value;
	}

	/** The text's number, null if it is none. */
	protected Integer toInteger(String text)
	{
		try
		{
			return Integer.valueOf(text.trim());
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return null;
		}
	}
}
