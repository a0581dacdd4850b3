package seltato;

import java.util.Map;
import javax.swing.JPanel;

/**
 * A view of the desktop program: a content panel and what the view keeps of it while hidden
 * (the panel's state, the selected entry and the focused component).
 */
public class Dialog extends JPanel
{
	private ContentPanel panel;
	private Map<String, Object> panelState;
	private int panelSelection = -1;
	private String panelFocus;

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
