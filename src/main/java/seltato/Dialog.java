package seltato;

import java.awt.BorderLayout;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A view of the desktop program: a content panel and what the view keeps of it while hidden
 * (the panel's state, the selected entry and the focused component). A view of a module has its
 * controller, its title, and the ids of the views that its Home, Next and Back buttons lead to.
 */
public class Dialog extends JPanel
{
	private ContentPanel panel;
	private Map<String, Object> panelState;
	private int panelSelection = -1;
	private String panelFocus;
	private DialogBase controller;
	private final JLabel titleLabel = new JLabel();
	private String moduleName;
	private String pageName;
	private String homeDialogId;
	private String nextDialogId;
	private String previousDialogId;

	public void setController(DialogBase controller)
	{
		this.controller = controller;
	}

	/** Builds the view: its title above its content. */
	public void initDialog()
	{
		setLayout(new BorderLayout());
		add(titleLabel, BorderLayout.NORTH);
	}

	public void setTitle(String title)
	{
		titleLabel.setText(title);
	}

	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}

	public void setPageName(String pageName)
	{
		this.pageName = pageName;
	}

	public void setHomeDialogId(String homeDialogId)
	{
		this.homeDialogId = homeDialogId;
	}

	public void setNextDialogId(String nextDialogId)
	{
		this.nextDialogId = nextDialogId;
	}

	public void setPreviousDialogId(String previousDialogId)
	{
		this.previousDialogId = previousDialogId;
	}

	public ContentPanel getPanel()
	{
		return panel;
	}

	public void setPanel(ContentPanel panel)
	{
		this.panel = panel;
	}

	public void activate()
	{
		revalidate();
	}

	/**
	 * Keeps the panel's state for the next time the view is shown.
	 */
	public void deactivate()
	{
		if (panel != null)
		{
			panelState = panel.getState();
		}
	}

	public Map<String, Object> getPanelState()
	{
		return panelState;
	}

	public int getPanelSelection()
	{
		return panelSelection;
	}

	public void setPanelSelection(int selection)
	{
		panelSelection = selection;
	}

	public String getPanelFocus()
	{
		return panelFocus;
	}

	public void setPanelFocus(String focus)
	{
		panelFocus = focus;
	}
}
