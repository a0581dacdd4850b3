package seltato;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A step of the desktop signer: a panel with a title, a status line and the Back and Continue
 * buttons. {@link ClientContext} enters a step: the first time it lets the panel build itself
 * (onCreate, initialize), then every time it calls the step's entry hooks (onEnter, onShow,
 * loadDossiers, startLogin); leaving calls onLeave.
 */
public abstract class BaseSignPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private ClientContext context;

	private boolean created;

	private String stepName;

	private final JLabel titleLabel = new JLabel();

	private final JLabel statusLabel = new JLabel();

	protected AbstractButton leftButton;

	protected AbstractButton rightButton;

	void setClientContext(ClientContext context)
	{
		this.context = context;
	}

	/** Called by the context when the step becomes the current one. */
	void enter(String name)
	{
		stepName = name;
		if (!created)
		{
			created = true;
			onCreate();
			initialize();
		}
		onEnter();
		onShow();
		loadDossiers();
		startLogin();
	}

	/** Lays out the title, status line and buttons, once. */
	private void setUpBase()
	{
		if (leftButton != null)
			return;
		titleLabel.setBounds(21, 5, 500, 20);
		statusLabel.setBounds(21, 660, 780, 20);
		statusLabel.setForeground(Color.red);
		leftButton = new JButton(ButtonTexts.getText(91000001));
		leftButton.setBounds(28, 690, 200, 20);
		leftButton.addActionListener(e -> context.previousStep());
		rightButton = new JButton(ButtonTexts.getText(91000002));
		rightButton.setBounds(595, 690, 200, 20);
		rightButton.addActionListener(this::onContinue);
		add(titleLabel);
		add(statusLabel);
		add(leftButton);
		add(rightButton);
	}

	public void onCreate()
	{
		setUpBase();
	}

	public void initialize()
	{
		setUpBase();
	}

	public void onEnter()
	{
		setUpBase();
	}

	public void onShow()
	{
	}

	/** Prepares the dossiers of the session for the step. */
	public void loadDossiers()
	{
	}

	public void startLogin()
	{
	}

	public void onLeave()
	{
	}

	/** Continue: the next step. */
	public void onContinue(ActionEvent event)
	{
		nextStep();
	}

	protected ClientContext getApplication()
	{
		return context;
	}

	protected ClientContext getSession()
	{
		return context;
	}

	protected ClientContext getService()
	{
		return context;
	}

	protected ClientContext getClient()
	{
		return context;
	}

	protected ClientContext getContext()
	{
		return context;
	}

	protected SecPkiLoginClient getSeltaTo()
	{
		return context.getSecPki();
	}

	protected Component getParentComponent()
	{
		return this;
	}

	protected AbstractButton getContinueButton()
	{
		return rightButton;
	}

	protected void setContinueEnabled(boolean enabled)
	{
		rightButton.setEnabled(enabled);
	}

	protected void goToNextStep()
	{
		nextStep();
	}

	/** Leaving starts: the buttons are disabled. */
	protected void prepareLeave()
	{
		setControlsEnabled(false);
	}

	/** Leaving ends: the buttons are enabled again for the next entry and the error is cleared. */
	protected void completeLeave()
	{
		statusLabel.setVisible(false);
		setControlsEnabled(true);
	}

	protected void showError(int code, String message)
	{
		showError(message + " (" + code + ")");
	}

	/** Starts the step: its title, no error, the buttons enabled. */
	protected void initStep()
	{
		setStepTitle(stepName);
		statusLabel.setVisible(false);
		setControlsEnabled(true);
	}

	protected void setStepTitle(String title)
	{
		titleLabel.setText(title);
		titleLabel.setVisible(title != null);
	}

	protected void setControlsEnabled(boolean enabled)
	{
		leftButton.setEnabled(enabled);
		rightButton.setEnabled(enabled);
	}

	protected Window getParentWindow()
	{
		return SwingUtilities.getWindowAncestor(this);
	}

	protected void showError(String message)
	{
		Log.warn(message);
		statusLabel.setText(message);
		statusLabel.setVisible(true);
	}

	protected JComponent getStatusComponent()
	{
		return statusLabel;
	}

	protected Component getFocusComponent()
	{
		return rightButton;
	}

	protected void nextStep()
	{
		context.nextStep();
	}

	protected void gotoStep(String name)
	{
		context.showStep(name);
	}

	/** Ends the run of the session with the message. */
	protected void abort(String message)
	{
		showError(message);
		context.reset();
	}
}
