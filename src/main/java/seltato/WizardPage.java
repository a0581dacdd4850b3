package seltato;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A step of a wizard, one page of a {@link DialogPanel.Host}: its title, an info line, its
 * content with a preview, and the navigation Back, Next, Finish and Cancel. Back and Next go to
 * the page before and after it; each first gives the page its onBack or onNext, and the page left
 * its onHide. A page may lay itself out (initLayout) and show its data in display().
 */
public abstract class WizardPage extends DialogPanel
{
	private static final long serialVersionUID = 1L;

	protected SignerAppContext appContext;
	protected final ButtonBar navigationBar = new ButtonBar();
	/** The navigation bar under the name of the pages that lay themselves out. */
	protected final ButtonBar buttonPanel = navigationBar;
	protected AbstractButton defaultButton;
	private AbstractButton backButton;
	private AbstractButton nextButton;
	private AbstractButton okButton;
	private AbstractButton cancelButton;
	protected final JLabel infoLabel = new JLabel();
	protected final JPanel previewPanel = new JPanel();
	private final JLabel titleLabel = new JLabel();
	private final JPanel content = new JPanel(null);
	private final int titleId;

	/** @param titleId the id of the page's title text */
	protected WizardPage(int titleId)
	{
		this.titleId = titleId;
	}

	/** A page that gives its title in its own layout. */
	protected WizardPage()
	{
		this(0);
	}

	@Override
	public void initComponents()
	{
		super.initComponents();
		initLayout();
		setupLabels();
	}

	/** Lays the page out: its header, its content with the preview, and the navigation. */
	public void initLayout()
	{
		setLayout(new BorderLayout());
		setupPage(true);
		content.setOpaque(false);
		content.add(previewPanel);
		add(content, BorderLayout.CENTER);
		add(navigationBar, BorderLayout.SOUTH);
	}

	/**
	 * Adds the header (title and info line) and puts the buttons into the bar: Back and Next where
	 * the page navigates, then Finish (the OK button) and Cancel.
	 */
	protected void setupPage(boolean navigation)
	{
		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		header.add(titleLabel, BorderLayout.NORTH);
		header.add(infoLabel, BorderLayout.SOUTH);
		add(header, BorderLayout.NORTH);
		if (navigation)
		{
			backButton = navigationBar.addButton("Zurück");
			backButton.addActionListener(e -> leave(-1));
			nextButton = navigationBar.addButton("Weiter");
			nextButton.addActionListener(e -> leave(1));
		}
		okButton = navigationBar.addButton("Fertig");
		okButton.addActionListener(this::okPressed);
		cancelButton = navigationBar.addButton("Abbrechen");
		cancelButton.addActionListener(this::cancelPressed);
		defaultButton = okButton;
	}

	/** Finish: the page takes its data as on Next, and the wizard closes. */
	public void okPressed(ActionEvent event)
	{
		onNext();
		closeWizard();
	}

	public void cancelPressed(ActionEvent event)
	{
		closeWizard();
	}

	public void closeWizard()
	{
		onHide();
		dispose();
	}

	private void leave(int steps)
	{
		if (steps < 0)
			onBack();
		else
			onNext();
		onHide();
		getContextHolder().showNeighbour(this, steps);
	}

	protected void setupLabels()
	{
		titleLabel.setFont(headerFont);
		titleLabel.setForeground(textColor);
		if (titleId != 0)
			titleLabel.setText(message(titleId));
		infoLabel.setFont(bodyFont);
		infoLabel.setForeground(textColor);
	}

	protected JComponent getContentComponent()
	{
		return content;
	}

	@Override
	public void onActivate()
	{
		loadData();
		display();
	}

	/** Reads the page's data from the data object each time the page is shown. */
	public void loadData()
	{
	}

	protected void refreshView()
	{
		revalidate();
		repaint();
	}

	/** Called when the page is left. */
	public void onHide()
	{
	}

	/** Called each time the page is shown, after its data are loaded. */
	public void display()
	{
	}

	/** The session of the signer that the pages of a signing wizard work in, and its documents. */
	protected ClientContext getContext()
	{
		return getContextHolder().getClientContext();
	}

	protected ClientContext getService()
	{
		return getContext();
	}

	protected Component getDialogParent()
	{
		return getDialogRoot();
	}

	protected AbstractButton getOkButton()
	{
		return okButton;
	}

	protected AbstractButton getCancelButton()
	{
		return cancelButton;
	}

	/** Enables Back and Next. */
	protected void setNavigationEnabled(boolean enabled)
	{
		if (backButton != null)
		{
			backButton.setEnabled(enabled);
			nextButton.setEnabled(enabled);
		}
	}

	/** Enables all buttons of the bar. */
	protected void setButtonsEnabled(boolean enabled)
	{
		for (Component button : navigationBar.getComponents())
			button.setEnabled(enabled);
	}

	/** Shows the status in the info line, as an error where the code is negative. */
	public void showStatus(int code, String text)
	{
		infoLabel.setForeground(code < 0 ? errorColor : textColor);
		infoLabel.setText(text);
	}

	protected void setError(String text)
	{
		showStatus(-1, text);
	}

	protected void setWarning(String text)
	{
		showStatus(0, text);
	}

	protected void onBack()
	{
	}

	protected void onNext()
	{
	}

	/** Called when an entry of the page's list is chosen. */
	protected void onSelectIndex(int selectedIndex)
	{
	}
}
