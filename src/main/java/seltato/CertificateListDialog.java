/*
 * Builds a single-selection list that holds the signer certificate at index 0 of the controller's
 * entry reader, followed by that certificate's attribute certificates. A parallel list keeps the
 * certificate objects in the same row order. initComponents places every component with absolute
 * bounds, fills the list through loadCertificateList and preselects the first row. Pressing the
 * details button hands the selected certificate to the controller and then navigates to "DlgOCSP".
 * The controller is the panel's data object and is read during initComponents, so it has to be in
 * place before then.
 */
package seltato;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the signer certificate and its attribute certificates so that one
 * of them can be selected for the OCSP check.
 */
public class CertificateListDialog extends DialogPanel{
    /**
     * Taken from the context holder in initComponents before the list is loaded, because the error
     * path of loadCertificateList needs it to open the error dialog.
     */
    private SignerAppContext context;

    /**
     * Kept in the same order as the rows of listModel, so a selected list index maps directly to
     * the certificate at that index. Both lists are appended to together, and only in
     * loadCertificateList.
     */
    private List<Certificate> certificates = new ArrayList<Certificate>();
    private DefaultListModel<String> listModel = new DefaultListModel<String>();

    DocumentTextArea titleLabel = new DocumentTextArea();
    JScrollPane listScroll = new JScrollPane();
    JList<String> certList = new JList<String>();
    ArrowLabel arrowIcon = new ArrowLabel();
    private ImageButton detailsButton;

    /* (non-Javadoc)
     * @see seltato.DialogPanel#initComponents()
     */
    @Override
    public void initComponents() {
        super.initComponents();

        // Has to be assigned before loadCertificateList runs, since that method's catch block
        // calls context.getDialogs().
        context = getContextHolder().getAppContext();

        IconSource iconSource = ComponentFactory.createIconSource();

        // With a null layout, each component below is positioned only by its explicit setBounds or
        // setLocation call.
        setLayout(null);

        detailsButton = ComponentFactory.createButton(60);

        titleLabel.setLayout(null);
        titleLabel.setFont(headerFont);
        titleLabel.setBounds(15, 47, 535, 22);
        listScroll.setOpaque(true);
        add(titleLabel);
        listScroll.setBounds(15, 81, 535, 297);
        // The list is the viewport's view, so the scroll pane handles scrolling when there are
        // more rows than fit in the 297-pixel-high area.
        listScroll.getViewport().add(certList);
        certList.setBounds(0,0,532,294);
        add(listScroll);
        arrowIcon.setBounds(0, 48, 13, 13);
        add(arrowIcon);

        detailsButton.setLocation(454, 393);
        add(detailsButton);

        titleLabel.setText(message(10230001));
        arrowIcon.setIconSource(iconSource);
        arrowIcon.setImagePath("gfx/pfeil.gif");
        certList.setModel(listModel);
        certList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        certList.setFont(bodyFont);
        // Fills the model before the first row is selected. If loading fails before any row is
        // added, setSelectedIndex(0) is ignored by JList because the index is not below the model
        // size, so nothing ends up selected.
        loadCertificateList();
        certList.setSelectedIndex(0);

        titleLabel.setForeground(textColor);

        DetailsListener listener = new DetailsListener();
        detailsButton.addActionListener(listener);
    }

    /* (non-Javadoc)
     * @see seltato.DialogPanel#onActivate()
     */
    @Override
    public void onActivate() {
    }

    /**
     * Casts the panel's data object. Any other type causes a ClassCastException, which inside
     * loadCertificateList is caught and reported through the error dialog.
     */
    private final CertificateDialogController getController() {
        return (CertificateDialogController)super.getDataObject();
    }

    /*
     * Displays the details of the selected certificate.
     */
    private final void showSelectedDetails() {
        int selectedIndex = certList.getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected, and this early return keeps
        // certificates.get from being called with -1.
        if (selectedIndex < 0) {
            return;
        }
        // The controller receives the certificate before navigation, so the certificate is already
        // stored when the "DlgOCSP" dialog is reached.
        getController().showDetails(certificates.get(selectedIndex));
        navigateTo("DlgOCSP");
    }

    /**
     * Loads the certificate list.
     */
    private final void loadCertificateList() {
        try {
            EntryReader chain = getController().getEntryReader();
            // Only entry 0 of the reader is listed as the signer certificate, and its attribute
            // certificates are then looked up with that same index.
            CertificateParser cert = chain.getCertificate(0);
            // The row text is built from two message texts, the subject's common name and the
            // serial number, and is closed with ")".
            listModel.addElement(message(10230002) + cert.getSubject().getCommonName()
                + message(10230003)
                + cert.getSerialNumber() + ")");
            certificates.add(cert);
            for (AttributeCertificate attrCert : chain.getAttributeCertificates(cert, 0)) {
                String attrCertStr = message(10230004) + attrCert.getSerialNumber();
                String desc = attrCert.getDescription();
                // The description is optional; without one the row shows only the message text and
                // the serial number.
                if (null != desc) {
                    attrCertStr += ": " + desc;
                }
                listModel.addElement(attrCertStr);
                certificates.add(attrCert);
            }
        } catch (Exception exce) {
            // If an exception is thrown partway through, the rows already added stay in the list
            // together with their matching certificates, so the two lists remain aligned.
            Log.error(exce);
            context.getDialogs().createErrorDialog(getParentWindow(),
                message(90000018) + exce.getMessage()).setVisible(true);
        }
    }

    /*
     * Processes clicks on this dialog.
     */
    class DetailsListener implements ActionListener {
            /*
             * (non-Javadoc)
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            @Override
            public void actionPerformed(ActionEvent ev) {
                // Only the details button is acted on, even though the listener is a general
                // ActionListener.
                if (ev.getSource() == detailsButton) {
                    showSelectedDetails();
                }
            }
        }
}
