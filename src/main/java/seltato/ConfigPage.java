/*
 * Shows a form for one organization's PIN settings and saves them: account-name and PIN length
 * limits, the number of wrong PIN entries before an account is locked, and whether new accounts
 * start locked. initialize builds the form with fixed positions and sends both buttons to one
 * inner listener. loadData reads the stored settings through the application, fills the fields and
 * keeps the returned object in admin. On OK, save runs validateInput, then applyInput copies the
 * fields into admin, and the result is written back. Cancel asks for confirmation before leaving;
 * both paths go to the main info page.
 */
package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import welroren.pintan.bo.PinTanAdmin;

/**
 * The configuration of algorithmic PIN Tan parameters for the current organization.
 * This page allows to configure the algorithmic parameters for the current organization.
 * The parameters are
 * <ul>
 * <li> minimum length of the PIN 
 * <li> maximum length of the PIN
 * <li> minimum length of the account identifier
 * <li> maximum length of the account identifier
 * <li> number of incorrect PIN inputs for one account before locking it automatically
 * <li> whether newly created accounts shall be initially locked
 * </ul>
 * The parameters are all cached in an associated {@link PinTanAdmin} object that is created
 * if none has been loaded.
 */
public class ConfigPage extends PageBase
{
	/**
	 * Holds the object from the last successful loadData and is shared by loadData, applyInput and
	 * save; it stays null if no load succeeded, and applyInput then creates a new one for the
	 * current organization.
	 */
	private PinTanAdmin admin;
	
	ArrowLabel arrowHeader = new ArrowLabel();
	
	JLabel titleLabel = new JLabel(); 
	
	ArrowLabel arrowAccountSection = new ArrowLabel();
	
	JLabel accountLengthLabel = new JLabel(); 
	
	JLabel minAccountLengthLabel = new JLabel(); 
	
	JTextField minAccountLengthField = new JTextField();
	
	/**
	 * The field is typed as JLabel, so initialize sets bounds and text through label methods,
	 * although the instance is a DocumentTextArea.
	 */
	JLabel maxAccountLengthLabel = new DocumentTextArea();
	
	JTextField maxAccountLengthField = new JTextField();
	
	ArrowLabel arrowPinSection = new ArrowLabel();
	
	JLabel pinLengthLabel = new JLabel(); 
	
	JLabel minPinLengthLabel = new JLabel(); 
	
	JTextField minPinLengthField = new JTextField();
	
	JLabel maxPinLengthLabel = new DocumentTextArea();
	
	JTextField maxPinLengthField = new JTextField();
	
	ArrowLabel arrowLockSection = new ArrowLabel();
	
	JLabel lockSectionLabel = new JLabel(); 
	
	JLabel lockDescriptionLabel = new JLabel(); 
	
	JLabel failedAttemptsLabel = new JLabel(); 
	
	JTextField failedAttemptsField = new JTextField();
	
	ArrowLabel arrowActivationSection = new ArrowLabel();
	
	JLabel activationLabel = new JLabel(); 
	
	/**
	 * Together with lockedRadio this forms one button group; only lockedRadio's state is saved, as
	 * the lockedOnCreation flag.
	 */
	JRadioButton activeRadio = new JRadioButton();
	
	JRadioButton lockedRadio = new JRadioButton();
	
	/**
	 * ActionHandler calls save for this button and cancel for cancelButton.
	 */
	ImageButton okButton = new ImageButton();
	
	ImageButton cancelButton = new ImageButton();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize() 
	{
	    super.initialize();

	    // With a null layout nothing is placed automatically, so each component below is given
	    // explicit bounds or a location; one added without them would have zero size and stay
	    // invisible.
	    setLayout(null);
	    setBackground(new Color(241, 245, 245));
	    setSize(700, 500);
	    // This bold font is shared by the heading labels; the field labels keep their default
	    // font.
	    Font f1 = new Font("Dialog", Font.BOLD, 12);
	    
	    add(arrowHeader);
	    arrowHeader.setBounds(0, 36, 13, 11);
	    
	    titleLabel.setText("Verwaltung der PIN-Account-Stammdaten");
	    add(titleLabel);
	    titleLabel.setForeground(Color.black);
	    titleLabel.setFont(f1);	    
	    titleLabel.setBounds(15, 30, 400, 24);
	       
        add(arrowAccountSection);
        arrowAccountSection.setBounds(15, 61, 13, 11);
	    
	    accountLengthLabel.setText("Vorgaben für Länge des Account-Namens:");
	    accountLengthLabel.setForeground(Color.black);
	    accountLengthLabel.setFont(f1);
	    accountLengthLabel.setBounds(30, 55, 420, 24);
	    add(accountLengthLabel);
	    
	    minAccountLengthLabel.setBounds(30, 81, 228, 24);
	    minAccountLengthLabel.setText("Minimale Länge des Account-Namens:");
	    add(minAccountLengthLabel);
	    // Input fields start at x 260, just right of their 228-pixel-wide labels starting at x 30,
	    // and the max fields at x 590 mirror this for the right-hand column.
	    minAccountLengthField.setBounds(260, 81, 68, 21);
	          
	    add(minAccountLengthField);
	    
	    maxAccountLengthLabel.setBounds(360, 81, 228, 24);
	    maxAccountLengthLabel.setText("Maximale Länge des Account-Namens:");
	    add(maxAccountLengthLabel);
	    maxAccountLengthField.setBounds(590, 81, 68, 21);

	    add(maxAccountLengthField);
	    
	    add(arrowPinSection);
	    arrowPinSection.setBounds(15, 117, 13, 11);
	    
	    pinLengthLabel.setText("Vorgaben für die Länge der PIN:");
	    pinLengthLabel.setForeground(Color.black);
	    pinLengthLabel.setFont(f1);
	    pinLengthLabel.setBounds(30, 111, 420, 24);
	    add(pinLengthLabel);
	    
	    minPinLengthLabel.setBounds(30, 141, 228, 24);
	    minPinLengthLabel.setText("Minimale Länge der PIN:");
	    add(minPinLengthLabel);
	    minPinLengthField.setBounds(260, 137, 68, 21);
	          
	    add(minPinLengthField);
	    
	    maxPinLengthLabel.setBounds(360, 137, 228, 24);
	    maxPinLengthLabel.setText("Maximale Länge der PIN:");
	    add(maxPinLengthLabel);
	    maxPinLengthField.setBounds(590, 137, 68, 21);

	    add(maxPinLengthField);

	    arrowLockSection.setBounds(15, 173, 13, 11);
	    add(arrowLockSection);

	    lockSectionLabel.setText("Automatische Sperrung des Zugangs:");	    
	    add(lockSectionLabel);
	    lockSectionLabel.setForeground(Color.black);
	    lockSectionLabel.setFont(f1);
	    lockSectionLabel.setBounds(30, 167, 400, 24);
	    
	    lockDescriptionLabel.setText("Ab wie vielen Falscheingaben einer PIN soll der Zugang automatisch gesperrt werden?");
	    lockDescriptionLabel.setLayout(null);	    
	    add(lockDescriptionLabel);
	    lockDescriptionLabel.setBounds(30, 193, 600, 24);

	    failedAttemptsLabel.setText("Anzahl PIN-Falscheingaben:");
	    failedAttemptsLabel.setLayout(null);	    
	    add(failedAttemptsLabel);
	    failedAttemptsLabel.setBounds(30, 221, 228, 24);
	    add(failedAttemptsField);
	    failedAttemptsField.setBounds(260, 221, 68, 24);
	     
	    arrowActivationSection.setBounds(15, 257, 13, 11);
	    add(arrowActivationSection);

	    activationLabel.setText("Sollen neu angelegte PIN-Accounts sofort aktiviert werden?");	    
	    activationLabel.setForeground(Color.black);
	    activationLabel.setFont(f1);
	    activationLabel.setBounds(30, 251, 400, 24);
	    add(activationLabel);
	    
	    // The group makes the two radios mutually exclusive; activeRadio is preselected, so a form
	    // with no stored flag means new accounts are active at once.
	    ButtonGroup bGroup = new ButtonGroup();
	    bGroup.add(activeRadio);
	    bGroup.add(lockedRadio);

	    activeRadio.setBounds(30, 277, 150, 24);
	    lockedRadio.setBounds(185, 277, 150, 24);
	    activeRadio.setText("sofort aktiv");
	    lockedRadio.setText("zunächst gesperrt");
	    activeRadio.setSelected(true);
	    
	    add(activeRadio);
	    add(lockedRadio);

	    // Both buttons are set up through the environment's shared button bar with width 70, then
	    // placed at y 467 near the bottom of the 500-pixel page, OK on the right and cancel on the
	    // left.
	    ButtonBar buttonBar = getPageContext().getEnvironment().getButtonBar();
	    buttonBar.setupButton(okButton, "OK", 70);
	    okButton.setLocation(540, 467);
	    add(okButton); 
	    buttonBar.setupButton(cancelButton, "Abbruch", 70);
	    cancelButton.setLocation(30, 467);
	    add(cancelButton); 
	    
	    // set sources of graphics
	    IconSource s = getPageContext().getEnvironment().getIconSource();
	    // All five arrow labels share the environment's icon source and show the same image.
	    arrowAccountSection.setIconSource(s);
        arrowAccountSection.setImagePath("gfx/pfeil.gif");
        arrowPinSection.setIconSource(s);
        arrowPinSection.setImagePath("gfx/pfeil.gif");
        arrowLockSection.setIconSource(s);
        arrowLockSection.setImagePath("gfx/pfeil.gif");
        arrowActivationSection.setIconSource(s);
        arrowActivationSection.setImagePath("gfx/pfeil.gif");
        arrowHeader.setIconSource(s);
        arrowHeader.setImagePath("gfx/pfeil.gif");
        
        // One handler serves both buttons and tells them apart by event source.
        ActionHandler ahl = new ActionHandler();
        okButton.addActionListener(ahl);
        cancelButton.addActionListener(ahl);
	}
	  
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activate() 
	{
		// Replaces the title set in initialize each time the page is activated.
		titleLabel.setText("PIN-Verwaltung: PIN-Stammdaten");
		refreshView(); 				
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadData() 
	{
		GetPinTanAdminResponse response = getPageContext().getApplication().readPinTanAdmin();
		// Only status code 0 counts as success; with a null response or any other code, admin and
		// all field texts keep their previous contents.
		if(response != null && 0  == response.getStatusCode()) {
			admin = response.getPinTanAdmin();
			Integer minPinLength = admin.getMinPinLength();
			Integer maxPinLength = admin.getMaxPinLength();
			Integer minAccountLength = admin.getMinAccountLength();
			Integer maxAccountLength = admin.getMaxAccountLength();
			Integer maxFailCount = admin.getMaxFailCount();
			// The value is the lockedOnCreation flag: TRUE selects lockedRadio, FALSE selects
			// activeRadio, and null leaves the current selection unchanged.
			Boolean isActive = admin.getLockedOnCreation();
			// Each null value leaves its field's text as it was, so a partly filled object only
			// overwrites the fields it has values for.
			if(minPinLength != null)
				minPinLengthField.setText(""+minPinLength.intValue());
			if(maxPinLength != null)
				maxPinLengthField.setText(""+maxPinLength.intValue());
			if(minAccountLength != null)
				minAccountLengthField.setText(""+minAccountLength.intValue());
			if(maxAccountLength != null)
				maxAccountLengthField.setText(""+maxAccountLength.intValue());
			if(maxFailCount != null)
				failedAttemptsField.setText(""+maxFailCount.intValue());
			if(Boolean.TRUE.equals(isActive))
				lockedRadio.setSelected(true);
			if(Boolean.FALSE.equals(isActive))
				activeRadio.setSelected(true);
		}
		// Focus goes to the first field whether or not the load succeeded.
		minAccountLengthField.requestFocus();	
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validateInput()
	{
		// Fields are checked in the order min account, max account, min PIN, max PIN, failed
		// attempts; the first failure focuses its field and returns false, so only one problem is
		// reported per attempt.
		if (!checkFilled(minAccountLengthField.getText(), "die minimale Länge des Account-Namens")) {
			minAccountLengthField.requestFocus();
			return false;
		}

	    // A null result from checkInteger marks text that is not accepted as an integer; the later
	    // toInteger calls run only after this check has passed.
	    if (null == checkInteger(minAccountLengthField.getText(), "'Minimale Länge des Account-Namens'", minAccountLengthField)) {
	    	minAccountLengthField.requestFocus();
	    	return false;
	    }
	    
	    // The minimum must be positive: "0" or "-2" shows the dialog and fails, "3" passes.
	    if(toInteger(minAccountLengthField.getText()).intValue() <= 0) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'Minimale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.");	
			msgDlg.setVisible(true);
			minAccountLengthField.requestFocus();
	    	return false;		    	
	    }

	    if(toInteger(minAccountLengthField.getText()).intValue() <= 0) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'Minimale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.");	
			msgDlg.setVisible(true);
			minAccountLengthField.requestFocus();
	    	return false;		    	
	    }

	    //#################### MAX ACCOUNT _ LENGTH
		if (!checkFilled(maxAccountLengthField.getText(), "die maximale Länge des Account-Namens")) {
			maxAccountLengthField.requestFocus();
			return false;
		}

	    if (null == checkInteger(maxAccountLengthField.getText(), "'Maximale Länge des Account-Namens'", maxAccountLengthField)) {
	    	maxAccountLengthField.requestFocus();
	    	return false;
	    }
	    
	    if(toInteger(maxAccountLengthField.getText()).intValue() <= 0) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'Maximale Länge des Account-Namens' eine Zahl größer als Null ein. Danke.");	
			msgDlg.setVisible(true);
			maxAccountLengthField.requestFocus();
	    	return false;		    	
	    }

	    // The maximum is capped at 255: "300" fails, "255" passes.
	    if(toInteger(maxAccountLengthField.getText()).intValue() > 255) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'Maximale Länge des Account-Namens' einen Wert von höchstens 255 ein. Danke.");	
			msgDlg.setVisible(true);
			maxAccountLengthField.requestFocus();
	    	return false;		    	
	    }
	    
	    // Both fields have passed their own checks by now, so each is parsed again for the
	    // cross-check; for example min 8 and max 6 fails and focuses the min field, while min 6
	    // and max 6 passes.
	    if(Integer.valueOf(minAccountLengthField.getText()).intValue() > Integer.valueOf(maxAccountLengthField.getText()).intValue()) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Die minimale Länge des Account-Namens ist größer als die maximale Länge. Bitte korrigieren Sie Ihre Eingaben. Danke.");	
			msgDlg.setVisible(true);
			minAccountLengthField.requestFocus();
	    	return false;		    	
	    }

	    //##################### MIN PIN LENGTH
		if (!checkFilled(minPinLengthField.getText(), "die minimale PIN Länge")) {
			minPinLengthField.requestFocus();
			return false;
		}

	    if (null == checkInteger(minPinLengthField.getText(), "'Minimale PIN Länge'", minPinLengthField)) {
	    	minPinLengthField.requestFocus();
	    	return false;
	    }
	    
	    if(toInteger(minPinLengthField.getText()).intValue() <= 0) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'Minimale PIN Länge' eine Zahl größer als Null ein. Danke.");	
			msgDlg.setVisible(true);
			minPinLengthField.requestFocus();
	    	return false;		    	
	    }

	    if(toInteger(minPinLengthField.getText()).intValue() <= 0) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'Minimale PIN Länge' eine Zahl größer als Null ein. Danke.");	
			msgDlg.setVisible(true);
			minPinLengthField.requestFocus();
	    	return false;		    	
	    }

	    //#################### MAX PINLENGTH
		if (!checkFilled(maxPinLengthField.getText(), "die maximale PIN Länge")) {
			maxPinLengthField.requestFocus();
			return false;
		}

	    if (null == checkInteger(maxPinLengthField.getText(), "'Maximale PIN Länge'", maxPinLengthField)) {
	    	maxPinLengthField.requestFocus();
	    	return false;
	    }
	    
	    if(toInteger(maxPinLengthField.getText()).intValue() <= 0) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'Maximale PIN Länge' eine Zahl größer als Null ein. Danke.");	
			msgDlg.setVisible(true);
			maxPinLengthField.requestFocus();
	    	return false;		    	
	    }

	    if(toInteger(maxPinLengthField.getText()).intValue() > 255) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'Maximale PIN Länge' einen Wert von höchstens 255 ein. Danke.");	
			msgDlg.setVisible(true);
			maxPinLengthField.requestFocus();
	    	return false;		    	
	    }
	    
	    // For example min PIN 6 and max PIN 4 fails here and puts focus back on the min PIN field.
	    if(Integer.valueOf(minPinLengthField.getText()).intValue() > Integer.valueOf(maxPinLengthField.getText()).intValue()) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Die minimale PIN-Länge ist größer als die maximale PIN-Länge. Bitte korrigieren Sie Ihre Eingaben. Danke.");	
			msgDlg.setVisible(true);
			minPinLengthField.requestFocus();
	    	return false;		    	
	    }
	    
	    //#################### FAILED ATTEMPTS COUNT 
		if (!checkFilled(failedAttemptsField.getText(), "das PIN-Lock Limit")) {
			failedAttemptsField.requestFocus();
			return false;
		}

	    if (null == checkInteger(failedAttemptsField.getText(), "'PIN-Lock Limit'", failedAttemptsField)) {
	    	failedAttemptsField.requestFocus();
	    	return false;
	    }
	    
	    if(toInteger(failedAttemptsField.getText()).intValue() <= 0) {
			MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Bitte geben Sie im Eingabefeld 'PIN-Lock Limit' eine Zahl größer als Null ein. Danke.");	
			msgDlg.setVisible(true);
			failedAttemptsField.requestFocus();
	    	return false;		    	
	    }

	    // applyInput is only called from save after this returns true, because it parses each
	    // field with Integer.valueOf, which throws NumberFormatException on text that is not an
	    // integer.
	    return true;
	}
	
	/**
	 * Returns the page context as ApplicationContext.
	 * 
	 */
	public ApplicationContext getContext()
	{
		// Used by applyInput to reach the environment and the current organization.
		return super.getPageContext();
	}
	
	/**
	 * Writes the input fields to the <i>admin</i> object.
	 * 
	 */
	final private void applyInput()
	{
		// Without a successfully loaded object a new one is created, tagged with the current
		// organization's id; otherwise the loaded object is updated in place, so any data the form
		// does not edit is kept.
		if (null == admin) {
			// create data object from current organization
			admin = new PinTanAdmin();
			admin.setOrgId(getContext().getEnvironment().getOrganization().getOrgId());
		}
		admin.setMinAccountLength(Integer.valueOf(minAccountLengthField.getText()));
		admin.setMaxAccountLength(Integer.valueOf(maxAccountLengthField.getText()));
		admin.setMinPinLength(Integer.valueOf(minPinLengthField.getText()));
		admin.setMaxPinLength(Integer.valueOf(maxPinLengthField.getText()));
		admin.setMaxFailCount(Integer.valueOf(failedAttemptsField.getText()));
		// The saved flag is true when lockedRadio is selected, meaning new accounts start locked.
		admin.setLockedOnCreation(Boolean.valueOf(lockedRadio.isSelected()));
	}
	
	/**
	 * Invoked by the upper level to indicate saving configuration data.
	 * To do this the store request is delegated to the responsible
	 * administration application.
	 * 
	 */
	final void save()
	{
		// If validation fails, nothing is written and admin is left unchanged.
		if (validateInput()) {
			// prepare save request for underlying admin application 
			applyInput();
			// admin already holds the new values at this point, even if the write fails; a null
			// response or a non-zero status shows no message and leaves the page open.
			WritePinTanAdminResponse writeResponse = getPageContext().getApplication().writePinTanAdmin(admin);
			if(writeResponse != null && 0 == writeResponse.getStatusCode()) {
				// if write success, display info and return to main page
		   		MessageDialog msgDlg = new MessageDialog(
					(Frame) getParentWindow(), 
					"Die PIN-Stammdaten wurden erfolgreich gespeichert.");	
				msgDlg.setVisible(true);
				// Navigation happens only after the success message has been shown.
				getPageContext().showPage("PKIMainInfoPage");
			}
		}
	}

	/**
	 * Invoked by upper level to indicate abort.
	 * 
	 */
	final void cancel() {
		// The result is read after setVisible returns; if the user does not confirm, the page
		// stays open with its input untouched, and nothing is saved in either case.
		MessageDialog msgDlg = new MessageDialog(
				(Frame) getParentWindow(), 
				"Vorgang abbrechen", 
				"Möchten den Vorgang abbrechen?", null, null, true);
	
		msgDlg.setVisible(true);
	
		if (msgDlg.isConfirmed()) 
			getPageContext().showPage("PKIMainInfoPage");	
	}
	
	/**
	 * An inner class, so it can compare event sources with the outer page's buttons; events from
	 * any other source are ignored.
	 */
	class ActionHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Object source = e.getSource();
			if (source == okButton)
				save();
			else if (source == cancelButton)
				cancel();
		}
	}

}
