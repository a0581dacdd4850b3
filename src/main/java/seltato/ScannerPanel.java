package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

/**
 * The scanner step panel. It shows the scanner base (basis) directory,
 * statistical values about the dossiers found there and a traffic light
 * indicating the scan state. The user can change the base directory, refresh
 * the statistics and start processing the selected number of dossiers. After
 * processing, the panel moves on to the next step, or to the sign step if no
 * processed dossier is flagged.
 */
public class ScannerPanel extends BaseSignPanel {

	/**
	 * Result of the last scan of the scanner path.
	 */
	private DossierScanResult dossier;

	/**
	 * Path leading to the scanner base.
	 */
	private File scanPath;

	/**
	 * Cursor indicating that a working process is going on.
	 */
	private Cursor waitCursor;

	/**
	 * Standard Cursor for normal operation.
	 */
	private Cursor defaultCursor;

	/**
	 * Timer which periodically triggers a refresh of the display.
	 */
	private RefreshTimer refreshTimer;

	/**
	 * Flag which is set while the refresh timer runs and cleared when the
	 * processing of the dossiers starts.
	 */
	private boolean autoRefresh;

	/**
	 * The number format to use for number output.
	 */
	private NumberFormat numberFormat;

	/**
	 * Label of field to display the scanner path.
	 */
	private JLabel scannerLabel;

	/**
	 * Field to display the scanner base path.
	 */
	private JLabel scannerPathValue;

	/**
	 * Panel holding the basis directory label and field.
	 */
	private JPanel topPanel;

	/**
	 * Titledborder around top panel
	 */
	private TitledBorder topBorder;

	/**
	 * Titledborder around middle panel
	 */
	private TitledBorder middleBorder;

	/**
	 * Border of bottom panel
	 */
	private TitledBorder bottomBorder;

	/**
	 * Field to display the date of the dossier list.
	 */
	private JLabel dateValue;

	/**
	 * Label to indicate the date of the dossier list.
	 */
	private JLabel dateLabel;

	/**
	 * Panel to hold the statistical fields.
	 */
	private JPanel middlePanel;

	/**
	 * Panel to hold the dossier count selection combo box and the progress
	 * bar.
	 */
	private JPanel bottomPanel;

	/**
	 * Combo box to select the number of dossiers to process.
	 */
	private JComboBox<Integer> countCombo;

	/**
	 * Label to indicate the dossier count combo box.
	 */
	private JLabel countLabel;

	/**
	 * Button which initiates the basis directory change.
	 */
	private ImageButton basisButton;

	/**
	 * Button which initiates a rescan.
	 */
	private ImageButton updateButton;

	/**
	 * Button which starts processing the selected dossiers.
	 */
	private ImageButton selectDocButton;

	/**
	 * Label to indicate the dossier total count.
	 */
	private JLabel totalLabel;

	/**
	 * Field to display the current dossier total count.
	 */
	private JLabel totalValue;

	/**
	 * Label to indicate the dossier ok count.
	 */
	private JLabel okLabel;

	/**
	 * Field to display the current dossier ok count.
	 */
	private JLabel okValue;

	/**
	 * Label to indicate the dossier error count.
	 */
	private JLabel errorLabel;

	/**
	 * Field to display the number of dossiers found.
	 */
	private JLabel documentCountValue;

	/**
	 * Label to indicate the dossier warning count.
	 */
	private JLabel warningLabel;

	/**
	 * Field to display the current dossier warning count.
	 */
	private JLabel warningValue;

	/**
	 * Progress bar to show the progress of the dossier processing.
	 */
	private JProgressBar scanProgress;

	/**
	 * Label of the flagged dossier count.
	 */
	private JLabel flaggedLabel;

	/**
	 * Traffic light showing the scan state.
	 */
	private ArrowLabel trafficLight;

	/**
	 * Field to display the number of flagged dossiers within the selected
	 * count.
	 */
	private JLabel flaggedCountValue;

	/**
	 * Header of the flagged count field.
	 */
	private JLabel flaggedHeader;

	/**
	 * Field to display the number of flagged dossiers.
	 */
	private JLabel flaggedValue;

	/**
	 * Field note label.
	 */
	private JLabel flaggedNoteLabel;

	/**
	 * Field note value
	 */
	private JLabel flaggedNoteValue;

	/**
	 * Label of the selected count.
	 */
	private JLabel selectedLabel;

	/**
	 * Field to display the selected count.
	 */
	private JLabel selectedValue;

	/**
	 * Field to display the selected number list.
	 */
	private JLabel selectedListValue;

	/**
	 * Label to indicate the selected number list.
	 */
	private JLabel selectedListLabel;

	/**
	 * Listener on which ActionPerformed methods get called. Depending on the
	 * event source, the according operation is triggered.
	 */
	class ButtonListener implements ActionListener {

		/**
		 * Called on an action occured in a control element that has been
		 * registered with this ActionListener.
		 * 
		 * @param e
		 *            is the ActionEvent the GUI passes through.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			Object s = e.getSource();

			// The source is compared with the button fields, not with the action command strings.
			if (s.equals(updateButton)) {
				refreshSafely();
			} else if (s.equals(basisButton)) {
				chooseAndRescan();
			} else if (s.equals(selectDocButton)) {
				stopAndScan();
			}
		}
	}

	/**
	 * Listener which updates the display when the dossier count changes.
	 */
	class CountChangeListener implements ItemListener {

		/**
		 * Update the display if necessary. Listener for the count change.
		 *
		 * @param e
		 *            is the ItemEvent the GUI passes through.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			Object s = e.getSource();

			if (s.equals(countCombo)) {
				refreshOnCountChange();
			}
		}
	}

	/**
	 * Worker which processes the selected dossiers.
	 */
	class ScanWorker extends Thread {

		/**
		 * Parent which triggered <code>this</code> thread.
		 */
		private ScannerPanel owner;

		/**
		 * Constructor. Sets the panel owning this worker thread.
		 */
		public ScanWorker(ScannerPanel owner) {
			this.owner = owner;
		}

		/**
		 * Process the selected dossiers and move on to the next step.
		 */
		@Override
		public void run() {
			// Set wait cursor.
			setCursor(waitCursor);

			// Determine number of Dossiers to process.
			int signatures = getSelectedCount();

			// The number of dossiers to process is the smaller of the dossier
			// count and the selected count.
			Dossier dossiers[] = dossier.getDossiers();
			// The worker processes the smaller of the dossier count and the selected count.
			// Example: 40 dossiers with 25 selected process 25; 10 dossiers with 25 selected
			// process 10.
			int maximum = dossiers.length < signatures ? dossiers.length : signatures;
			scanProgress.setMaximum(maximum);
			scanProgress.setVisible(true);

			// Process dossiers.
			boolean success = true;
			boolean errorsPresent = false;
			try {
				// The panel is passed along with the dossiers and the count to process. The
				// returned array replaces the local one and is the one stored and checked.
				dossiers = getService().processDossiers(dossiers, maximum, owner);
				getService().storeDossiers(dossiers);
				// One flagged dossier is enough to decide the next step, so the loop stops at the
				// first one.
				for (Dossier dossier : dossiers) {
					if (dossier.isFlagged()) {
						errorsPresent = true;
						break;
					}
				}
			} catch (ServiceException e) {
				Log.error(e);
				// When processing fails, the step is aborted and the method returns, so neither
				// the next step nor the sign step is entered.
				String message = DialogBase.format(24070018, getService().getTerm(0));
				getService().getUi().getDialogs().createMessage(getService().getUi().getMainWindow(), message + e).setVisible(true);
				setCursor(defaultCursor);
				abort(message);
				return;
			}

			// Reset default cursor.
			setCursor(defaultCursor);
			// The scan result is dropped once processing is done. refreshDisplay reads it from the
			// scanner path again when needed.
			dossier = null;
			System.gc();

			if (success) {
				// If any processed dossier is flagged, the panel moves on to the next step;
				// otherwise it jumps straight to the "Sign" step.
				if (errorsPresent) {
					nextStep();
				} else {
					gotoStep("Sign");
				}
			}
		}
	}

	/**
	 * Construct that object and create its components.
	 */
	public ScannerPanel() {
		waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		numberFormat = NumberFormat.getInstance();
		scannerLabel = new JLabel();
		scannerPathValue = new JLabel();
		topPanel = new JPanel();
		dateValue = new JLabel();
		dateLabel = new JLabel();
		middlePanel = new JPanel();
		bottomPanel = new JPanel();
		countCombo = new JComboBox<>();
		countLabel = new JLabel();
		totalLabel = new JLabel();
		totalValue = new JLabel();
		okLabel = new JLabel();
		okValue = new JLabel();
		errorLabel = new JLabel();
		documentCountValue = new JLabel();
		warningLabel = new JLabel();
		warningValue = new JLabel();
		scanProgress = new JProgressBar();
		flaggedLabel = new JLabel();
		trafficLight = new ArrowLabel();
		flaggedCountValue = new JLabel();
		flaggedHeader = new JLabel();
		flaggedValue = new JLabel();
		flaggedNoteLabel = new JLabel();
		flaggedNoteValue = new JLabel();
		selectedLabel = new JLabel();
		selectedValue = new JLabel();
		selectedListValue = new JLabel();
		selectedListLabel = new JLabel();
	}

	/**
	 * Let the user select a new scanner path and scan it.
	 * 
	 * @return <b>true</b> if a path was chosen and scanned, <b>false</b> if
	 *         no path was chosen.
	 */
	private final boolean chooseScannerPath() throws ServiceException {

		// Disable user interaction elements during the scan.
		basisButton.setEnabled(false);

		// Let the user choose the basis directory.
		File pathname = getService().selectScannerPath();
		// The basis button is enabled again on cancel so the user can try once more.
		if (null == pathname) {
			Log.warn("no scanner path chosen");
			basisButton.setEnabled(true);
			return false;
		}

		// refreshDisplay reads scanPath, so the field must be set before the scan.
		scanPath = pathname;

		// Perform the actual scan.
		try {
			getService().prepareScan();
			scannerPathValue.setText(scanPath.getAbsolutePath());
			refreshDisplay();
		} finally {
			// Enable user to proceed.
			basisButton.setEnabled(true);
		}
		return true;
	}

	/**
	 * Scan the scanner path and update the statistical display.
	 */
	protected synchronized void refreshDisplay() throws ServiceException {
		// Set wait cursor.
		setCursor(waitCursor);

		// Retrieve dossiers.
		try {
			dossier = getService().readDossiers(scanPath);
		} catch (ServiceException e) {
			// The default cursor is restored before rethrowing, so a failed read does not leave
			// the wait cursor showing.
			setCursor(defaultCursor);
			throw e;
		}
		Dossier[] dossierlist = dossier.getDossiers();

		// Update display from statistics.
		int documentCount = dossierlist.length;

		// Note the dossiers and documents.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
		dateValue.setText(sdf.format(dossier.getDate()));
		// The total is the ok count plus the warning count, not the number of dossiers in the
		// list. Example: 7 ok and 2 warnings show 9.
		totalValue.setText(Integer.toString(dossier.getOkCount() + dossier.getWarningCount()));
		documentCountValue.setText(Integer.toString(documentCount));
		okValue.setText(Integer.toString(dossier.getOkCount()));
		warningValue.setText(Integer.toString(dossier.getWarningCount()));

		// The amount is formatted with grouping enabled in onCreate, using the separator of the
		// default locale.
		flaggedNoteValue.setText(numberFormat.format(dossier.getAmount()));
		int selectedCount = dossier.getSelectedCount();
		// The selected number fields are shown only when at least one number is selected. When
		// none is, the old list text stays but is hidden.
		boolean selected = 0 < selectedCount;
		if (selected) {
			selectedValue.setText(Integer.toString(selectedCount));
			StringBuilder display = new StringBuilder();
			// Each number is followed by a space. Example: 3, 7 and 12 show as "3 7 12 ".
			for (Integer number : dossier.getSelectedNumbers()) {
				display.append(number);
				display.append(' ');
			}
			selectedListValue.setText(display.toString());
		}
		selectedListValue.setVisible(selected);
		selectedListLabel.setVisible(selected);
		selectedValue.setVisible(selected);
		selectedLabel.setVisible(selected);

		middlePanel.setVisible(true);
		bottomPanel.setVisible(true);

		// Count the flagged dossiers, in total and within the selected count.
		int requiredSignatures = getSelectedCount();
		int dossiersWithErrors = 0;
		int validDossiers = 0;
		for (int i = 0; i < dossierlist.length; ++i) {
			// Flagged dossier.
			if (dossierlist[i].isFlagged()) {
				++dossiersWithErrors;
				// Only flagged dossiers among the first N are counted here, N being the selected
				// count, because the worker processes only those. Example: flagged dossiers at
				// positions 2 and 30 with a count of 25 give 2 in total and 1 within the
				// selection.
				if (i < requiredSignatures) {
					++validDossiers;
				}
			}
		}

		flaggedValue.setText(Integer.toString(dossiersWithErrors));
		flaggedCountValue.setText(Integer.toString(validDossiers));
		// The large flagged count and its header appear only when a flagged dossier lies within
		// the selected count.
		boolean displayFlaggedCount = validDossiers > 0;
		flaggedCountValue.setVisible(displayFlaggedCount);
		flaggedHeader.setVisible(displayFlaggedCount);

		String trafficLightPic;
		// Traffic light: red with the start button hidden when nothing was found, and yellow when
		// there are fewer dossiers than selected. In both cases the timer stays active so the base
		// is scanned again.
		if (documentCount == 0) {
			selectDocButton.setVisible(false);
			selectDocButton.requestFocus();
			trafficLightPic = "gfx/ampel_rot.gif";
			// The null checks are needed because onShow calls refreshDisplay before it creates the
			// timer, and stopAndScan drops the timer again.
			if (null != refreshTimer) {
				refreshTimer.setActive(true);
			}
		} else if (documentCount < requiredSignatures) {
			selectDocButton.setVisible(true);
			selectDocButton.requestFocus();
			trafficLightPic = "gfx/ampel_gelb.gif";
			if (null != refreshTimer) {
				refreshTimer.setActive(true);
			}
		} else {
			selectDocButton.setVisible(true);
			if (displayFlaggedCount) {
				trafficLightPic = "gfx/ampel_gelbblinkend.gif";
			} else {
				trafficLightPic = "gfx/ampel_gruen.gif";
			}
			if (null != refreshTimer) {
				refreshTimer.setActive(false);
			}
		}

		trafficLight.setImage(trafficLightPic);

		// Reset default cursor.
		setCursor(defaultCursor);
	}

	/**
	 * Checks the selection of the dossier count combo box, returns the selected
	 * number of dossiers.
	 * 
	 * @return the selected number of dossiers, or 25 if nothing is selected.
	 */
	private final int getSelectedCount() {
		Integer selectedobject = (Integer) countCombo.getSelectedItem();
		// 25 is used when nothing is selected, for example when no count option could be parsed.
		int signatures = 25; // default
		if (null == selectedobject) {
			Log.warn("no dossier count selected");
		} else {
			signatures = selectedobject.intValue();
		}
		return signatures;
	}

	/**
	 * Starts the processing of the dossiers. Called by the document selection
	 * button.
	 */
	private final void startScan() {
		(new ScanWorker(this)).start();
	}

	/**
	 * Set the scan progress indicator.
	 * 
	 * @param current
	 *            is the current position within the overall process.
	 */
	protected void setProgress(int current) {
		scanProgress.setValue(current);
		// The bar text shows the number of dossiers processed so far, not a percentage.
		scanProgress.setString(Integer.toString(current));
	}

	/**
	 * Called upon the update button. Rescans the path and shows any error.
	 */
	final void refreshSafely() {
		try {
			refreshDisplay();
		} catch (Exception e) {
			Log.error(e);
			getService().getUi().getDialogs().createMessage(getService().getUi().getMainWindow(), getClient().getText(24070016) + e).setVisible(true);
		}
	}

	/**
	 * Rescan after a dossier count change while the automatic refresh is
	 * active.
	 */
	final void refreshOnCountChange() {
		// autoRefresh is set to true only at the end of onShow and cleared in stopAndScan. So item
		// events fired while onShow fills the combo, or after processing has started, do not
		// trigger a rescan.
		if (autoRefresh) {
			try {
				refreshDisplay();
			} catch (Exception e) {
				Log.error(e);
				getService().getUi().getDialogs().createMessage(getService().getUi().getMainWindow(), getClient().getText(24070016) + e).setVisible(true);
			}
		}
	}

	/**
	 * Called upon the basis button. Choose another basis directory and rescan
	 * it.
	 */
	final void chooseAndRescan() {
		try {
			chooseScannerPath();
		} catch (Exception e) {
			Log.error(e);
			getService().getUi().getDialogs().createMessage(getService().getUi().getMainWindow(), getClient().getText(24070016) + e).setVisible(true);
		}
	}

	/**
	 * Stop refreshing and start processing the selected dossiers.
	 */
	final void stopAndScan() {
		// Refreshing is stopped before the worker starts, so neither count changes nor the timer
		// rescan the base while dossiers are being processed.
		autoRefresh = false;
		if (null != refreshTimer) {
			refreshTimer.shutdown();
			refreshTimer = null;
		}
		startScan();
	}

	/**
	 * Prepares the panel when shown: fills the dossier count options,
	 * determines and scans the scanner path and starts the refresh timer.
	 */
	@Override
	public void onShow() {
		// hide everything that depends on a scan
		middlePanel.setVisible(false);
		// Everything that depends on scan results stays hidden until refreshDisplay has run;
		// refreshDisplay makes the middle and bottom panels visible.
		bottomPanel.setVisible(false);
		scanProgress.setVisible(false);
		selectedListValue.setVisible(false);
		selectedListLabel.setVisible(false);
		selectedValue.setVisible(false);
		selectedLabel.setVisible(false);
		initStep();

		// Evaluate supported dossier count list options.
		LoginSettings loptions = (LoginSettings) getClient().getContext().getOptions();
		int recent = loptions.getDossierCount();
		String countlist = loptions.getDossierCountOptions();
		// Options may be separated by commas, semicolons or spaces. Example: "10, 25;50" yields
		// 10, 25 and 50.
		StringTokenizer st = new StringTokenizer(countlist, ",; ");
		while (st.hasMoreTokens()) {
			String dossiercount = st.nextToken();
			try {
				// Integer.decode also accepts hex and octal forms: "0x19" gives 25 and "010" gives
				// 8. Tokens that are not numbers are logged and skipped, and duplicates are added
				// twice.
				Integer dossiercountobject = Integer.decode(dossiercount);
				countCombo.addItem(dossiercountobject);
				// The previously used count is selected only if it is among the options; otherwise
				// the combo keeps its own selection.
				if (recent == dossiercountobject.intValue()) {
					countCombo.setSelectedItem(dossiercountobject);
				}
			} catch (Exception e) {
				Log.warn("dossiercountoption " + dossiercount + " is no number");
			}
		}

		// Read the previously used scanner path.
		scanPath = getService().getScannerPath();
		// The stored path is tried first. If preparing or scanning it fails, the path is cleared
		// so the user is asked for a new one below.
		if (null != scanPath) {
			// path is already given, go on
			try {
				getService().prepareScan();
				scannerPathValue.setText(scanPath.getAbsolutePath());
				refreshDisplay();
			} catch (Exception e) {
				Log.error(e);
				getService().getUi().getDialogs().createMessage(getService().getUi().getMainWindow(), getClient().getText(24070016) + e).setVisible(true);
				scanPath = null;
			}
		}
		if (null == scanPath) {
			// let the user choose it
			boolean choosenValid = false;
			// An exception keeps the loop asking for a path. A cancelled chooser aborts the step
			// and returns before the refresh timer is started.
			while (!choosenValid) {
				try {
					choosenValid = chooseScannerPath();
					if (!choosenValid) {
						String message = getClient().getText(24070017);
						getService().getUi().getDialogs().createMessage(getService().getUi().getMainWindow(), message).setVisible(true);
						abort(message);
						return;
					}
				} catch (Exception e) {
					Log.error(e);
					getService().getUi().getDialogs().createMessage(getService().getUi().getMainWindow(), getClient().getText(24070016) + e).setVisible(true);
				}
			}
		}

		// start the refresher
		int refreshSeconds = loptions.getRefreshSeconds();
		// The option is in seconds and the timer takes milliseconds: 30 becomes 30000.
		refreshTimer = new RefreshTimer(this, refreshSeconds * 1000, getService());
		refreshTimer.start();
		autoRefresh = true;
	}

	/**
	 * Sets up the number format and builds the panel layout.
	 */
	@Override
	public void onCreate() {
		// Grouping is enabled for the amount shown in flaggedNoteValue.
		numberFormat.setGroupingUsed(true);
		buildLayout();
	}

	/**
	 * Do the layout work for the panel.
	 */
	private final void buildLayout() {

		ButtonBar buttons = getClient().getContext().getButtonBar();
		topBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray, 1),
				getClient().getText(24070000));
		topBorder.setTitleFont(new java.awt.Font("Dialog", 0, 14));
		middleBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray, 1),
				getClient().getText(24070001));
		middleBorder.setTitleFont(new java.awt.Font("Dialog", 0, 14));

		bottomBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray, 1),
				DialogBase.format(24070002, getService().getTerm(3)));
		bottomBorder.setTitleFont(new java.awt.Font("Dialog", 0, 14));

		super.onCreate(); // let the base panel initialise itself

		// With a null layout, every component below is placed by its absolute bounds.
		this.setLayout(null);
		this.setBackground(Color.white);
		this.setSize(838, 768);

		scannerLabel.setForeground(Color.black);
		scannerLabel.setBorder(null);
		scannerLabel.setOpaque(false);
		scannerLabel.setRequestFocusEnabled(true);
		scannerLabel.setIconTextGap(4);
		scannerLabel.setText(getClient().getText(24070003));
		scannerLabel.setBounds(21, 29, 174, 20);
		scannerLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		scannerPathValue.setBounds(220, 29, 558, 20);
		scannerPathValue.setText("...");
		scannerPathValue.setIconTextGap(4);
		scannerPathValue.setRequestFocusEnabled(true);
		scannerPathValue.setOpaque(false);
		scannerPathValue.setBorder(null);
		scannerPathValue.setForeground(Color.black);
		scannerPathValue.setFont(new java.awt.Font("Dialog", 0, 14));

		topPanel.setBackground(Color.white);
		topPanel.setBorder(topBorder);
		topPanel.setBounds(17, 70, 782, 95);
		topPanel.setLayout(null);

		dateValue.setForeground(Color.black);
		dateValue.setBorder(null);
		dateValue.setOpaque(false);
		dateValue.setRequestFocusEnabled(true);
		dateValue.setIconTextGap(4);
		dateValue.setText("...");
		dateValue.setBounds(545, 22, 233, 20);
		dateValue.setFont(new java.awt.Font("Dialog", 0, 14));

		dateLabel.setBounds(431, 22, 98, 20);
		dateLabel.setText(getClient().getText(24070004));
		dateLabel.setIconTextGap(4);
		dateLabel.setRequestFocusEnabled(true);
		dateLabel.setOpaque(false);
		dateLabel.setBorder(null);
		dateLabel.setForeground(Color.black);
		dateLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		middlePanel.setLayout(null);
		middlePanel.setBounds(17, 177, 784, 169);
		middlePanel.setBorder(middleBorder);
		middlePanel.setBackground(Color.white);

		bottomPanel.setLayout(null);
		bottomPanel.setBounds(17, 362, 784, 180);
		bottomPanel.setBorder(bottomBorder);
		bottomPanel.setBackground(Color.white);

		countCombo.setBounds(220, 55, 137, 23);
		countCombo.addItemListener(new CountChangeListener());
		countLabel.setForeground(Color.black);
		countLabel.setBorder(null);
		countLabel.setOpaque(false);
		countLabel.setRequestFocusEnabled(true);
		countLabel.setToolTipText("");
		countLabel.setIconTextGap(4);
		countLabel.setText(getClient().getText(24070005));
		countLabel.setBounds(21, 55, 199, 20);
		countLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		basisButton = buttons.createButton("gfx/b_basis_aendern_off.gif", "gfx/b_basis_aendern_on.gif",
				ButtonTexts.getText(91000101), 200);

		basisButton.setLocation(220, 58);
		basisButton.setActionCommand(getClient().getText(91000101));

		updateButton = buttons.createButton("gfx/b_stat_aktu_off.gif", "gfx/b_stat_aktu_on.gif",
				ButtonTexts.getText(91000102), 200);

		updateButton.setLocation(220, 24);
		updateButton.setActionCommand(getClient().getText(24070006));

		selectDocButton = buttons.createButton("gfx/b_dok_auswaehlen_off.gif", "gfx/b_dok_auswaehlen_on.gif",
				ButtonTexts.format(91000103, getService().getTerm(7)), 200);

		selectDocButton.setLocation(220, 143);
		selectDocButton.setActionCommand(getClient().getText(91000106));

		totalLabel.setForeground(Color.black);
		totalLabel.setBorder(null);
		totalLabel.setOpaque(false);
		totalLabel.setRequestFocusEnabled(true);
		totalLabel.setIconTextGap(4);
		totalLabel.setText(getClient().getText(24070007));
		totalLabel.setBounds(21, 50, 172, 20);
		totalLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		totalValue.setBounds(220, 50, 200, 20);
		totalValue.setText(getClient().getText(24070008));
		totalValue.setIconTextGap(4);
		totalValue.setRequestFocusEnabled(true);
		totalValue.setOpaque(false);
		totalValue.setBorder(null);
		totalValue.setForeground(Color.black);
		totalValue.setFont(new java.awt.Font("Dialog", 0, 14));

		okLabel.setForeground(Color.black);
		okLabel.setBorder(null);
		okLabel.setOpaque(false);
		okLabel.setRequestFocusEnabled(true);
		okLabel.setIconTextGap(4);
		okLabel.setText(getClient().getText(24070009));
		okLabel.setBounds(21, 93, 172, 20);
		okLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		okValue.setBounds(220, 92, 200, 20);
		okValue.setText(getClient().getText(24070008));
		okValue.setIconTextGap(4);
		okValue.setRequestFocusEnabled(true);
		okValue.setOpaque(false);
		okValue.setBorder(null);
		okValue.setForeground(Color.black);
		okValue.setFont(new java.awt.Font("Dialog", 0, 14));

		errorLabel.setForeground(Color.black);
		errorLabel.setBorder(null);
		errorLabel.setOpaque(false);
		errorLabel.setRequestFocusEnabled(true);
		errorLabel.setIconTextGap(4);
		errorLabel.setText(getClient().getText(24070010));
		errorLabel.setBounds(19, 25, 172, 20);
		errorLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		documentCountValue.setBounds(218, 25, 200, 20);
		documentCountValue.setText(getClient().getText(24070008));
		documentCountValue.setIconTextGap(4);
		documentCountValue.setRequestFocusEnabled(true);
		documentCountValue.setOpaque(false);
		documentCountValue.setBorder(null);
		documentCountValue.setForeground(Color.black);
		documentCountValue.setFont(new java.awt.Font("Dialog", 0, 14));

		warningLabel.setForeground(Color.black);
		warningLabel.setBorder(null);
		warningLabel.setOpaque(false);
		warningLabel.setRequestFocusEnabled(true);
		warningLabel.setIconTextGap(4);
		warningLabel.setText(getClient().getText(24070011));
		warningLabel.setBounds(21, 72, 172, 20);
		warningLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		warningValue.setBounds(220, 71, 200, 20);
		warningValue.setText(getClient().getText(24070008));
		warningValue.setIconTextGap(4);
		warningValue.setRequestFocusEnabled(true);
		warningValue.setOpaque(false);
		warningValue.setBorder(null);
		warningValue.setForeground(Color.black);
		warningValue.setFont(new java.awt.Font("Dialog", 0, 14));

		scanProgress.setString("0");
		scanProgress.setStringPainted(true);
		scanProgress.setBounds(451, 143, 278, 23);

		flaggedLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		flaggedLabel.setBounds(21, 113, 172, 20);
		flaggedLabel.setText(getClient().getText(24070012));
		flaggedLabel.setIconTextGap(4);
		flaggedLabel.setRequestFocusEnabled(true);
		flaggedLabel.setOpaque(false);
		flaggedLabel.setBorder(null);
		flaggedLabel.setForeground(Color.black);

		trafficLight.setText("...");
		trafficLight.setBounds(530, 19, 45, 115);
		flaggedCountValue.setFont(new java.awt.Font("Dialog", 0, 100));
		flaggedCountValue.setText("0");
		flaggedCountValue.setBounds(594, 41, 176, 94);

		flaggedHeader.setFont(new java.awt.Font("Dialog", 0, 14));
		flaggedHeader.setAlignmentX(0.0F);
		flaggedHeader.setPreferredSize(new java.awt.Dimension(68, 16));
		flaggedHeader.setText(getClient().getText(24070012));
		flaggedHeader.setBounds(594, 14, 170, 18);

		flaggedValue.setFont(new java.awt.Font("Dialog", 0, 14));
		flaggedValue.setForeground(Color.black);
		flaggedValue.setBorder(null);
		flaggedValue.setOpaque(false);
		flaggedValue.setRequestFocusEnabled(true);
		flaggedValue.setIconTextGap(4);
		flaggedValue.setText(getClient().getText(24070008));
		flaggedValue.setBounds(220, 113, 200, 20);

		flaggedNoteLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		flaggedNoteLabel.setBounds(431, 92, 197, 20);
		flaggedNoteLabel.setText(DialogBase.format(24070013, getService().getTerm(3)));
		flaggedNoteLabel.setIconTextGap(4);
		flaggedNoteLabel.setRequestFocusEnabled(true);
		flaggedNoteLabel.setOpaque(false);
		flaggedNoteLabel.setBorder(null);
		flaggedNoteLabel.setForeground(Color.black);

		flaggedNoteValue.setFont(new java.awt.Font("Dialog", 0, 14));
		flaggedNoteValue.setForeground(Color.black);
		flaggedNoteValue.setBorder(null);
		flaggedNoteValue.setOpaque(false);
		flaggedNoteValue.setRequestFocusEnabled(true);
		flaggedNoteValue.setIconTextGap(4);
		flaggedNoteValue.setText(getClient().getText(24070008));
		flaggedNoteValue.setBounds(627, 92, 153, 20);

		selectedLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		selectedLabel.setBounds(21, 134, 172, 20);
		selectedLabel.setText(getClient().getText(24070014));
		selectedLabel.setIconTextGap(4);
		selectedLabel.setRequestFocusEnabled(true);
		selectedLabel.setOpaque(false);
		selectedLabel.setBorder(null);
		selectedLabel.setForeground(Color.black);

		selectedValue.setFont(new java.awt.Font("Dialog", 0, 14));
		selectedValue.setForeground(Color.black);
		selectedValue.setBorder(null);
		selectedValue.setOpaque(false);
		selectedValue.setRequestFocusEnabled(true);
		selectedValue.setIconTextGap(4);
		selectedValue.setText(getClient().getText(24070008));
		selectedValue.setBounds(220, 133, 200, 20);

		selectedListValue.setBounds(627, 133, 152, 20);
		selectedListValue.setText(getClient().getText(24070008));
		selectedListValue.setIconTextGap(4);
		selectedListValue.setRequestFocusEnabled(true);
		selectedListValue.setOpaque(false);
		selectedListValue.setBorder(null);
		selectedListValue.setForeground(Color.black);
		selectedListValue.setFont(new java.awt.Font("Dialog", 0, 14));

		selectedListLabel.setForeground(Color.black);
		selectedListLabel.setBorder(null);
		selectedListLabel.setOpaque(false);
		selectedListLabel.setRequestFocusEnabled(true);
		selectedListLabel.setIconTextGap(4);
		selectedListLabel.setText(getClient().getText(24070015));
		selectedListLabel.setBounds(431, 133, 196, 20);
		selectedListLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		add(topPanel, null);
		topPanel.add(scannerLabel, null);
		topPanel.add(scannerPathValue, null);
		topPanel.add(basisButton, null);
		bottomPanel.add(scanProgress, null);
		bottomPanel.add(flaggedCountValue, null);
		bottomPanel.add(flaggedHeader, null);
		bottomPanel.add(countLabel, null);
		bottomPanel.add(countCombo, null);
		bottomPanel.add(selectDocButton, null);
		bottomPanel.add(trafficLight, null);
		bottomPanel.add(errorLabel, null);
		bottomPanel.add(documentCountValue, null);
		add(middlePanel, null);
		middlePanel.add(updateButton, null);
		middlePanel.add(totalLabel, null);
		middlePanel.add(totalValue, null);
		middlePanel.add(okLabel, null);
		middlePanel.add(okValue, null);
		middlePanel.add(flaggedValue, null);
		middlePanel.add(flaggedLabel, null);
		middlePanel.add(dateLabel, null);
		middlePanel.add(dateValue, null);
		middlePanel.add(warningValue, null);
		middlePanel.add(warningLabel, null);
		middlePanel.add(flaggedNoteLabel, null);
		middlePanel.add(selectedLabel, null);
		middlePanel.add(selectedValue, null);
		middlePanel.add(selectedListLabel, null);
		middlePanel.add(selectedListValue, null);
		middlePanel.add(flaggedNoteValue, null);
		add(bottomPanel, null);
		trafficLight.setImageLoader(buttons.getImageLoader());
		trafficLight.setImage("gfx/ampel_aus.gif");

		// last task: set the listeners
		ButtonListener bl = new ButtonListener();
		basisButton.addActionListener(bl);
		updateButton.addActionListener(bl);
		selectDocButton.addActionListener(bl);
	}
}
