package seltato;

import java.awt.CardLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import welroren.bo.Org;

/**
 * The context of the admin application's pages: the application, its organisation, buttons and
 * images, and the pages, of which one is shown at a time.
 */
public class ApplicationContext
{
	private final AdminApplication application;
	private final ButtonBar buttonBar = new ButtonBar();
	private final CardLayout cards = new CardLayout();
	private final JPanel pagePanel = new JPanel(cards);
	private final Map<String, PageBase> pages = new HashMap<>();

	public ApplicationContext(AdminApplication application)
	{
		this.application = application;
	}

	public AdminApplication getApplication()
	{
		return application;
	}

	public ApplicationContext getEnvironment()
	{
		return this;
	}

	public Org getOrganization()
	{
		return application.getOrganization();
	}

	public ButtonBar getButtonBar()
	{
		return buttonBar;
	}

	public IconSource getIconSource()
	{
		return IconSource.ofClassPath();
	}

	/** The panel that shows the current page, to be put into the application's window. */
	public JPanel getPagePanel()
	{
		return pagePanel;
	}

	/** Adds the page under its name and builds it. */
	public void addPage(String name, PageBase page)
	{
		page.setPageContext(this);
		page.initialize();
		pages.put(name, page);
		pagePanel.add(page, name);
	}

	/** Shows the named page with its data read anew. */
	public void showPage(String name)
	{
		PageBase page = pages.get(name);
		if (page == null)
			throw new IllegalArgumentException("There is no page " + name);
		page.loadData();
		page.activate();
		cards.show(pagePanel, name);
	}
}
