/*
 * Checks the revocation status of a signature's certificate chain over OCSP and shows the result.
 * onActivate picks the certificate source: the signature's entry reader, or else the signer of a
 * supplied timestamp, or else the single certificate carried by the signature. It then starts a
 * daemon OcspChecker thread. That thread works out a signing time, validates the certificate to
 * obtain a path, and queries OCSP for each certificate against its issuer. It updates the status
 * label, icon and HTML details pane, and stores each response on the SignatureObject. In auto-OCSP
 * mode it repeats this for every signer of every signature, restores the original indices and
 * closes the dialog.
 */
package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Dialog that checks the revocation status of a signer's certificate chain
 * via OCSP and shows the result.
 */
public class SignatureDialog extends DialogPanel {
    /**
     * Entry reader of the current signature. When it is null, onActivate fills selectedCert
     * instead. In auto mode the thread reassigns it for each signer it visits.
     */
    private EntryReader certChain;
    /**
     * Set in onActivate only when there is no entry reader. When non-null it overrides the signer
     * certificate in the thread and turns auto-OCSP off.
     */
    private CertificateParser selectedCert;

    /**
     * Kept so that dispose can stop the thread if it was started.
     */
    private Thread ocspThread;
    /**
     * Response bytes from the first path entry, which is the checked certificate itself;
     * saveOcspResponse writes these bytes. The value is reset to null before each collection and
     * stays null if no response was produced or that response has no bytes.
     */
    private byte[] ocspResponseBytes;
    private SignerAppContext context;
    private DocumentTextArea headerLabel = new DocumentTextArea();
    private ImageButton saveButton;
    private ImageButton detailsButton;
    private ArrowLabel arrowIcon = new ArrowLabel();
    private ArrowLabel waitingIcon = new ArrowLabel();
    private JEditorPane detailsPane = new JEditorPane();
    private JScrollPane detailsScroll = new JScrollPane();
    private JLabel statusLabel = new JLabel();
    private JLabel titleLabel = new JLabel();

    /* (non-Javadoc)
     * @see seltato.DialogPanel#initComponents()
     */
    @Override
    public void initComponents() {
        super.initComponents();

        setLayout(null);

        saveButton = ComponentFactory.createImageButton("gfx/b_dokument_speichern_off.gif",
        "gfx/b_dokument_speichern_on.gif",
        message(91000009),
        71);
        detailsButton = ComponentFactory.createImageButton("gfx/b_details_off.gif",
            "gfx/b_details_on.gif",
            message(91000008),
            71);

        headerLabel.setFont(headerFont);
        headerLabel.setBounds(15, 47, 535, 48);
        headerLabel.setText(message(92001000));
        add(headerLabel);
        detailsScroll.setViewportView(detailsPane);
        detailsScroll.setBounds(15, 151, 535, 230);
        // The details pane starts hidden; only toggleDetails changes its visibility.
        detailsScroll.setVisible(false);
        add(detailsScroll);
        detailsPane.setFont(bodyFont);
        detailsPane.setEditable(false);
        detailsPane.setEditorKit(new HtmlEditorKit(false));
        detailsPane.setContentType("text/html");

        statusLabel.setText(message(92001002));
        statusLabel.setFont(headerFont);
        statusLabel.setBounds(374, 93, 220, 24);
        add(statusLabel);
        titleLabel.setFont(bodyFont);
        titleLabel.setText(message(10210003));
        titleLabel.setBounds(15, 93, 230, 24);
        add(titleLabel);

        arrowIcon.setBounds(0,50,13,11);
        add(arrowIcon);
        IconSource iconSource = ComponentFactory.createIconSource();

        detailsButton.setLocation(374, 123);
        // Hidden until the thread's finally block shows it, which happens whether the check
        // succeeded or failed.
        detailsButton.setVisible(false);
        detailsButton.setMnemonic('D');
        add(detailsButton);

        saveButton.setLocation(273, 396);
        // Starts hidden; toggleDetails makes it visible whenever the details pane is visible.
        saveButton.setVisible(false);
        saveButton.setMnemonic('S');

        waitingIcon.setBounds(354,97,16,16);
        add(waitingIcon);

        saveButton.setToolTipText(message(91000030));
        arrowIcon.setIconSource(iconSource);
        arrowIcon.setImagePath("gfx/pfeil.gif");
        waitingIcon.setIconSource(iconSource);
        waitingIcon.setImagePath("gfx/i_waiting.gif");
        detailsButton.setMnemonic('D');
        saveButton.setMnemonic('S');

        headerLabel.setForeground(textColor);
        statusLabel.setForeground(textColor);
        titleLabel.setForeground(textColor);

        ButtonListener listener = new ButtonListener();
        detailsButton.addActionListener(listener);
        // The save button is added to the panel and wired to the listener only when the settings
        // allow saving. Otherwise toggleDetails still changes its visibility flag, but the button
        // never appears on screen.
        if (getContextHolder().getAppContext().getSettings().isSaveAllowed()) {
            add(saveButton);
            saveButton.addActionListener(listener);
        }
    }

    /*
     * Determines the certificate to check from the signature and starts the OCSP thread.
     */
    @Override
    public void onActivate() {
        // Assigned here because both the catch block below and the OCSP thread's auto-mode error
        // dialogs use this field.
        context = getContextHolder().getAppContext();

        try {
            certChain = getSignature().getEntryReader();

            // When there is no entry reader, a certificate must be chosen up front. The supplied
            // timestamp's signer takes precedence over the certificates carried by the signature.
            if (null == certChain) {
                byte[] tsBytes = getSignature().getTimestampBytes();
                if (null != tsBytes) {
                    TimestampToken tst = new TimestampToken(new ByteArrayInputStream(tsBytes));
                    selectedCert = tst.getSignerCertificate();
                } else {
                    CertificateParser[] certs = getSignature().getCertificates();
                    // Exactly one certificate is required; a null array counts as zero. For
                    // example, an array of two certificates, or a null array, throws the
                    // exception.
                    if ((null == certs ? 0 : certs.length) != 1) {
                        throw new Exception("Error: No certrificate given");
                    }
                    selectedCert = certs[0];
                }
            }

            // The thread is started only after certChain and selectedCert are settled, because its
            // run method reads both.
            ocspThread = new OcspChecker();
            ocspThread.start();
        } catch (Exception ex) {
            Log.error(ex);
            context.getDialogs().createErrorDialog(getParentWindow(),
                message(90000018) + ex.getMessage()).setVisible(true);
            // Any failure while choosing the certificate closes the whole dialog after the error
            // has been shown.
            dismiss(getDialogRoot());
        }
    }

    /*
     * Sets the accessible name of the dialog from the visible labels.
     */
    private final void updateAccessibleName() {
        // Joins the visible header and status texts with no separator. It runs at the end of the
        // thread's run method, after both texts have been updated.
        StringBuilder name = new StringBuilder();
        if (headerLabel.isVisible()) {
            name.append(headerLabel.getText());
        }
        if (statusLabel.isVisible()) {
            name.append(statusLabel.getText());
        }
        getDialogRoot().getAccessibleContext().setAccessibleName(name.toString());
    }

    private final SignatureObject getSignature() {
        return (SignatureObject) super.getDataObject();
    }

    /*
     * Stores the current OCSP response in a file.
     */
    private final void saveOcspResponse() {
        // This local context shadows the field, so the error path refers to this.context
        // explicitly.
        SignerAppContext context = getContextHolder().getAppContext();
        try {
            String presetFilename = context.getSettings().getFilenamePresetOcspResponse();
            // Writes ocspResponseBytes as it stands; if the check has produced no bytes, null is
            // passed on.
            context.saveFile(ocspResponseBytes, null, presetFilename);
        } catch (Exception ex) {
            this.context.getDialogs().createErrorDialog(getParentWindow(), message(90000006) + ex.getMessage()).setVisible(true);
            dismiss(getDialogRoot());
        }
    }

    /*
     * Toggles the view of the detailed OCSP information.
     */
    private final void toggleDetails() {
        detailsScroll.setVisible(!detailsScroll.isVisible());
        // Tying the save button to the pane's visibility means it is only offered while the
        // details are shown.
        saveButton.setVisible(detailsScroll.isVisible());
    }

    /* (non-Javadoc)
     * @see seltato.DialogPanel#dispose()
     */
    @Override
    public void dispose() {
        if (null != ocspThread) {
            // Stopped only if onActivate reached the point of starting the thread.
            ocspThread.stop();
        }

        super.dispose();
    }

    /*
     * Closes the dialog without stopping the OCSP thread; called from that thread.
     */
    private final void closeDialog() {
        // Skips the thread stop in dispose, because the only caller is the OCSP thread itself.
        super.dispose();
    }

    /*
     * Thread that checks the OCSP status for the signature in the background.
     */
    private class OcspChecker extends Thread {
        /*
         * Creates a new OCSP thread.
         */
        public OcspChecker() {
            // As a daemon thread, it does not keep the JVM running on its own.
            setDaemon(true);
        }

        @Override
        public void run() {
            LinkedList<OcspResponse> ocspResponses;
            // If the auto-OCSP setting is active, all signers of all signatures
            // are checked in sequence.
            SignatureObject signature = getSignature();
            // The original indices are saved so that auto mode can restore them once every signer
            // has been visited, or when an error occurs.
            int origSignatureIndex = signature.getSignatureIndex();
            int origSignerIndex = signature.getSignerIndex();
            boolean autoOcsp = signature.isAutoOcsp();
            // A preselected certificate means there is no chain to walk per signer. Auto-OCSP is
            // therefore switched off, both locally and on the signature object.
            if (autoOcsp && null != selectedCert) {
                Log.error("Cannot perform OCSP automatically: A specific certificate has been chosen.");
                signature.setAutoOcsp(false);
                autoOcsp = false;
            }
            // Auto mode starts at signature 0, signer 0. The signature count is read once before
            // the loop.
            int sigIndex = 0;
            int signerIndex = 0;
            int numSignatures = signature.getSignatureCount();
            // In manual mode the loop body runs once and ends at the final break. In auto mode
            // each pass handles one signer.
            do {
                if (autoOcsp) {
                    Log.info("Performing OCSP check for signature " + sigIndex + ", signer " + signerIndex);
                    // The indices are set first, so that getEntryReader returns the reader for
                    // that signature and signer.
                    signature.setSignatureIndex(sigIndex);
                    signature.setSignerIndex(signerIndex);
                    try {
                        certChain = signature.getEntryReader();
                        if (null == certChain) {
                            throw new ParseException("Missing signature object", 0);
                        }
                    } catch (ParseException ex) {
                        // On failure, auto mode is turned off and the original indices and entry
                        // reader are restored. If the reader cannot be read again, certChain is
                        // set to null. After the error dialog, the same pass continues as a manual
                        // check of the original signer.
                        Log.error("Cannot perform OCSP automatically: " + ex);
                        signature.setAutoOcsp(autoOcsp = false);
                        sigIndex = origSignatureIndex;
                        signerIndex = origSignerIndex;
                        signature.setSignatureIndex(origSignatureIndex);
                        signature.setSignerIndex(origSignerIndex);
                        try {
                            certChain = signature.getEntryReader();
                        } catch (ParseException pe) {
                            certChain = null;
                        }
                        String errmsg = Messages.message(90000013) + " " + ex.getMessage();
                        context.getDialogs().createErrorDialog(getParentWindow(), errmsg).setVisible(true);
                    }
                }
                // This local context, taken fresh from the holder, shadows the dialog's field for
                // the rest of the pass.
                SignerAppContext context = getContextHolder().getAppContext();
                ocspResponses = new LinkedList<OcspResponse>();
                StringBuilder infos = new StringBuilder();
                List<Certificate> certPath = new ArrayList<Certificate>();

                try {
                    int certIndex = 0;
                    Certificate cert = null;
                    // Certificate choice: in manual mode the signature's signer certificate is
                    // used, and the signer index becomes certIndex. A non-null selectedCert always
                    // wins. If no certificate was found, the chain entry at certIndex is used,
                    // which is 0 in auto mode.
                    if (!autoOcsp) {
                        cert = signature.getSignerCertificate();
                        certIndex = signature.getSignerIndex();
                    }
                    if (selectedCert != null) {
                        cert = selectedCert;
                    }
                    if (null == cert) {
                        try {
                            cert = certChain.getCertificate(certIndex);
                        } catch (ParseException ex) {
                            Log.error(ex);
                            throw new ServiceException("Could not read the signer's certificate from the signature: " + ex.getMessage());
                        }
                    }
                    CertificateChainValidator certValidator = context.getChainValidator();

                    // Without an entry reader there are no embedded timestamps, and the supplied
                    // timestamp bytes are tried instead.
                    TimeStampToken[] timeStamps = null == certChain ? null : certChain.getTimeStamps(certIndex);
                    Date signTime = null;

                    TimestampToken timestampToken;
                    try {
                        // Try to get the signing time from the timestamp first.
                        timestampToken = null;
                        // Only the first embedded timestamp is used. The bytes passed to validate
                        // come from the chain for an embedded timestamp, and from
                        // getTimestampDataBytes for a supplied one.
                        byte[] tsTokenBytes = null;
                        if (null != timeStamps) {
                            timestampToken = new TimestampToken(timeStamps[0]);
                            Log.info("Using the timestamp time found in the signature: " +
                                timestampToken.getTime());
                            tsTokenBytes = certChain.getTimeStampBytes(certIndex);
                        } else if (null != signature.getTimestampBytes()) {
                            timestampToken = new TimestampToken(new ByteArrayInputStream(signature.getTimestampBytes()));
                            Log.info("Using the time of the supplied timestamp: " + timestampToken.getTime());
                            tsTokenBytes = signature.getTimestampDataBytes();
                        }
                        if (null != timestampToken) {
                            ArrayList tsValidationErrors = new ArrayList();
                            // The timestamp time is adopted only if validate returns true.
                            // Otherwise a warning is logged and the time falls back to the steps
                            // below.
                            if (!timestampToken.validate(tsTokenBytes, null, new Date(), certValidator,
                                                         new ArrayList(), new ArrayList(),
                                                         new ArrayList(), tsValidationErrors,
                                                         60L, false, context.isLenientValidation())) {
                                Log.warn(
                                        "Cannot use the timestamp time found in the signature since the timestamp's certificate chain could not be validated.");
                            } else {
                                signTime = timestampToken.getTime();
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while parsing or validating the timestamp becomes a
                        // ServiceException, which ends this pass in the status handling below.
                        Log.error(ex);
                        throw new ServiceException("Could not parse the supplied timestamp: " + ex.getMessage());
                    }

                    // Fallback order for the signing time: validated timestamp time, then the
                    // signing time in the chain, then the signature's default signing time.
                    if (null == signTime) {
                        try {
                            signTime = null == certChain ? null : certChain.getSigningTime(certIndex);
                        } catch (ParseException ex) {
                            Log.error(ex);
                            throw new ServiceException("Could not read the signing time from the signature: " + ex.getMessage());
                        }
                    }
                    if (null == signTime) {
                        signTime = signature.getDefaultSigningTime();
                    }
                    // The validation call fills certPath. The loop below treats entry i as the
                    // subject and entry i+1 as its issuer, so the path runs from the checked
                    // certificate toward its issuers.
                    certValidator.validateCertificateWithResults(
                        cert,
                        signTime,
                        new ArrayList(),
                        new ArrayList(),
                        certPath,
                        new ArrayList(),
                        true,
                        true,
                        false,
                        false);

                    OcspValidator ocspValidator = new OcspValidator(context.getNetworkConfig().getProxy(), context.getCertStore(), context.getRevocationStore(), context.getTrustAnchors(), context.getTimeout());
                    // With fewer than two entries there is no issuer to send an OCSP request to.
                    if (certPath.size() < 2) {
                        throw new ServiceException("OCSP request not possible since no matching CA certificate is known.");
                    }
                    // Each adjacent pair is checked, and the last entry is never checked as a
                    // subject. For example, a path [cert, CA, root] gives two checks: cert against
                    // CA, then CA against root.
                    for (int i = 0; i < certPath.size() - 1; i++) {
                        Certificate subject = certPath.get(i);
                        CertificateParser issuer = (CertificateParser) certPath.get(i + 1);
                        // Calculate status
                        OcspResponse response = new OcspResponse();
                        // The response is added to the list before validate runs, so the catch
                        // block below can still read its status when validate throws.
                        ocspResponses.add(response);
                        Date validationTime;
                        // The first certificate is checked at the signing time. Entry i>0 is
                        // checked at the validity date of entry i-1, the certificate it issued;
                        // for example, i=1 uses certPath.get(0).getValidityDate().
                        if(i>0){
                            validationTime = certPath.get(i-1).getValidityDate();

                        }else{
                            validationTime = signTime;
                        }
                        Log.debug("Revocation in SecSigner's OCSP dialog will be checked for the date: " + validationTime);
                        response.setCacheTime(validationTime);
                        try {
                            ocspValidator.validate(subject, issuer, true, response, null, false, certValidator);
                        } catch (ServiceException ex){
                            // Error code 316, which the log text below describes as a certificate
                            // with no OCSP URL, is tolerated only for CA certificates (i>0). Any
                            // other code, or 316 for the first certificate, is rethrown and ends
                            // the loop.
                            if (ex.getErrorCode() != 316){
                                throw ex;
                            }
                            // skip CA cert without OCSP URL
                            if (i>0){
                                String certSubject;
                                if (subject instanceof CertificateParser){
                                    certSubject = ((CertificateParser)subject).getSubject().toDisplayString();
                                } else {
                                    certSubject = "issuer=" + subject.getSubjectName().toDisplayString() + ", SN=" + subject.getSerialNumber();
                                }
                                Log.warn("Revocation check of CA certificate " + certSubject +
                                    " skipped since there is no OCSP URL in the certificate.");
                            } else {
                                throw ex;
                            }
                        }
                    }
                    // Reached only if every pair was checked without a rethrown exception.
                    statusLabel.setText(Messages.message(92001005));
                    waitingIcon.setImagePath("gfx/i_gueltig.gif");
                } catch (ServiceException ex) {
                    Log.error(ex);
                    waitingIcon.setImagePath("gfx/i_nicht_gueltig.gif");
                    statusLabel.setForeground(errorColor);
                    infos.append(ex.getMessage() + "<br><br>");
                    statusLabel.setText(Messages.message(10210009));
                    // The last response is the one whose check threw, if any. Its certificate
                    // status chooses the label text; any status other than 1 or 2 is also written
                    // into the details as a raw number.
                    OcspResponse response = ocspResponses.isEmpty() ? null : ocspResponses.getLast();
                    if (response != null) {
                        switch (response.getCertStatus()) {
                        case 1:
                            statusLabel.setText(Messages.message(92001006));
                            break;
                        case 2:
                            statusLabel.setText(Messages.message(10210009));
                            break;
                        default:
                            statusLabel.setText(Messages.message(10210009));
                            infos.append(Messages.message(90000013) + "status=" +
                                response.getCertStatus() + "<br><br>");
                        }
                    }
                    // Codes 313 and 316 override the label chosen from the certificate status;
                    // code 313 also adds an extra message to the details.
                    if (ex.getErrorCode() == 313) {
                        infos.append(Messages.message(90000014) + "<br><br>");
                        statusLabel.setText(Messages.message(10200016));
                    } else if (ex.getErrorCode() == 316) {
                        statusLabel.setText(Messages.message(10200016));
                    }
                } finally {
                    detailsButton.setVisible(true);
                    // Runs on both success and failure, so the details button and the final header
                    // are always shown.
                    headerLabel.setText(Messages.message(92001009));
                }
                // Reset before collecting, so bytes from an earlier auto-mode pass are never saved
                // for this signer.
                ocspResponseBytes = null;

                // Responses are in path order, so the counter i matches the certPath entry that
                // was the subject. The warnings from every response are collected, only the first
                // response's bytes are kept for saving, and every non-null response is stored on
                // the signature under its certificate.
                int i=0;
                for (OcspResponse response : ocspResponses) {
                    List warnings = response.getWarnings();
                    if (null != warnings) {
                        for (String warning : (List<String>) warnings) {
                            infos.append(warning + "<br>");
                        }
                    }
                    byte[] respBytes = response.getResponseBytes();
                    if (i==0) {
                        ocspResponseBytes = respBytes;
                    }
                    if (null != respBytes) {
                        signature.setOcspResponse(certPath.get(i), respBytes);
                    }
                    i++;
                }
                // The collected text, including its <br> breaks, is shown inside a pre block in
                // the HTML pane.
                detailsPane.setText("<html><pre>" + infos + "</pre></html>");

                if (autoOcsp) {
                    signature.setOcspStatus(true,false);
                    try {
                        // Advances to the next signer and wraps to the next signature once the
                        // signer count is reached. For example, two signatures with one signer
                        // each visit (0,0), then (1,0), then restore the original indices and
                        // leave the loop.
                        signerIndex++;
                        if  (signerIndex >= certChain.getSignerCount()) {
                            signerIndex = 0;
                            sigIndex++;
                            if (sigIndex >= numSignatures) {
                                sigIndex = origSignatureIndex;
                                signature.setSignatureIndex(sigIndex);
                                signature.setSignerIndex(signerIndex=origSignerIndex);
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception while advancing restores the original indices, shows an
                        // error and leaves the loop.
                        Log.error("An error occured when performing OCSP automatically: " + ex.getMessage());
                        signature.setSignatureIndex(origSignatureIndex);
                        signature.setSignerIndex(origSignerIndex);
                        String errmsg = Messages.message(90000013) + " " + ex.getMessage();
                        SignatureDialog.this.context.getDialogs().createErrorDialog(getParentWindow(), errmsg).setVisible(true);
                        break;
                    }
                } else {
                    break;
                }
            } while (true);
            // Runs after the loop, once the header and status texts hold their final values.
            updateAccessibleName();
            // In auto mode the dialog closes itself through closeDialog rather than dispose, since
            // dispose would try to stop this very thread.
            if (autoOcsp) {
                signature.setAutoOcsp(false);
                closeDialog();
            }
        }
    }

    /*
     * Processes actions on this dialog.
     */
    class ButtonListener implements ActionListener {
        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Compares the event source with the button fields to decide which action to run.
            Object source = ev.getSource();
            if (source == saveButton) {
            	saveOcspResponse();
            } else if (source == detailsButton) {
            	toggleDetails();
            }
        }
    }
}
