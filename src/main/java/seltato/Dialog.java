package seltato;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A view of the desktop program: a content panel and what the view keeps of it while hidden
 * (the panel's state, the selected entry and the focused component). A view of a module has its
 * controller, its title, and the ids of the views that its Home, Next and Back buttons lead to.
 * A view fills its content in initDialog and reads its data in activate, each time it is shown.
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
	final JButton homeButton = new JButton("Home");
	final JButton previousButton = new JButton("Zurück");
	final JButton nextButton = new JButton("Weiter");

	public void setController(DialogBase controller)
	{
		this.controller = controller;
	}

	public DialogBase getController()
	{
		return controller;
	}

	/** Builds the view: its title above its content, the Home, Back and Next buttons below. */
	public void initDialog()
	{
		setLayout(new BorderLayout());
		add(titleLabel, BorderLayout.NORTH);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(homeButton);
		buttons.add(previousButton);
		buttons.add(nextButton);
		homeButton.addActionListener(e -> show(homeDialogId));
		previousButton.addActionListener(e -> show(previousDialogId));
		nextButton.addActionListener(e -> show(nextDialogId));
		homeButton.setEnabled(false);
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Puts the form at the top of the view's content. */
	protected void addForm(JPanel form)
	{
		JPanel content = new JPanel(new BorderLayout());
		content.add(form, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
	}

	/** Puts the main component into the view's content, the actions in a row below it. */
	protected void addContent(java.awt.Component main, java.awt.Component... actions)
	{
		JPanel content = new JPanel(new BorderLayout());
		content.add(main, BorderLayout.CENTER);
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (java.awt.Component action : actions)
			row.add(action);
		content.add(row, BorderLayout.SOUTH);
		add(content, BorderLayout.CENTER);
	}

	/** The answer's status as the views show it. */
	protected static String status(welroren.secpki.api.SecPKIResponse response)
	{
		if (response == null)
			return "Keine Antwort";
		return response.getStatusCode() == 0 ? "OK" : "Fehler " + response.getStatusCode() + ": " + response.getStatusMsg();
	}

	/** Shows the view of the controller with the id in the application's window. */
	protected void show(String id)
	{
		Dialog view = controller.lookup(id);
		if (view != null)
			controller.getApplication().showDialog(view);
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
		homeButton.setEnabled(homeDialogId != null);
	}

	public void setNextDialogId(String nextDialogId)
	{
		this.nextDialogId = nextDialogId;
		nextButton.setEnabled(nextDialogId != null);
	}

	public void setPreviousDialogId(String previousDialogId)
	{
		this.previousDialogId = previousDialogId;
		previousButton.setEnabled(previousDialogId != null);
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
