package seltato;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A step of a wizard, one page of a {@link DialogPanel.Host}: its title, an info line, its
 * content with a preview, and the navigation Back, Next and Finish. Back and Next go to the page
 * before and after it; each first gives the page its onBack or onNext, and the page left its
 * onHide.
 */
public abstract class WizardPage extends DialogPanel
{
	private static final long serialVersionUID = 1L;

	protected AppContext2 appContext;
	protected final ButtonBar navigationBar = new ButtonBar();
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

	@Override
	public void initComponents()
	{
		super.initComponents();
		setLayout(new BorderLayout());
		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		header.add(titleLabel, BorderLayout.NORTH);
		header.add(infoLabel, BorderLayout.SOUTH);
		add(header, BorderLayout.NORTH);
		content.setOpaque(false);
		content.add(previewPanel);
		add(content, BorderLayout.CENTER);
		add(navigationBar, BorderLayout.SOUTH);
		navigationBar.addButton("Zurück").addActionListener(e -> leave(-1));
		navigationBar.addButton("Weiter").addActionListener(e -> leave(1));
		navigationBar.addButton("Fertig").addActionListener(e -> {
			onNext();
			onHide();
			dispose();
		});
		setupLabels();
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

	protected abstract void onBack();

	protected abstract void onNext();

	/** Called when an entry of the page's list is chosen. */
	protected abstract void onSelectIndex(int selectedIndex);
}
