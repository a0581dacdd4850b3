/*
 * Wizard page for the signature step. It passes 35 to WizardPage, enables the navigation buttons
 * according to the configured signature type, refreshes its view after loading data and hides the
 * preview when hidden. Moving back or forward both update the signature state of the data object
 * first.
 */
package seltato;

/**
 * Wizard page of the signature step.
 */
public class SignatureStepPage extends WizardPage {
	/**
	 * Creates a new signature step page.
	 */
	public SignatureStepPage() {
		super(35);
	}

	/* (non-Javadoc)
	 * @see seltato.WizardPage#initComponents()
	 */
	@Override
	public void initComponents() {
	    // Assigned before super.initComponents; the signature type below is read through it.
	    appContext = super.getContextHolder().getAppContext();
		super.initComponents();

		int sigType = appContext.getSettings().getSignatureType();
		// Only signature types 2 and 3 enable the second and third navigation buttons. For any
		// other value, for example 1, only the first is enabled.
		boolean advanced = (sigType  == 2) || (sigType == 3);
		navigationBar.setButtonsEnabled(true, advanced, advanced);
	}

	/* (non-Javadoc)
	 * @see seltato.WizardPage#setupLabels()
	 */
	@Override
	protected void setupLabels() {
		super.setupLabels();
		getContextHolder().getAppContext().getLayoutSettings().apply(getContentComponent(),
			60);
		infoLabel.setText(message(10090009));
		infoLabel.setToolTipText(message(10090009));
	}

	/* (non-Javadoc)
	 * @see seltato.WizardPage#loadData()
	 */
	@Override
	public void loadData() {
		super.loadData();

		// The view is refreshed after the base class has loaded its data.
		refreshView();
	}

	/*
	 * (non-Javadoc)
	 * @see seltato.WizardPage#onHide()
	 */
	@Override
	public void onHide() {
		super.onHide();

		// The preview is hidden whenever the page is left.
		previewPanel.setVisible(false);
	}

	public SignatureObject getSignature() {
		return (SignatureObject)super.getDataObject();
	}

	@Override
	protected void onBack() {
		// Both navigation directions update the signature state, so it is current whichever page
		// comes next.
		getSignature().updateSignatureState();
	}

	@Override
	protected void onNext() {
		getSignature().updateSignatureState();
	}

	/*
	 * (non-Javadoc)
	 * @see seltato.WizardPage#onSelectIndex(int)
	 */
	@Override
	protected void onSelectIndex(int selectedIndex) {
	}
}
