/*
 * Signs a batch of document pages and writes the results for one wizard page. display() loads the
 * documents, replaces each page's data with its SHA-256 digest and builds one flat array of
 * SignablePage entries; if the protocol setting is on, each document's run starts with a text
 * protocol entry. Pressing the start button, or the auto-start setting, runs startSigning(). That
 * hands the array to RemoteSignWorker (the assistant's signer) or SignWorker (the service). On
 * success, either worker starts FinishWorker, which reloads the documents, copies signatures back
 * by position, then stores, exports and writes signature files. The shared fields set in display()
 * steer all of these steps.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Wizard page that signs the given documents in one batch and writes the
 * signatures and results.
 */

public class SignGivenDocsPage extends WizardPage
{
  // ===========================================================================
  // global-variable section
  // ===========================================================================
  // ---------------------------------------------------------------------------
  // dynamically created components
  // ---------------------------------------------------------------------------
  private JLabel nameLabel = new JLabel();

  private JLabel titleLabel = new JLabel();

  /**
   * Hidden until FinishWorker runs; holds the elapsed-time, finish-time and status labels and the
   * file-count bar.
   */
  private JPanel infoPanel = new JPanel();

  private TitledBorder infoBorder;

  private TitledBorder purposeBorder;

  private TitledBorder progressBorder;

  private JLabel pathLabel = new JLabel();

  private JLabel countValue = new JLabel();

  private JLabel sigCountLabel = new JLabel();

  private JPanel sigPanel = new JPanel();

  /**
   * Hidden when signing starts; showError() and SignWorker's cleanup make it visible again.
   */
  private ImageButton startButton = new ImageButton();

  /**
   * Estimated duration, set in display() from the per-page time setting times the entry count.
   */
  private JLabel timeValue = new JLabel();

  private TitledBorder sigBorder;

  private JLabel purposeTitleLabel = new JLabel();

  private DocumentTextArea purposeText = new DocumentTextArea();

  /**
   * Filled by FinishWorker with the time elapsed since the service session started, despite the
   * field name.
   */
  private JLabel dateValue = new JLabel();

  private JLabel dateLabel = new JLabel();

  /**
   * Filled by FinishWorker with the finish date and time, despite the field name.
   */
  private JLabel hashValue = new JLabel();

  private JLabel hashLabel = new JLabel();

  private JLabel statusLabel = new JLabel();

  /**
   * Store progress inside progressPanel, driven by ProgressAnimator while FinishWorker stores to
   * the archive.
   */
  private JProgressBar progressBar = new JProgressBar();

  /**
   * Counts signature files written. Its maximum is the length of the flat page array, so protocol
   * entries are included.
   */
  private JProgressBar archiveProgressBar = new JProgressBar();

  private JPanel progressPanel = new JPanel();

  private JLabel progressStatus = new JLabel();

  private JLabel progressLabel = new JLabel();

  // ---------------------------------------------------------------------------
  // other declarations
  // ---------------------------------------------------------------------------

  private Cursor waitCursor = java.awt.Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  private Cursor defaultCursor = java.awt.Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  /**
   * Signature purpose read from the service in display(); shown in purposeText and written into
   * each protocol.
   */
  private String purpose;

  /**
   * Flat array of every entry to sign, in document order; within a document the optional protocol
   * entry comes first. FinishWorker's index arithmetic relies on this order. display() requires it
   * to be null and throws otherwise. It is reset to null on the empty-batch path and at the end of
   * FinishWorker.
   */
  private SignablePage[] pagesToSign;

  /**
   * When true, every document gets one extra protocol entry. FinishWorker then skips one array
   * slot per document and writes the protocol file.
   */
  private boolean protocolEnabled;

  /**
   * When true, FinishWorker replaces each page signature with the document hash and writes it as
   * pageId plus ".sha256".
   */
  private boolean hashOnly;

  /**
   * Gates writing the ORS data of a page into the document directory in FinishWorker.
   */
  private boolean writeOrsFile;

  private String hashAlgorithm;

  /**
   * Read in display(). After a signer exception in RemoteSignWorker, an error dialog appears only
   * when this is true.
   */
  private boolean closeOnError;

  /**
   * When true, RemoteSignWorker turns the service connection check off for the whole signing call.
   */
  private boolean useSmartCard;

  /**
   * Chooses the extra detail text that showErrorMessage() passes into its message format.
   */
  private boolean showDetails;

  /**
   * Guard against starting a second worker; set in startSigning() and reset by showError() and by
   * the SignWorker 603 branch.
   */
  private boolean signingStarted;

  // ===========================================================================
  // local-method-section (initialization and subclassing hooks)
  // ===========================================================================

  @Override
  public void initLayout()
  {
    // All construction is in buildLayout(); the page has no other layout step.
    buildLayout();
  }

  // --------------------------------------------------------------------------
  // Build the layout.
  // --------------------------------------------------------------------------

  private final void buildLayout()
  {
    // Components stack top to bottom. Each panel fixes min, preferred and max height, so BoxLayout
    // stretches only the width. Inside the panels, null layouts with absolute bounds place each
    // label.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    // Runs before any add() so the inherited page parts exist; buttonPanel is added last at the
    // bottom of this stack.
    super.setupPage(true);

    infoBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,
      1), getContext().getText(24020001));
    infoBorder.setTitleFont(new java.awt.Font("Dialog", 0, 14));
    purposeBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,
      1), getService().getSystemName(0));
    purposeBorder.setTitleFont(new java.awt.Font("Dialog", 0, 14));
    sigBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,
      1), getContext().getText(24020003));
    sigBorder.setTitleFont(new java.awt.Font("Dialog", 0, 14));
    progressBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,
      1), getContext().getText(24020016));
    progressBorder.setTitleFont(new java.awt.Font("Dialog", 0, 14));

    // sigPanel

    setBackground(Color.white);

    // sigPanel lists the purpose text, entry count, estimated time and start button. Its labels
    // are positioned further below.
    sigPanel.add(sigCountLabel, null);
    sigPanel.add(pathLabel, null);
    sigPanel.add(timeValue, null);
    sigPanel.add(startButton, null);
    sigPanel.add(countValue, null);
    sigPanel.add(purposeText, null);
    sigPanel.add(purposeTitleLabel, null);
    sigPanel.setBorder(sigBorder);
    sigPanel.setBackground(Color.white);
    // The bounds have no effect inside BoxLayout; the three size calls below set the real size.
    sigPanel.setBounds(new Rectangle(7, 41, 795, 165));
    sigPanel.setMinimumSize(new Dimension(795, 165));
    sigPanel.setPreferredSize(new Dimension(795, 165));
    sigPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 165));
    sigPanel.setLayout(null);
    add(sigPanel, null);

    // infoPanel.

    nameLabel.setForeground(Color.black);
    nameLabel.setBorder(null);
    nameLabel.setOpaque(false);
    nameLabel.setRequestFocusEnabled(true);
    nameLabel.setIconTextGap(4);
    nameLabel.setText(getContext().getText(24020004));
    nameLabel.setBounds(new Rectangle(22, 57, 172, 20));
    nameLabel.setFont(new java.awt.Font("Dialog", 0, 14));

    titleLabel.setForeground(Color.black);
    titleLabel.setBorder(null);
    titleLabel.setOpaque(false);
    titleLabel.setRequestFocusEnabled(true);
    titleLabel.setIconTextGap(4);
    titleLabel.setText(getContext().getText(24020006));
    titleLabel.setBounds(new Rectangle(22, 27, 172, 20));
    titleLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    infoPanel.setLayout(null);
    infoPanel.setMinimumSize(new Dimension(795, 161));
    infoPanel.setPreferredSize(new Dimension(795, 161));
    infoPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 161));
    infoPanel.setBackground(Color.white);
    infoPanel.setBorder(infoBorder);

    // sigPanel
    pathLabel.setForeground(Color.black);
    pathLabel.setBorder(null);
    pathLabel.setOpaque(false);
    pathLabel.setRequestFocusEnabled(true);
    pathLabel.setIconTextGap(4);
    // The label text is built from a format key and the service's system name, the same name used
    // as the purpose border title.
    pathLabel.setText(ButtonTexts.format(24020007, getService().getSystemName(0)));
    pathLabel.setBounds(new Rectangle(22, 110, 237, 20));
    pathLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    // "..." stays until display() puts in the number of entries to sign.
    countValue.setBounds(new Rectangle(270, 110, 200, 20));
    countValue.setText("...");
    countValue.setIconTextGap(4);
    countValue.setRequestFocusEnabled(true);
    countValue.setOpaque(false);
    countValue.setBorder(null);
    countValue.setForeground(Color.black);
    countValue.setFont(new java.awt.Font("Dialog", 0, 14));
    sigCountLabel.setForeground(Color.black);
    sigCountLabel.setBorder(null);
    sigCountLabel.setOpaque(false);
    sigCountLabel.setRequestFocusEnabled(true);
    sigCountLabel.setIconTextGap(4);
    sigCountLabel.setText(getContext().getText(24020008));
    sigCountLabel.setBounds(new Rectangle(22, 135, 240, 20));
    sigCountLabel.setFont(new java.awt.Font("Dialog", 0, 14));

    // Massensignatur starten Button
    getContext().getApplication().getButtonFactory().setupImageButton(
      "gfx/b_mas_sig_star_off.gif",
      "gfx/b_mas_sig_star_on.gif",
      startButton,
      ButtonTexts.get(91000106),
      200);
    // Placed after setupImageButton so this position wins over whatever location the factory
    // applies.
    startButton.setLocation(500, 135);
    startButton.setText("Massensignatur starten");

    // The listener ignores events whose source is not startButton.
    startButton.addActionListener(new SignGivenDocsPage.StartButtonListener());
    timeValue.setForeground(Color.black);
    timeValue.setBorder(null);
    timeValue.setOpaque(false);
    timeValue.setRequestFocusEnabled(true);
    timeValue.setIconTextGap(4);
    timeValue.setText("...");
    timeValue.setBounds(new Rectangle(270, 135, 200, 20));
    timeValue.setFont(new java.awt.Font("Dialog", 0, 14));

    // Signaturzweck
    purposeTitleLabel.setBounds(new Rectangle(22, 18, 234, 20));
    purposeTitleLabel.setText(getContext().getText(24020009));
    purposeTitleLabel.setIconTextGap(4);
    purposeTitleLabel.setRequestFocusEnabled(true);
    purposeTitleLabel.setVerifyInputWhenFocusTarget(true);
    purposeTitleLabel.setOpaque(false);
    purposeTitleLabel.setBorder(null);
    purposeTitleLabel.setForeground(Color.black);
    purposeTitleLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    purposeText.setText("..");
    purposeText.setBounds(new Rectangle(22, 40, 751, 69));
    purposeText.setFont(new java.awt.Font("Dialog", 0, 14));

    // Optional signer panel from the signature assistant. It stays hidden until local signing
    // starts, and startSigning() on that path expects it to be non-null.
    JPanel additionalPanel = getContext().getSignatureAssistant().getSignerPanel();

    if (null != additionalPanel)
    {
      additionalPanel.setVisible(false);
      add(Box.createRigidArea(new Dimension(0, 5)));
      add(additionalPanel, null);
    }

    dateValue.setFont(new java.awt.Font("Dialog", 0, 14));
    dateValue.setForeground(Color.black);
    dateValue.setBorder(null);
    dateValue.setOpaque(false);
    dateValue.setRequestFocusEnabled(true);
    dateValue.setIconTextGap(4);
    dateValue.setText(".");
    dateValue.setBounds(new Rectangle(270, 88, 388, 20));
    dateLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    dateLabel.setBounds(new Rectangle(22, 88, 172, 20));
    dateLabel.setText(getContext().getText(24020010));
    dateLabel.setIconTextGap(4);
    dateLabel.setRequestFocusEnabled(true);
    dateLabel.setOpaque(false);
    dateLabel.setBorder(null);
    dateLabel.setForeground(Color.black);
    hashValue.setFont(new java.awt.Font("Dialog", 0, 14));
    hashValue.setForeground(Color.black);
    hashValue.setBorder(null);
    hashValue.setOpaque(false);
    hashValue.setToolTipText("");
    hashValue.setRequestFocusEnabled(true);
    hashValue.setIconTextGap(4);
    hashValue.setText(".");
    hashValue.setBounds(new Rectangle(270, 118, 397, 20));
    hashLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    hashLabel.setBounds(new Rectangle(22, 118, 172, 20));
    hashLabel.setText(getContext().getText(24020011));
    hashLabel.setIconTextGap(4);
    hashLabel.setRequestFocusEnabled(true);
    hashLabel.setOpaque(false);
    hashLabel.setBorder(null);
    hashLabel.setForeground(Color.black);
    statusLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    statusLabel.setBounds(new Rectangle(270, 57, 172, 20));
    statusLabel.setText(".");
    statusLabel.setIconTextGap(4);
    statusLabel.setRequestFocusEnabled(true);
    statusLabel.setOpaque(false);
    statusLabel.setBorder(null);
    statusLabel.setForeground(Color.black);
    // progressBar and archiveProgressBar share these bounds but live in different panels:
    // progressPanel and infoPanel.
    progressBar.setBounds(new Rectangle(270, 26, 278, 23));
    // String painting lets the bar show a written-file count as text, which FinishWorker updates
    // per file.
    archiveProgressBar.setString("0");
    archiveProgressBar.setStringPainted(true);
    archiveProgressBar.setBounds(new Rectangle(270, 26, 278, 23));
    progressPanel.setLayout(null);
    progressPanel.setMinimumSize(new Dimension(795, 85));
    progressPanel.setPreferredSize(new Dimension(795, 85));
    progressPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 85));
    progressPanel.setBorder(progressBorder);
    progressPanel.setBackground(Color.white);
    progressStatus.setFont(new java.awt.Font("Dialog", 0, 14));
    progressStatus.setForeground(Color.black);
    progressStatus.setBorder(null);
    progressStatus.setOpaque(false);
    progressStatus.setRequestFocusEnabled(true);
    progressStatus.setIconTextGap(4);
    progressStatus.setText("...");
    progressStatus.setBounds(new Rectangle(270, 53, 200, 20));
    progressLabel.setForeground(Color.black);
    progressLabel.setBorder(null);
    progressLabel.setOpaque(false);
    progressLabel.setRequestFocusEnabled(true);
    progressLabel.setToolTipText("");
    progressLabel.setIconTextGap(4);
    progressLabel.setText(getContext().getText(24020004));
    progressLabel.setBounds(new Rectangle(22, 27, 174, 20));
    progressLabel.setFont(new java.awt.Font("Dialog", 0, 14));
    // Order on screen is sigPanel, optional signer panel, progressPanel, infoPanel, glue, buttons.
    // The glue takes spare height so the buttons sit at the bottom.
    add(progressPanel, null);
    add(infoPanel, null);
    infoPanel.add(titleLabel, null);
    infoPanel.add(nameLabel, null);
    infoPanel.add(dateLabel, null);
    infoPanel.add(dateValue, null);
    infoPanel.add(hashLabel, null);
    infoPanel.add(hashValue, null);
    infoPanel.add(statusLabel, null);
    infoPanel.add(archiveProgressBar, null);
    progressPanel.add(progressStatus, null);
    progressPanel.add(progressBar, null);
    progressPanel.add(progressLabel, null);
    // Adding the same bar a second time leaves it in progressPanel once; Swing moves a component
    // rather than duplicating it.
    progressPanel.add(progressBar, null);
    add(Box.createVerticalGlue());
    add(buttonPanel);
  }

  // ---------------------------------------------------------------------------
  // initializes the display (fields, buttons)
  // ---------------------------------------------------------------------------

  /**
   * Loads the documents to sign, prepares the pages and shows the overview.
   */
  @Override
  public void display()
  {
    // The caller's cursor is saved and put back after preparation. The error returns below leave
    // the wait cursor set.
    Cursor cursor = getCursor();

    setCursor(waitCursor);
    // Result panels stay hidden until FinishWorker shows them. Navigation is enabled again only on
    // the empty-batch path or at the end of FinishWorker.
    infoPanel.setVisible(false);
    progressPanel.setVisible(false);
    setNavigationEnabled(false);

    try
    {
      purpose = getService().getSignaturePurpose();
    }
    catch (ServiceException ex)
    {
      Log.exception(ex);
      showErrorMessage(getContext().getText(24020012));
      setError(ex.getMessage());
      // Without a purpose nothing is loaded and no entries are built.
      return;
    }

    purposeText.setText(purpose);

    LoginSettings ls = (LoginSettings) getContext().getApplication().getSettings();
    useSmartCard = ls.isSmartCardUsed();
    showDetails = ls.isShowDetails();
    int signTime = ls.getSignTimePerPage();
    protocolEnabled = ls.isSignatureProtocolEnabled();
    boolean unixNewline = ls.isUnixNewline();
    // The newline chosen here separates the protocol lines; it affects nothing else.
    String newline = unixNewline ? "\n" : "\r\n";

    if (protocolEnabled)
    {
      Log.info("Unix newline: " + unixNewline);
    }

    List result = new ArrayList();

    SignDocument[] documents;

    try
    {
      // Loads all documents without a progress display. A failure shows the service error text and
      // stops before any entries exist.
      documents = getService().loadDocuments((JProgressBar) null);
    }
    catch (ServiceException ex)
    {
      showErrorMessage(ButtonTexts.format(24040009, getService().getSystemName(0)) + ex.getMessage());
      setError(ex.getMessage());
      return;
    }

    hashAlgorithm = ls.getHashAlgorithm();

    boolean signerCertIncluded = ls.isSignerCertIncluded();

    hashOnly = ls.isReturnDocHashInsteadOfSig();

    Log.info("returndochashinsteadofsig=" + hashOnly);

    writeOrsFile = ls.isWriteOrsFile();

    Log.info("writeorsfile=" + writeOrsFile);

    // A null result counts as zero documents, which leads to the early wizard close below.
    int documentCount = null == documents ? 0 : documents.length;

    for (int i = 0; i < documentCount; i++)
    {
      SignDocument document = documents[i];
      DocumentPage[] pages = document.getPages();
      List protocolResult = new ArrayList();

      StringBuilder prot = null;

      if (protocolEnabled)
      {
        prot = new StringBuilder();
        // Protocol header: page count, purpose and hash algorithm. One "pageId=hex digest" line
        // per page follows.
        prot.append("anzahlseiten=" + pages.length + newline);
        prot.append("signaturzweck=" + purpose + newline);
        prot.append("hashverfahren=" + hashAlgorithm + newline);
      }

      for (int j = 0; j < pages.length; j++)
      {
        DocumentPage dp = pages[j];

        // This digest is computed on the original page data and must come before the block below.
        // That block overwrites the data, so a later digest would be a hash of the hash.
        if (protocolEnabled)
        {
          Sha256Digest digest = new Sha256Digest();
          digest.update(dp.getData());
          prot.append(dp.getPageId() + "=" + HexEncoder.encode(digest.digest()) + newline);
        }

        {
          // Each page's data is replaced in place by its SHA-256 digest. The SignablePage built
          // next therefore carries only the digest, not the document bytes.
          Sha256Digest d = new Sha256Digest();
          d.update(dp.getData());
          dp.setData(d.digest());
        }

        SignablePage sr = new SignablePage();
        sr.setHashAlgorithm(hashAlgorithm);
        sr.setSignerCertIncluded(signerCertIncluded);
        // Keeps only the last path element of the page id. For example, an id "a/b.tif" gives the
        // file name "b.tif".
        sr.setFileName(new File(document.getDirectory(), dp.getPageId()).getName());
        sr.setPageId(dp.getPageId());

        byte[] data = dp.getData();
        sr.setData(data);
        boolean docIsPDF = StringUtils.isPdf(data);
        boolean sigIsPDF = ls.isSigIncludedIntoPdf();

        Log.debug("SASignGivenDocs Document[" + i + "]: documentIsPDF = " +
          docIsPDF);
        Log.debug("SASignGivenDocs Document[" + i + "]: sigIncludedIntoPDF = " +
          sigIsPDF);

        // The format type is set only when both the data check and the setting are true; otherwise
        // SignablePage keeps its own default.
        if (docIsPDF && sigIsPDF)
        {
          int signatureFormatType = 3;
          sr.setSignatureFormatType(signatureFormatType);
          Log.debug("SASignGivenDocs Document[" + i + "]: sigRecord.setSignatureFormatType(" +
            signatureFormatType + ")");
        }
        protocolResult.add(sr);
      }

      // Signaturprotokoll hinzufuegen, falls signaturprotokoll aktiviert
      // ist
      if (protocolEnabled)
      {
        // Protocol entry: its data is the protocol text in the platform default charset, marked as
        // TEXT. It is inserted at index 0 of this document's list, which gives the per-document
        // order FinishWorker expects.
        SignablePage sr = new SignablePage();
        sr.setFileName(new File(document.getDirectory(), "signatureprotocol.txt").getName());
        sr.setPageId("signatureprotocol.txt");
        sr.setData(prot.toString().getBytes());
        sr.setType(PageType.TEXT);
        protocolResult.add(0, sr);
      }

      result.addAll(protocolResult);
    }

    // display() may fill the array only once per page instance until FinishWorker or the
    // empty-batch path clears it again.
    if (null != pagesToSign)
    {
      throw new IllegalStateException("pagesToBeSigned already has a value");
    }
    else
    {
      pagesToSign = (SignablePage[]) result.toArray(new SignablePage[]{});
    }

    countValue.setText(Integer.toString(result.size()));

    // The per-page setting is multiplied by the entry count and divided by 1000 below, so it is
    // taken as milliseconds. For example, 1500 × 4 entries = 6000, which becomes 6 seconds and
    // displays as "0:06" plus the unit text.
    int seconds = signTime * result.size();

    timeValue.setText(formatDuration(seconds / 1000));

    closeOnError = ls.isCloseOnError();

    setCursor(cursor);

    // With no documents there is nothing to sign. The service's documents are cleared, navigation
    // comes back and the wizard closes at once.
    if (0 == documentCount)
    {
      pagesToSign = null;
      getService().setDocuments((SignDocument[]) null);
      System.gc();
      setCursor(defaultCursor);
      setNavigationEnabled(true);
      closeWizard();
    }
    else
    {
      // Optional delay before signing
      int waittime = ls.getWaitTime();

      if (waittime > 0)
      {
        try
        {
          Thread.sleep(1000L * waittime);
        }
        catch (Exception e)
        {
          Log.error("Could not wait " + waittime + " s.");
        }
      }

      startButton.requestFocus();

      // With auto start on, signing begins without a button press. The signingStarted guard then
      // makes a later press do nothing.
      if (ls.isAutoStart())
      {
        startSigning();
      }
    }
  }

  /**
   * Formats a number of seconds as minutes:seconds followed by the unit text.
   */
  protected String formatDuration(long totalSeconds)
  {
    // Whole minutes, plus remaining seconds padded to two digits. For example, 125 gives 2 and
    // "5", which becomes "2:05" followed by the unit text. There is no hour part: 3700 gives
    // "61:40".
    long minutes = totalSeconds / 60L;
    String seconds = Long.toString(totalSeconds % 60L);

    if (seconds.length() < 2)
    {
      seconds = "0" + seconds;
    }

    return minutes + ":" + seconds + " " + getContext().getText(10340013);
  }

  /**
   * Anzeige der Fehlerdaten in der GUI.
   * 
   * @param signatureStatus
   *          Signaturstatus
   * @param description
   *          Fehlerbeschreibung
   */
  private final void showError(String signatureStatus, String description)
  {
    // A null status shows the description through the standard wrapped message; otherwise the
    // status text is shown alone and the description is ignored.
    setCursor(defaultCursor);

    if (signatureStatus == null)
    {
      showErrorMessage(description);
    }
    else
    {
      getContext().getDialogManager().getMessageDialogs().createMessageDialog(getDialogParent(), signatureStatus).setVisible(true);
    }

    statusLabel.setText(getContext().getText(24020024));

    JPanel additionalPanel = getContext().getSignatureAssistant().getSignerPanel();

    if (null != additionalPanel)
    {
      additionalPanel.setVisible(false);
    }

    // Resets the page so signing can be retried: the guard is cleared, the start button comes back
    // and the buttons are enabled.
    signingStarted = false;
    startButton.setVisible(true);
    setButtonsEnabled(true);
    buttonPanel.setVisible(true);
  }

  // ===========================================================================
  // public implementation-section
  // ===========================================================================

  @Override
  public void okPressed(ActionEvent aEvent)
  {
    closeWizard();
  }

  // ===========================================================================
  // private implementation-section
  // ===========================================================================

  // ---------------------------------------------------------------------------
  // Methods for local signature
  // ---------------------------------------------------------------------------

  /**
   * Starts signing all prepared pages at once, either with the signer of the
   * signature assistant or through the service.
   */
  private final void startSigning()
  {
    // Returns at once while a worker may be running, so repeated presses start nothing.
    if (signingStarted)
    {
      return;
    }

    // Set before anything else so that a second press, or auto start followed by a press, starts
    // no second worker. A failure that brings the start button back resets it.
    signingStarted = true;

    startButton.setVisible(false);

    // With zero entries no worker starts; the start button stays hidden and the guard stays set.
    if (pagesToSign.length > 0)
    {
      SignatureAssistant dlg = getContext().getSignatureAssistant();

      // Local path: the assistant's signer does the signing on a new thread while its panel is
      // shown. The wizard buttons stay hidden until that worker's cleanup shows them again.
      if (!dlg.isServiceSignature())
      {
        SecSigner card = dlg.getSigner();
        JPanel panel = dlg.getSignerPanel();
        panel.setVisible(true);
        startButton.setVisible(false);
        setButtonsEnabled(false);
        buttonPanel.setVisible(false);
        new Thread(new RemoteSignWorker(pagesToSign, panel, card, this)).start();
      }
      else
      {
        // GUI Integration um einen Progress-Balken zu erzeugen
        JProgressBar pb = new JProgressBar();
        pb.setIndeterminate(true);
        pb.setBounds(getOkButton().getBounds());
        buttonPanel.add(pb);
        new SignGivenDocsPage.SignWorker(pagesToSign, pb, this).start();
      }
    }
  }

  /**
   * Shows the error of a failed remote signature.
   */
  private final void showRemoteError(String msg, String desc)
  {
    Log.error("Remote signature error: " + msg);
    Log.error("Remote signature error message from remote machine: " + desc);
    // Decides which text the dialog shows. Without a status setting, the local message goes
    // through the standard wrapper. With one, that setting is shown, replaced by the remote
    // description when there is one.
    LoginSettings ls = (LoginSettings) getContext().getApplication().getSettings();
    String signatureStatus = ls.getSignatureStatus();
    String description = null;

    if (null == signatureStatus)
    {
      description = msg;
    }
    else
    {
      if (null != desc)
      {
        signatureStatus = desc;
      }
    }

    showError(signatureStatus, description);
  }

  /**
   * Display an error message window
   * 
   * @param message
   *          the message-string to display
   */

  private final void showErrorMessage(String message)
  {
    // The message is the formatted header, with the detail text or an empty string, then a fixed
    // text, then the caller's message.
    String msg = ButtonTexts.format(24020027, showDetails ? getContext().getText(24020028) : "") +
      getContext().getText(24020015) + message;
    getContext().getDialogManager().getMessageDialogs().createMessageDialog(getDialogParent(), msg).setVisible(true);
  }

  // ===========================================================================
  // inner classes
  // ===========================================================================

  /**
   * Worker that assigns the signatures, stores the documents and writes the
   * result files.
   */
  /*
   * package
   */
  class FinishWorker implements Runnable
  {
    /**
     * The flat array that was signed, in the same order display() built it.
     */
    private SignablePage[] pages;

    /**
     * Used only to call formatDuration() for the elapsed time.
     */
    private SignGivenDocsPage owner;

    /**
     * <b>Constructor </b>
     * 
     * @param singablePages
     *          Seiten, die signiert wurden
     * @param dialog
     *          Dialog
     */
    public FinishWorker(SignablePage[] singablePages, SignGivenDocsPage dialog)
    {
      pages = singablePages;
      owner = dialog;
    }

    /**
     * Hauptmethode der Klasse.
     * 
     * @see Runnable#run()
     */
    @Override
    public void run()
    {
      // Ausgabestart
      setCursor(waitCursor);
      // Runs on the thread it is started on; from here the cancel button stays hidden for the rest
      // of the page.
      progressPanel.setVisible(true);
      getCancelButton().setVisible(false);
      boolean storeInArchive;
      boolean storageError = false;
      SignDocument[] sd;

      LoginSettings ls = (LoginSettings) getContext().getApplication().getSettings();
      // These settings choose storing, the export file names and the extensions used below.
      storeInArchive = ls.isStoreInArchive();

      String documentFileExtension = ls.getDocumentFileExtension();
      String orsFileExtension = ls.getOrsFileExtension();

      try
      {
        // Documents are reloaded from the service, and signatures are matched to them by position
        // plus a page id check.
        sd = getService().loadDocuments((JProgressBar) null);
      }
      catch (ServiceException ex)
      {
        showErrorMessage(ButtonTexts.format(24040009, getService().getSystemName(0)) + ex.getMessage());
        setError(ex.getMessage());
        return;
      }

      // Index into the flat array. For example, with the protocol on, a 2-page document uses slot
      // 0 for the protocol and slots 1 and 2 for the pages; the next document starts at 3.
      int count = 0;

      // Write the created signatures into the document pages
      for (SignDocument document : sd)
      {
        DocumentPage[] pageArray = document.getPages();

        if (protocolEnabled)
        {
          // Skip signature protocol
          count++;
        }

        for (DocumentPage page : pageArray)
        {
          SignablePage dp = pages[count];
          byte[] sig = dp.getSignature();

          // A page id mismatch means the reloaded order differs from the signed order. The worker
          // stops before storing or writing anything.
          if (!dp.getPageId().equals(page.getPageId()))
          {
            // Synchronisationsfehler
            String errorMsg = dp.getPageId() + "!=" + page.getPageId();
            String errorMsgRetransfer = getContext().getText(24020015) + errorMsg;
            showErrorMessage(errorMsg);
            setError(errorMsgRetransfer);
            return;
          }
          else
          {
            page.setSignature(sig);
            page.setSignedDocument(dp.getSignedDocument());
          }

          count++;
        }
      }

      // A ServiceException while storing stops the worker. An ArchiveException only warns, sets
      // storageError and lets the export below run, but skips the signature files.
      if (storeInArchive)
      {
        progressBar.setMaximum(100);
        progressBar.setVisible(true);
        progressBar.setValue(0);
        // The animator creeps the bar forward until the maximum is set after storing, which ends
        // its loop.
        new ProgressAnimator(progressBar).start();
        progressStatus.setText(getContext().getText(24020005));

        try
        {
          getService().storeDocuments(sd, true);
          progressStatus.setText("OK");
        }
        catch (ServiceException ex)
        {
          progressBar.setVisible(false);
          progressStatus.setText(ex.getMessage());
          Log.exception(ex);
          showErrorMessage(getContext().getText(24020017) + ex.getMessage());
          setError(ex.getMessage());
          return;
        }
        catch (ArchiveException ex)
        {
          progressBar.setVisible(false);
          storageError = true;
          progressStatus.setText(ex.getMessage());
          Log.exception(ex);
          showErrorMessage(getContext().getText(24020025) + ex.getMessage());
          setWarning(ex.getMessage());
        }

        progressBar.setValue(progressBar.getMaximum());
      }
      else
      {
        progressStatus.setText(getContext().getText(24020018));
      }

      // Export is skipped when no output directory is set. Any failure during export or the hash
      // check is only logged and does not stop the worker.
      String destination = ls.getOutputDirectory();

      if (null != destination)
      {
        File destinationFile = new File(destination);
        // One timestamp names both the fallback page files and the check result file of this run.
        DateFormat df = new SimpleDateFormat("yyyyMMdd-hhmmss");
        String date = df.format(new Date());

        try
        {
          for (int i = 0; i < sd.length; i++)
          {
            SignDocument sdoc = sd[i];
            DocumentPage[] pages = sdoc.getPages();

            for (int m = 0; m < pages.length; m++)
            {
              DocumentPage d = pages[m];
              // Pages without an id get a generated name such as "<date>-0-2.tif" for document 0,
              // page 2. getName() then strips any directory part.
              String filename = null == d.getPageId() ? date + "-" + i + "-" +
                m + ".tif" : d.getPageId();
              filename = new File(filename).getName();
              byte[] out = d.getSignedDocument();

              // Prefers the signed document; the bare signature is used when there is none.
              if (null == out)
              {
                out = d.getSignature();
              }

              String signedFilename;

              // If the name already ends with the document extension, the signed output keeps the
              // full name and the page data goes under the name without that extension. PDF output
              // gets the ORS extension instead of the old one. Other output gets the document
              // extension added, with the data under the plain name.
              if (filename.toLowerCase().endsWith(documentFileExtension))
              {
                signedFilename = filename;
                filename = filename.substring(0, filename.length() -
                  documentFileExtension.length());
              }
              else if (StringUtils.isPdf(out))
              {
                signedFilename = FileNameUtils.stripExtension(filename) + orsFileExtension;
              }
              else
              {
                signedFilename = filename + documentFileExtension;
              }

              FileOutputStream fout = new FileOutputStream(new File(
                destinationFile, signedFilename));
              fout.write(out);
              fout.flush();
              fout.close();
              byte[] sig = d.getData();
              fout = new FileOutputStream(new File(
                destinationFile, filename));
              fout.write(sig);
              fout.flush();
              fout.close();
            }
          }
        }
        catch (Exception ex)
        {
          Log.error("Could not write signature/document data to directory " +
            destinationFile.getAbsolutePath());
        }

        try
        {
          // Collects each page's hash, document hash and name in parallel lists for the service's
          // hash check, which writes its results to the "-check.txt" file.
          File hashResultFile = new File(destinationFile, date + "-check.txt");
          List hashArray = new ArrayList();
          List digestArray = new ArrayList();
          List filenames = new ArrayList();

          for (int i = 0; i < sd.length; i++)
          {
            SignDocument sdoc = sd[i];
            DocumentPage[] pages = sdoc.getPages();

            for (int m = 0; m < pages.length; m++)
            {
              DocumentPage d = pages[m];
              hashArray.add(d.getHash());
              digestArray.add(d.getDocumentHash());

              String filename = d.getPageId();
              filenames.add(null == filename ? "Document " + i + "-" +
                m : filename);
            }
          }

          getService().checkHashes(hashResultFile, hashArray, digestArray,
            filenames);
        }
        catch (Exception ex)
        {
          Log.error("Could not check hash archive/write results to directory " +
            destinationFile.getAbsolutePath());
        }
      }

      // In hash-only mode every page signature is replaced by its document hash before the
      // signature files are written.
      if (hashOnly)
      {
        for (SignDocument sdoc : sd)
        {
          for (DocumentPage page : sdoc.getPages())
          {
            page.setSignature(page.getDocumentHash());
          }
        }
      }

      infoPanel.setVisible(true);
      // The maximum includes protocol entries, matching the count of files the loop below writes.
      archiveProgressBar.setMaximum(pages.length);

      // Writes each document's signature files into its own directory. Documents without a
      // directory are skipped, but treecount still advances for them.
      if (!storageError)
      {
        // Write the signature files per document and page
        int filecount = 0;
        int treecount = 0;

        for (SignDocument document : sd)
        {
          File tree = document.getDirectory();

          if (null != tree)
          {
            DocumentPage[] pageArray = document.getPages();
            // With the protocol on, each document runs one step more than its page count, and the
            // last step handles the protocol entry.
            int docPages = pageArray.length +
              (protocolEnabled ? 1 : 0);

            for (int j = 0; j < docPages; j++)
            {
              byte[] orsContent = null;
              byte[] filecontent = null;
              String pageID = null;

              if (j < pageArray.length)
              {
                DocumentPage page = pageArray[j];
                filecontent = page.getSignedDocument();
                // In hash-only mode the document hash set above is written instead of the signed
                // document.
                if (null == filecontent || hashOnly)
                {
                  filecontent = page.getSignature();
                }
                pageID = page.getPageId();

                // ORS data of the page
                orsContent = page.getOrsData();
              }
              else
              {
                // treecount points at the protocol entry of the current document. It starts at 0
                // and moves on by the page count plus one, e.g. to 4 after a 3-page document. It
                // advances after each document, with or without a directory.
                SignablePage dp = pages[treecount];
                // For the protocol entry, the signature and name come from the signed array. Its
                // raw text is written under its own file name.
                filecontent = dp.getSignature();
                pageID = dp.getFileName();

                // Signaturprotokoll in das Signaturverzeichnis verschieben
                byte[] protocol = dp.getData();
                FileOutputStream fout;

                try
                {
                  fout = new FileOutputStream(
                    new File(tree, pageID));
                  fout.write(protocol);
                  fout.close();
                }
                catch (Exception ex)
                {
                  Log.exception(ex);
                  showErrorMessage(getContext().getText(24020020) + ex.getMessage());
                  statusLabel.setText(getContext().getText(24020024));
                  setError(ex.getMessage());
                  return;
                }
              }

              try
              {
                String sigfilename = null;

                // Hash-only files are named pageId plus ".sha256"; otherwise the service's naming
                // mode, prefix and suffix decide the name, together with a PDF check of the
                // content.
                if (hashOnly)
                {
                  sigfilename = pageID + ".sha256";
                }
                else
                {
                  sigfilename = SignatureFileNames.build(pageID,
                    getService().getSignatureNamingMode(),
                    StringUtils.isPdf(filecontent),
                    getService().getSignatureNamePrefix(),
                    getService().getSignatureNameSuffix());
                }

                FileOutputStream fout = new FileOutputStream(
                  new File(tree, sigfilename));
                fout.write(filecontent);
                fout.close();
                archiveProgressBar.setString(Integer.toString(filecount + 1));
                archiveProgressBar.setValue(filecount + 1);
                filecount++;
              }
              catch (Exception ex)
              {
                Log.exception(ex);
                showErrorMessage(getContext().getText(24020021) + ex.getMessage());
                statusLabel.setText(getContext().getText(24020024));
                setError(ex.getMessage());
                return;
              }

              // The ORS file is named from the document id derived from the page id, not from the
              // page id itself.
              String onbaseId = PageIdUtils.getDocumentId(pageID);

              // Save ORS
              if ((null != orsContent) && writeOrsFile)
              {
                try
                {
                  String orsfilename = onbaseId + ".ors";
                  FileOutputStream fout = new FileOutputStream(
                    new File(tree, orsfilename));
                  fout.write(orsContent);
                  fout.close();
                }
                catch (Exception ex)
                {
                  Log.exception(ex);
                  showErrorMessage(getContext().getText(24020026) + ex.getMessage());
                  statusLabel.setText(getContext().getText(24020024));
                  setError(ex.getMessage());
                  return;
                }
              }
            }
          }

          // Advances past this document's pages and its protocol entry, so it points at the next
          // document's protocol slot.
          treecount += document.getPages().length +
            (protocolEnabled ? 1 : 0);
        }

        archiveProgressBar.setString(Integer.toString(pages.length));
        archiveProgressBar.setValue(pages.length);
      }

      // Derzeitiges Datum erzeugen.
      long creationTime = getService().getSessionStart().getTime();
      long currentTime = System.currentTimeMillis();
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
        DateFormat.LONG);

      // Aktualisiere die Zeitanzeige für die vergangene Zeit.
      dateValue.setText(owner.formatDuration((currentTime -
        creationTime) / 1000));
      hashValue.setText(df.format(new java.util.Date()));
      archiveProgressBar.setValue(pages.length);
      statusLabel.setText("OK");
      // Clears the signed entries and the service documents so that display() can run again.
      pagesToSign = null;
      getService().setDocuments((SignDocument[]) null);
      System.gc();
      setCursor(defaultCursor);
      setNavigationEnabled(true);
      getOkButton().requestFocus();

      // Closing is optional. Otherwise the OK button has focus and okPressed() closes the wizard.
      if (ls.isCloseWhenFinished())
      {
        closeWizard();
      }
    }
  }

  /**
   * Worker thread that signs the pages with the signer of the signature
   * assistant.
   */
  /*
   * package
   */
  class RemoteSignWorker extends Thread
  {

    private SignablePage[] pages;

    private JPanel panel;

    private SecSigner card;

    private SignGivenDocsPage owner;

    /**
     * Set in the catch block and read by the cleanup task on the event thread to choose between
     * cancelling and showing a status.
     */
    boolean pinWrong;

    public RemoteSignWorker(
      SignablePage[] signablePages,
      JPanel displayPanel,
      SecSigner sigcard,
      SignGivenDocsPage dialog)
    {
      pages = signablePages;
      card = sigcard;
      panel = displayPanel;
      owner = dialog;
    }

    @Override
    public void run()
    {
      if (useSmartCard)
      {
        // The connection check is off only for the signing call; the finally block turns it back
        // on.
        getService().setConnectionCheckEnabled(false);
      }
      try
      {
        byte[] in = null;
        byte[] sigrooturl = null;
        byte[][] cardfiles = (byte[][]) null;
        byte[][] cardpaths = (byte[][]) null;
        // On success the signer has filled the entries in place, and FinishWorker reads them from
        // the same array.
        card.sign(pages, cardpaths, in, sigrooturl, cardfiles, true);
        new Thread(new FinishWorker(pages, owner)).start();
      }
      catch (SignException e)
      {
        // Code 602 marks a wrong PIN. With closeOnError, the dialog shows the service's PIN text
        // instead of the exception message.
        pinWrong = (e.getCode() == 602);
        Log.exception(e);
        // Without closeOnError the error is only logged; signingStarted stays set and the start
        // button stays hidden.
        if (closeOnError)
        {
          // Prüfe, ob die PIN falsch war.
          String signatureStatus = null;
          String description = pinWrong ? getService().getText(24020014) //$NON-NLS-1$
            : e.getMessage();
          showError(signatureStatus, description);
        }
        return;
      }
      finally
      {
        if (useSmartCard)
        {
          getService().setConnectionCheckEnabled(true);
        }
        // Runs after success as well as failure. It hides the signer panel and brings the buttons
        // back while FinishWorker may still be running.
        SwingUtilities.invokeLater(
          new Runnable()
          {
            public void run()
            {
              panel.setVisible(false);
              setButtonsEnabled(true);
              buttonPanel.setVisible(true);
              if (pinWrong)
              {
                if (closeOnError)
                {
                  cancelPressed((ActionEvent) null);
                }
                else
                {
                  ((WizardPage) getContext().getDialogManager().getCurrentPage()).showStatus(-12,
                    ButtonTexts.get(13000000));
                }
              }
              else
              {
                defaultButton.requestFocus();
              }
            }
          });
      }
    }

  }

  /**
   * Worker thread that signs the pages through the service.
   */
  /*
   * package
   */
  class SignWorker extends Thread
  {

    private SignablePage[] pages;

    private JProgressBar progressBar;

    private SignGivenDocsPage owner;

    public SignWorker(
      SignablePage[] signablePages,
      JProgressBar pb,
      SignGivenDocsPage dialog)
    {
      pages = signablePages;
      progressBar = pb;
      owner = dialog;
    }

    @Override
    public void run()
    {
      try
      {
        // signPages fills the entries in place, and FinishWorker uses the same array.
        getService().signPages(pages);
        setButtonsEnabled(true);
        buttonPanel.setVisible(true);
        new Thread(new FinishWorker(pages, owner)).start();
      }
      catch (RemoteSignatureException ex)
      {
        Log.exception(ex);
        // Uses the remote description when the remote side gave one; the branches below pass none.
        showRemoteError(ex.getMessage(), ex.getRemoteMessage());
      }
      catch (ServiceException ex)
      {
        Log.exception(ex);

        // Error code 603 is only logged, per the log text as a wrong smart card PIN during TLS
        // client authentication. No dialog is shown for it; the start button comes back below.
        if (ex.getErrorCode() == 603)
        {
          Log.error("TLS client authentication at the VPS failed, because a wrong PIN for the smart card was entered.");
          signingStarted = false;
        }
        else
        {
          showRemoteError(ex.getMessage(), null);
        }
      }
      catch (Exception ex)
      {
        Log.exception(ex);
        showRemoteError(ex.getMessage(), null);
      }
      finally
      {
        // Runs after success too: the bar is hidden and the start button shown again. After
        // success signingStarted stays set, so pressing it starts nothing.
        SwingUtilities.invokeLater(
          new Runnable()
          {
            public void run()
            {

              progressBar.setVisible(false);
              remove(progressBar);
              startButton.setVisible(true);
            }
          });
      }
    }
  }

  /**
   * 
   * This thread updates the progress bar in endless steps
   */
  /*
   * package
   */class ProgressAnimator extends Thread
  {
    private JProgressBar progressBar;

    public ProgressAnimator(
      JProgressBar pb)
    {
      progressBar = pb;
    }

    @Override
    public void run()
    {
      double old;
      double max;
      if (null != progressBar)
      {
        // Starts from the bar's current value and aims at its maximum, held as doubles so small
        // steps are not lost to rounding.
        old = progressBar.getValue();
        max = progressBar.getMaximum();
        while (old < max)
        {
          // Each second closes 1/300 of the remaining gap. From 0 toward 100 that is about 0.33
          // after one second, still drawn as 0.
          old = old + (max - old) / 300;
          progressBar.setValue((int) old);
          try
          {
            sleep(1000);
          }
          catch (InterruptedException e)
          {
          }
          // Progress bar ist unterlaufen.
          if (old + 1 < progressBar.getValue())
          {
            old = progressBar.getValue();
          }
        }
      }
    }
  }

  /**
   * Starts the signing when the start button is pressed.
   */
  class StartButtonListener
    implements
      ActionListener
  {
    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent aEvent)
    {
      // Only the start button triggers signing; startSigning() itself ignores repeats.
      if (aEvent.getSource() == startButton)
      {
        startSigning();
      }
    }
  }

}
