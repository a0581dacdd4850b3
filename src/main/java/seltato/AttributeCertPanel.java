/*
 * Runs the login page of a wizard: it reads the signing unit's certificates, optionally checks the
 * login certificate online, and gets an attribute certificate from the service or from a file the
 * user picks. onEnter builds an absolute layout, and startLogin starts a SignUnitLoader thread.
 * That thread fills the labels, starts a CertVerifier thread when checking is enabled, fetches a
 * stored attribute certificate and calls refreshState. The background threads and the UI handlers
 * share certChecked, attrCertRequired, newUserAccount and the certificate arrays. refreshState
 * combines these flags to enable continue. onContinue may create a user account from the collected
 * certificates before advancing.
 */
package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/** User interface to display and load an existing attribute certificate. */
public class AttributeCertPanel extends BaseSignPanel {

	// Directory last used for loading a certificate
	private java.io.File lastDirectory;

	// if true, automatic transition to the next wizard page
	private boolean autoAdvance;
	// true once the load button listener has been registered
	private boolean loadListenerAdded;
	// true once auto continue has been triggered for the current login
	private final AtomicBoolean autoContinueDone = new AtomicBoolean();
	/**
	 * Starts true. SignUnitLoader overwrites it from the login certificate. When false, the
	 * certificate's own attributes are shown and refreshState and onContinue stop demanding an
	 * attribute certificate. If parsing the login certificate throws first, the earlier value
	 * stays.
	 */
	private boolean attrCertRequired = true;
	/**
	 * Set by CertVerifier only after a status 0 result, or by SignUnitLoader when the online check
	 * is disabled. refreshState keeps continue disabled while this is false.
	 */
	private boolean certChecked;
	/**
	 * True when the check result carries no PKI user id. onContinue then builds and submits a new
	 * account.
	 */
	private boolean newUserAccount;
	/**
	 * Parsed from signCertificate by SignUnitLoader. It is set to null first and stays null if
	 * parsing fails; onContinue and the service calls still receive it.
	 */
	private CertificateParser loginCertificate;

	/**
	 * Copied from the sign unit by SignUnitLoader. Any of these may be null, and onContinue leaves
	 * a null one out of the new account.
	 */
	private byte[] signCertificate;
	private byte[] encryptCertificate;
	private byte[] keyCertificate;
	// data of loaded attribute certificate
	private byte[] attributeCertificate;

	// controls
	private JLabel headerLabel = new JLabel();
	private JLabel userLabel = new JLabel();
	private JPanel topPanel = new JPanel();
	private TitledBorder topBorder;
	private TitledBorder buttonBorder;
	private JLabel resultLabel = new JLabel();
	private JLabel certLabel = new JLabel();
	private JPanel buttonPanel = new JPanel();
	private ImageButton loadButton = new ImageButton();
	private JLabel infoLabel = new JLabel();
	private JTextArea certTextArea = new JTextArea();
	private JScrollPane certScrollPane = new JScrollPane();
	private JLabel checkLabel = new JLabel();
	private JPanel bottomPanel = new JPanel();
	private JProgressBar progressBar = new JProgressBar();
	private JLabel statusLabel = new JLabel();
	
	private TitledBorder bottomBorder;
	
	/** Constructor.
	 * @param autoAdvance if true, the next step is automatically executed when
	 * continuing.
	 */
	public AttributeCertPanel(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	@Override
	public void onEnter() {
		// The layout is rebuilt each time the page is entered. Components are reconfigured and
		// added again, which is why the listener registration below has a guard flag.
		buildLayout();
	}
	
	private final void buildLayout() {
		ButtonBar buttonBar = getContext().getMainFrame().getButtonBar();
		
		topBorder =
		new TitledBorder(
			BorderFactory.createLineBorder(Color.lightGray, 1),
			getContext().getText(24000004));
		bottomBorder =
		new TitledBorder(
				BorderFactory.createLineBorder(Color.lightGray, 1),
				getContext().getText(24000019));
		bottomBorder.setTitleFont(new Font("Dialog", 0, 14));
		topBorder.setTitleFont(new Font("Dialog", 0, 14));

		buttonBorder =
		new TitledBorder(
			BorderFactory.createLineBorder(Color.lightGray, 1),
			getContext().getText(91000047));
		buttonBorder.setTitleFont(new Font("Dialog", 0, 14));
		
		super.onEnter();

		// build layout
		setLayout(null);
		setBackground(Color.white);
		// With a null layout, every child is placed by an explicit Rectangle of x, y, width and
		// height, measured in its parent's coordinates.
		this.setSize(838, 768);
		headerLabel.setForeground(Color.black);
		headerLabel.setAlignmentX((float) 0.0);
		headerLabel.setRequestFocusEnabled(true);
		headerLabel.setText(getContext().getText(24000002));
		headerLabel.setBounds(new Rectangle(21, 34, 174, 20));
		headerLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		userLabel.setBounds(new Rectangle(200, 34, 579, 20));
		userLabel.setText(getContext().getText(24000001));
		userLabel.setIconTextGap(4);
		userLabel.setRequestFocusEnabled(true);
		userLabel.setOpaque(false);
		userLabel.setBorder(null);
		userLabel.setForeground(Color.black);
		userLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		topPanel.setBackground(Color.WHITE);
		topPanel.setBorder(topBorder);
		// These are the bounds while loading. SignUnitLoader moves the panel to (0, 55) with size
		// 795x400 once the user's name is known.
		topPanel.setBounds(new Rectangle(0, 7, 801, 520));
		
		topPanel.setLayout(null);
		topPanel.setOpaque(true);
		
		// The signer host's side panel sits inside topPanel while the sign units load.
		// SignUnitLoader hides it once they have been read.
		JPanel sideP = getContext().getSignerHost().getSidePanel();
		sideP.setVisible(true);
		sideP.setBackground(Color.WHITE);
		sideP.setBounds(new Rectangle(3, 16, 795, 500));
		sideP.setLayout(null);
		// The title is cleared here; SignUnitLoader later sets it to "Login".
		setStepTitle((String)null);
		
		resultLabel.setForeground(Color.black);
		resultLabel.setBorder(null);
		resultLabel.setOpaque(false);
		resultLabel.setRequestFocusEnabled(true);
		resultLabel.setIconTextGap(4);
		resultLabel.setBounds(new Rectangle(125, 25, 579, 20));
		resultLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		certLabel.setBounds(new Rectangle(21, 25, 100, 20));
		certLabel.setText(getContext().getText(24000005));
		certLabel.setIconTextGap(4);
		certLabel.setRequestFocusEnabled(true);
		certLabel.setOpaque(false);
		certLabel.setBorder(null);
		certLabel.setForeground(Color.black);
		certLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		buttonPanel.setLayout(null);
		buttonPanel.setBounds(new Rectangle(0, 456, 795, 115));
		buttonPanel.setBorder(buttonBorder);
		buttonPanel.setBackground(Color.white);
		loadButton.setBounds(new Rectangle(125, 20, 200, 17));
		loadButton.setText("Attributzertifikat einlesen");
		// The listener is added to the button only on the first buildLayout call.
		if (!loadListenerAdded) {
			loadButton.addActionListener(new LoadButtonListener(this));
			loadListenerAdded = true;
		}

		
		// Registers the load button with the main frame's button bar, giving off and on images, a
		// tooltip text and a width of 200.
		buttonBar.addButton(
			"gfx/b_att_zert_einlesen_off.gif",
			"gfx/b_att_zert_einlesen_on.gif",
			loadButton,
			ButtonTexts.getText(91000100),
			200);

		infoLabel.setForeground(Color.black);
		infoLabel.setBorder(null);
		infoLabel.setOpaque(false);
		infoLabel.setRequestFocusEnabled(true);
		infoLabel.setIconTextGap(4);
		infoLabel.setText(getContext().getText(24000006));
		infoLabel.setBounds(new Rectangle(21, 45, 100, 20));
		infoLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		// Cleared on each entry so a description from an earlier visit is not left in the text
		// area.
		certTextArea.setText("");
		certScrollPane.setBounds(new Rectangle(122, 49, 657, 60));
		certTextArea.setFont(new java.awt.Font("Dialog", 0, 14));
		certTextArea.setEditable(false);
		certTextArea.setLineWrap(true);
		certTextArea.setWrapStyleWord(true);
		certScrollPane.setViewportView(certTextArea);
		checkLabel.setForeground(Color.black);
		checkLabel.setBorder(null);
		checkLabel.setOpaque(false);
		checkLabel.setRequestFocusEnabled(true);
		checkLabel.setToolTipText("");
		checkLabel.setIconTextGap(4);
		checkLabel.setText(getContext().getText(24020004));
		checkLabel.setBounds(new Rectangle(22, 20, 174, 20));
		checkLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		bottomPanel.setLayout(null);
		bottomPanel.setBounds(new Rectangle(0, 576, 795, 75));
		bottomPanel.setBackground(Color.white);
		bottomPanel.setBorder(bottomBorder);
		progressBar.setBounds(new Rectangle(200, 19, 278, 23));
		statusLabel.setFont(new java.awt.Font("Dialog", 0, 14));

		statusLabel.setForeground(Color.black);
		statusLabel.setBorder(null);
		statusLabel.setOpaque(false);
		statusLabel.setRequestFocusEnabled(true);
		statusLabel.setIconTextGap(4);
		// Placeholder until SignUnitLoader or CertVerifier writes a status message.
		statusLabel.setText("...");
		statusLabel.setBounds(new Rectangle(200, 44, 505, 20));
		// buttonPanel holds the load controls and certificate description, bottomPanel the check
		// status and progress, and topPanel the side panel and user name.
		this.add(topPanel, null);
		topPanel.add(sideP, null);
		topPanel.add(headerLabel, null);
		topPanel.add(userLabel, null);
		this.add(buttonPanel, null);
		buttonPanel.add(loadButton, null);
		buttonPanel.add(certLabel, null);
		buttonPanel.add(resultLabel, null);
		buttonPanel.add(infoLabel, null);
		buttonPanel.add(certScrollPane, null);
		this.add(bottomPanel, null);
		bottomPanel.add(statusLabel, null);
		bottomPanel.add(progressBar, null);
		bottomPanel.add(checkLabel, null);

	}

	@Override
	public void onLeave() {
		
		// The labels and panels are hidden between prepareLeave and completeLeave. SignUnitLoader
		// shows them again on the next login.
		prepareLeave();
		headerLabel.setVisible(false);
		userLabel.setVisible(false);
		resultLabel.setVisible(false);
		buttonPanel.setVisible(false);
		bottomPanel.setVisible(false);
		completeLeave();
	}
	
	@Override
	public void startLogin() {
		
		getContext().getMainFrame().getSettings();
		// SignUnitLoader enables the button again at its end. If initSignUnits fails, the loader
		// returns early and the button stays disabled.
		loadButton.setEnabled(false);
		// Resetting the flag lets refreshState trigger auto continue once for this new login.
		autoContinueDone.set(false);
		// Loading runs on a new thread, so startLogin returns at once. All later UI updates for
		// the login come from that thread.
		Thread t = new Thread(new SignUnitLoader());
		t.start();
	}

	/** Analyzes and applies the specified attribute certificate. 
	 * The text area is updated with text details of the certificate. This method 
	 * is also called for a certificate obtained from the service. An 
	 * appropriate error message is shown if the certificate cannot be applied.
	 * @return true if the certificate data could be applied.
	 */
	private final boolean applyCertificate(AttributeCertificate attrCert) {

		try {
			SignerDialogHost sh = getContext().getSignerHost();
			SecSigner sec = sh.getSecSigner();

			// The field is assigned only after the signer accepts the bytes, so it keeps its
			// earlier data if setAttributeCertificate throws.
			byte[] encoded = attrCert.getEncoded();
			// If the signer rejects the bytes, the catch below shows the error and makes the load
			// button visible again.
			sec.setAttributeCertificate(encoded);
			attributeCertificate = encoded;
			// Hiding the button after a success stops a second certificate from being loaded for
			// this login.
			loadButton.setVisible(false);
			certTextArea.setText(attrCert.getDescription());
			certTextArea.setCaretPosition(0);
			// The signer now holds an attribute certificate, so refreshState can enable continue.
			// With auto continue set, this may call onContinue immediately.
			refreshState();
			resultLabel.setVisible(true);
			getContinueButton().requestFocus();
			return true;
		} catch (Exception e) {
			Log.error(e);
			// The error text is the localized prefix followed by the exception's message.
			String s =
				getContext().getText(24000007)
					+ e.getMessage();
			resultLabel.setVisible(false);
			getContext().getDialogManager().getMessageBoxFactory().createMessageBox(getParentComponent(), s).setVisible(true);
			loadButton.setVisible(true);
			return false;
		}
	}

	/** Event handler - attribute certificate is loaded. */
	final void onLoadClicked(ActionEvent e) {
		javax.swing.JFileChooser fc =
			new javax.swing.JFileChooser();
		fc.setDialogTitle(getContext().getText(24000008));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(new ExtensionFileFilter("atz"));
		if (null != lastDirectory)
			fc.setCurrentDirectory(lastDirectory);
		int result = fc.showOpenDialog(getParentComponent());
		lastDirectory = fc.getCurrentDirectory();
		if (result == JFileChooser.APPROVE_OPTION) {
			FileInputStream fis = null;
			AttributeCertificate attrCert = null;
			try {
				fis = new FileInputStream(fc.getSelectedFile());
				// Parsing errors from the constructor reach the catch below, which shows the file
				// path with an error text.
				attrCert = new AttributeCertificate(fis);
				// If applying fails, attrCert is set to null, so the store step at the end is
				// skipped.
				if (applyCertificate(attrCert)) {
					resultLabel.setText(getContext().getText(24000009));
				} else
					attrCert = null;
			} catch (Exception ce) {
				Log.error(ce);
				String s =
					fc.getSelectedFile().getAbsolutePath()
						+ getContext().getText(
							24000010);
				getContext().getDialogManager().getMessageBoxFactory().createMessageBox(getParentComponent(),
						s)
					.setVisible(true);
			} finally {
				// Closing happens in finally, so the stream is released on success and on failure;
				// a close error is only logged.
				if (null != fis) {
					try {
						fis.close();
					} catch (Exception ce1) {
						Log.error(ce1);
					}
				}
			}
			// Only a certificate that parsed and was accepted by the signer is stored. A store
			// failure shows a message but leaves the applied certificate in place.
			if (null != attrCert) {
				try {
					getSeltaTo().storeAttributeCertificate(attrCert);
				} catch (Exception se) {
					Log.error(se);
					getContext().getDialogManager().getMessageBoxFactory().createMessageBox(
							getParentComponent(),
							se.getMessage()).setVisible(true);
				}
			}
		}
	}

	/** Enables the continue step according to the current state. */
	private final void refreshState() {
		// Continue stays disabled until certChecked. It is then enabled if the signer holds at
		// least one attribute certificate, if settings do not make one mandatory, or if the login
		// certificate does not require one. Example: checked, count 0, mandatory, required gives
		// false.
		boolean bEnable = false;
		if (certChecked) {
			SignerDialogHost sh = getContext().getSignerHost();
			SecSigner sec = sh.getSecSigner();
			int iNumAC = 0;
			try {
				// A failure to read the count is logged and treated as zero.
				iNumAC = sec.getAttributeCertCount();
			} catch (SignException se) {
				Log.warn("Could not get the attribute cert count " + 
						"from SecSigner: " + se.getMessage());
			}
			if (iNumAC > 0) {
				bEnable = true;
			} else {
				LoginSettings ls = (LoginSettings) getContext().getMainFrame().getSettings();
				if (!ls.isAttributeCertMandatory()) {
					bEnable = true;
				} else {
					if (!attrCertRequired)
						bEnable = true;
				}
			}
		}
		// This also runs with false, so refreshState can disable the step as well as enable it.
		setContinueEnabled(bEnable);
		if (bEnable) {
			getContinueButton().requestFocus();
			LoginSettings ls = (LoginSettings) getContext().getMainFrame().getSettings();
			// With auto continue on, enabling the step leaves it at once. refreshState is called
			// from several places, but this runs only once per login.
			if (ls.isAutoContinue() && autoContinueDone.compareAndSet(false, true)) {
				// When refreshState is called from a loader or verifier thread, this onContinue
				// call runs on that same thread.
				onContinue(null);
			}
			
		}
	}

	@Override
	public void onContinue(ActionEvent event) {

		SignerDialogHost sh = getContext().getSignerHost();
		SecSigner sec = sh.getSecSigner();
		int iNumAC = 0;
		try {
			iNumAC = sec.getAttributeCertCount();
		} catch (SignException se) {
			Log.warn("Could not get the attribute cert count "
					+ "from SecSigner: " + se.getMessage());
		}
		// The message box only informs the user; the method still goes on to account creation and
		// the step change.
		if (0 == iNumAC && attrCertRequired) {
			getContext().getDialogManager().getMessageBoxFactory()
							.createMessageBox(
									getParentComponent(),
									getContext().getText(24000016)).setVisible(true);
		}
		
		// This is true only when CertVerifier found no PKI user id for the login certificate.
		if (newUserAccount) {
		
			// create user account
			UserId userId = new UserId();
			userId.setUserIdTypeId(1L);
			// Type ids follow the source array: 1 for signCertificate, 2 for encryptCertificate, 4
			// for keyCertificate and 3 for attributeCertificate. Null arrays add nothing.
			if (null != signCertificate) {
				UserCertificate cert = new UserCertificate();
				cert
						.setCertificateTypeId(1L);
				cert.setCertificate(signCertificate);
				Base64Util.encode(cert);
				userId.addUserCertificate(cert);
	
			}
			if (null != encryptCertificate) {
				UserCertificate cert = new UserCertificate();
				cert
						.setCertificateTypeId(2L);
				cert.setCertificate(encryptCertificate);
				Base64Util.encode(cert);
				userId.addUserCertificate(cert);
	
			}
			if (null != keyCertificate) {
				UserCertificate cert = new UserCertificate();
				cert.setCertificateTypeId(4L);
				cert.setCertificate(keyCertificate);
				Base64Util.encode(cert);
				userId.addUserCertificate(cert);
	
			}
			if (null != attributeCertificate) {
				UserCertificate cert = new UserCertificate();
				cert
						.setCertificateTypeId(3L);
				cert.setCertificate(attributeCertificate);
				Base64Util.encode(cert);
				userId.addUserCertificate(cert);
	
			}
			Person p = new Person();
			// The person data comes from the parsed login certificate, which is null if parsing
			// failed in SignUnitLoader.
			Base64Util.fillPerson(loginCertificate, p);
			userId.setPerson(p);
			AccountCreateResponse response = null;
			String s = null;
			// A ServiceException yields the error text plus its message. Otherwise status 0 gives
			// the success text, and any other status gives the error text plus the status message.
			try {
				response = getSeltaTo().createAccount(userId);
			} catch (ServiceException se) {
				Log.error(se);
				s =
					getContext().getText(
							24000025)
						+ se.getMessage();
			}
			if (response != null) {
				if (0 == response.getStatusCode()) {
					s =
						getContext().getText(
								24000024);
					
				} else {
					s =
						getContext().getText(
								24000025)
							+ response.getStatusMsg();
				}
			}
			// In this branch a message box is shown whether account creation succeeded or failed.
			getContext().getDialogManager().getMessageBoxFactory().createMessageBox(getParentComponent(), s).setVisible(true);
		}
		// With autoAdvance the wizard jumps straight to the next step; otherwise the base class
		// handles continue.
		if (autoAdvance) {
			goToNextStep();
		} else {
			super.onContinue(event);
		}
	}
	
	/**
	 * Checks the login certificate through the service on its own thread. It reports progress in
	 * the bar and status label, and on status 0 it sets newUserAccount and certChecked.
	 */
	class CertVerifier implements Runnable
	{
		/**
		 * This field shadows the outer one. It holds the instance passed at construction, which
		 * may be null.
		 */
		private CertificateParser loginCertificate;

		/**
		 * Constructor
		 * @param cert certificate to be checked
		 */
		public CertVerifier(CertificateParser cert)
		{
			this.loginCertificate = cert;
		}

		/**
		 * Checks the login certificate online and shows the result.
		 */
		@Override
		public void run()
		{
			// The bar runs from 1 of 5 at the start to 5 at the end. The end is reached after
			// success and after a ServiceException, but not after other exceptions.
			progressBar.setMaximum(5);
			progressBar.setVisible(true);
			progressBar.setValue(1);
			statusLabel.setText(
					getContext().getText(24020005));
			try
			{
		        ResVerifyCertificate res = getSeltaTo().verifyCertificate(loginCertificate);
		
		        switch (res.getStatusCode())
		        {
		          case 0:
		          	// A status 0 response with no check result is turned into a ServiceException,
		          	// so the catch below handles it.
		          	CertificateCheckResult checkResult = res.getCertCheckResult();
		            if (null == checkResult)
		              throw new ServiceException(
		                  "Cert check result missing in response from SecPKI."); 
		            Log.info("Login cert check result message from "
		                +"SecPKI: " 
		                + checkResult.getCertStatusCheckMsg());
		            // Check type 0 and every other type show different status texts; other types
		            // are also logged.
		            if (checkResult.getCertStatChkTypeId() == 0) {
		                statusLabel.setText(getContext().getText(24000021));
		            } else {
		                statusLabel.setText(getContext().getText(24000022));
		                Log.info("check type="+checkResult.getCertStatChkTypeId());
		            }
		            // Both flags are set before refreshState, so an auto continue it triggers sees
		            // whether an account must be created.
		            newUserAccount = (checkResult.getPKIUserId() == null);
		            certChecked = true;
		            refreshState();
		            if (newUserAccount) {
		            	Log.info("User's certificate is not known in SecPKI. " +
		            			"Will create an account at login.");
		            }
		            break;
		          default:
		          	// Maps the service status code to a negative error code for showError.
		          	// Unlisted codes give -1; for example, status 1200 gives -20.
		          	int iError = 0;
		            switch (res.getStatusCode())
		            {
		              case 105:
		                iError = -18;
		                break;
		              case 115:
		                iError = -17;
		                break;
		              case 301:
		                iError = -21;
		                break;
		              case 1013:
		                iError = -23;
		                break;
		              case 1014:
		                iError = -24;
		                break;
		              case 1200:
		                iError = -20;
		                break;
		              case 1201:
		                iError = -19;
		                break;
		              case 2003:
		                iError = -25;
		                break;
		              case 2015:
		                iError = -22;
		                break;
		              default:
		                iError = -1;
		                break;
		            }
		            
		            // The user first sees a message box with the service's status message, then
		            // the panel's error display.
		            getContext().getDialogManager().getMessageBoxFactory().createMessageBox(
		                    getParentComponent(),
		                    getContext().getText(24000020) 
		                        + " " 
		                        + getContext().getText(24020015) 
		                        + " " + res.getStatusMsg()).setVisible(true);
		            showError(iError, res.getStatusMsg());
		            break;
		        }
			}
			catch (ServiceException se)
			{
				statusLabel.setText(se.getMessage());
		        Log.error(se);
				getContext().getDialogManager().getMessageBoxFactory().createMessageBox(
						getParentComponent(),
						getContext().getText(24000023)
							+ " " 
							+ getContext().getText(24020015)
							+ " "
							+ se.getMessage()).setVisible(true);
		        // For exceptions, the exception's own error code is passed instead of a mapped
		        // status.
		        showError(se.getErrorCode(), se.getMessage());
			}
			progressBar.setValue(5);
		}
	}

	/**
	 * Carries out the login sequence started by startLogin: reading the sign units, updating the
	 * UI, starting the check and fetching a stored attribute certificate.
	 */
	class SignUnitLoader implements Runnable {
		
		@Override
		public void run() {
			String login = "Login";
			SignerDialogHost sh = getContext().getSignerHost();
			SecSigner sec = sh.getSecSigner();
			SignerCertificates certs;
			try {
				// On failure the current panel shows error -12 and the run ends. The load button
				// stays disabled and continue is not refreshed.
				certs = sec.initSignUnits(true);
			} catch (Exception se) {
				
				Log.info("initSignUnits failed: " + se.getMessage());
				Log.error(se);
				
				getContext().getDialogManager().getCurrentPanel().showError(
				  -12,
				  ButtonTexts.getText(
				      13000000));
				return;
			}
			signCertificate = certs.getSignCertificate();
			encryptCertificate = certs.getEncryptCertificate();
			keyCertificate = certs.getKeyCertificate();
			// This is the fallback user text. Successful parsing prefixes it with the subject's
			// given name and a space.
			String s =
				getContext().getText(
						24000012);
			// Reset so a failed parse leaves null rather than the previous login's certificate.
			loginCertificate = null;
			try {
				loginCertificate = new CertificateParser(signCertificate);
				s = loginCertificate.getSubject().getGivenName() + " " + s;
				attrCertRequired = loginCertificate.isAttributeCertRequired();
			} catch (Exception se) {
				Log.error(se);
			}
			// Without a required attribute certificate, each attribute is shown on its own
			// CRLF-terminated line. An empty array becomes one placeholder text, and a null array
			// leaves the area empty.
			if (!attrCertRequired) {
				
				StringBuilder sb = new StringBuilder();
				String[] attrs =
					AttributeFormatter.format(
							loginCertificate, 
							Collections.emptyList());
				if (attrs != null) {
					if (attrs.length < 1) {
						attrs = new String[1];
						attrs[0] =
							getContext().getText(
									91000011);
					}
					for (int i = 0; i < attrs.length; i++) {
						sb.append(attrs[i] + "\r\n");
					}
				}
				certTextArea.setText(sb.toString());
				certTextArea.setCaretPosition(0);
				resultLabel
					.setText(
							getContext().getText(
									24000018));
				resultLabel.setVisible(true);
				loadButton.setVisible(false);
			}
			
			getContext().getSignerHost().getSidePanel().setVisible(false);
			
			headerLabel.setVisible(true);
			setStepTitle(login);
			userLabel.setText(s);
			userLabel.setVisible(true);
			topPanel.setBounds(new Rectangle(0, 55, 795, 400));
			bottomPanel.setVisible(true);
			LoginSettings ls = (LoginSettings) getContext().getMainFrame().getSettings();
			// The verifier thread runs at the same time as the service fetch below. Without
			// checking, certChecked is set directly.
			if (ls.isCertCheckEnabled()) {
				CertVerifier certChecker = new CertVerifier(loginCertificate);
				Thread t2 = new Thread(certChecker);
				t2.start();
			} else {
				statusLabel.setText(getContext().getText(24020018));
				certChecked = true;
			}
			AttributeCertificate attrCert = null;
			try {
				// Asks the service for a stored attribute certificate. A service error is shown,
				// and the run continues with null.
				attrCert = getSeltaTo().loadAttributeCertificate(loginCertificate);
			} catch (ServiceException se) {
				Log.error(se);
				getContext().getDialogManager().getMessageBoxFactory().createMessageBox(
						getParentComponent(),
						getContext().getText(
								24000013)
							+ se.getMessage()).setVisible(true);
				
			}
			if (null != attrCert) {
				// resultLabel gets its text only when the fetched certificate was applied.
				if (applyCertificate(attrCert)){
					resultLabel.setText(
							getContext().getText(
									24000014));
				}
			}
			buttonPanel.setVisible(true);
			loadButton.setEnabled(true);
			// This final call enables continue if the conditions already hold. If verification is
			// still running, CertVerifier's own refreshState call enables it later.
			refreshState();
		}
	}
}
