/*
 * Prepares and runs the signing of every dossier in the current session, and shows progress on a
 * Swing panel laid out at fixed pixel positions. loadDossiers reads the login settings and hashes
 * each page with SHA-256 into a protocol text for each dossier. It builds one flat array in which
 * each dossier's protocol page comes before that dossier's pages, and in stream mode it can
 * replace file data with open streams. Signing starts from the star button, or at once when the
 * settings ask for it. startSigning hands the array to SignThread, which calls the signer off the
 * event thread, closes the streams and starts WriteSignaturesTask; that task writes the protocol
 * and .pkcs7 files, records statistics, resets the session and re-enables the controls.
 */
package seltato;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Panel for signing one or more dossiers.
 * 
 */
public class SignDossierPanel extends BaseSignPanel
{

  /**
   * Set while dossiers are prepared and while signatures are written; defaultCursor replaces it
   * when the write task ends or when signing fails.
   */
  private Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  private Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

  /**
   * Path obtained from the session in loadDossiers; it is shown in the text area and written as
   * the signaturzweck line of every protocol page.
   */
  private String documentPath;

  /**
   * Flat array built by loadDossiers: for each dossier, its protocol page first, then that
   * dossier's pages. It is set to null when the write task finishes, so a later startSigning
   * counts zero pages.
   */
  private SignablePage [] pages;

  /**
   * Streams opened only in input-stream mode; SignThread closes them after the signer returns and
   * then sets this list to null.
   */
  private List<InputStream> inputStreams;

  /**
   * Number of dossiers that were already marked signed when loadDossiers ran; it goes into the
   * elapsed label and the statistics line.
   */
  private int signedCount;

  /**
   * Dossier count of the session at load time, written to the statistics line.
   */
  private int dossierCount;

  /**
   * Copy of the lock-session setting; when true, SignThread deactivates the session during the
   * signer call and reactivates it in its finally block.
   */
  private boolean sessionLocked;

  /**
   * Copy of the show-details setting; it decides whether an extra text is inserted into the dialog
   * shown on a sign failure.
   */
  private boolean showDetails;

  private JLabel nameCaptionLabel = new JLabel();

  private JLabel nameValueLabel = new JLabel();

  private JLabel pathCaptionLabel = new JLabel();

  private JPanel progressPanel = new JPanel();

  private TitledBorder progressBorder;

  private JLabel pathValueLabel = new JLabel();

  private JLabel pathLabel = new JLabel();

  private JPanel fileInfoPanel = new JPanel();

  private TitledBorder fileInfoBorder;

  private JLabel pageCountLabel = new JLabel();

  private JLabel pageCountCaptionLabel = new JLabel();

  private JLabel signatureTypeLabel = new JLabel();

  private JLabel totalPagesLabel = new JLabel();

  private JLabel purposeCaptionLabel = new JLabel();

  private JPanel signPanel = new JPanel();

  private ImageButton starToggle = new ImageButton();

  private JLabel durationLabel = new JLabel();

  private TitledBorder signBorder;

  private JLabel purposeLabel = new JLabel();

  private DocumentTextArea documentTextArea = new DocumentTextArea();

  private JProgressBar progressBar = new JProgressBar();

  private JLabel elapsedLabel = new JLabel();

  private JLabel durationCaptionLabel = new JLabel();

  private JLabel finishedLabel = new JLabel();

  private JLabel finishedCaptionLabel = new JLabel();

  /**
   * Delegates to buildLayout, which calls the base class's initialize itself before configuring
   * any component of this panel.
   */
  @Override
  public void initialize()
  {
    buildLayout();
  }

  /**
   * The base initialize must run before the borders, labels and sub-panels below are configured.
   */
  private final void buildLayout()
  {
    super.initialize();
    // Plain style (0), 14-point Dialog font, shared by the captions, the values and the border
    // titles.
    Font captionFont = new Font("Dialog", 0, 14);
    progressBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,1), getApplication().getText(24080000));
    progressBorder.setTitleFont(captionFont);
    fileInfoBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,1), getApplication().getText(24080000));
    fileInfoBorder.setTitleFont(captionFont);
    signBorder = new TitledBorder(BorderFactory.createLineBorder(Color.lightGray,1), getApplication().getText(24020003));
    signBorder.setTitleFont(captionFont);
    // With no layout manager, every component below needs explicit bounds relative to its parent
    // panel; moving one element means checking its neighbours in the same parent.
    setLayout(null);
    setBackground(Color.white);
    setSize(838,768);

    
    nameCaptionLabel.setForeground(Color.black);
    nameCaptionLabel.setBorder(null);
    nameCaptionLabel.setOpaque(false);
    nameCaptionLabel.setRequestFocusEnabled(true);
    nameCaptionLabel.setIconTextGap(4);
    nameCaptionLabel.setText(getApplication().getText(24080002) + ":");
    nameCaptionLabel.setBounds(new Rectangle(22, 57, 172, 20));
    nameCaptionLabel.setFont(captionFont);
    nameValueLabel.setBounds( new Rectangle(270, 57, 200, 20));
    nameValueLabel.setText(getApplication().getText(24080003));
    nameValueLabel.setIconTextGap(4);
    nameValueLabel.setRequestFocusEnabled(true);
    nameValueLabel.setToolTipText("");
    nameValueLabel.setOpaque(false);
    nameValueLabel.setBorder(null);
    nameValueLabel.setForeground(Color.black);
    nameValueLabel.setFont(captionFont);

    pathCaptionLabel.setForeground(Color.black);
    pathCaptionLabel.setBorder(null);
    pathCaptionLabel.setOpaque(false);
    pathCaptionLabel.setRequestFocusEnabled(true);
    pathCaptionLabel.setIconTextGap(4);

    pathCaptionLabel.setText(getApplication().getText(24080004) + ":");
    pathCaptionLabel.setBounds(new Rectangle(22, 27, 172, 20));
    pathCaptionLabel.setFont(captionFont);

    progressPanel.setLayout(null);
    progressPanel.setBounds(7, 400, 795, 181);
    progressPanel.setBackground(Color.white);
    progressPanel.setBorder(progressBorder);

    pathValueLabel.setBounds( new Rectangle(270, 17, 510, 20));
    pathValueLabel.setText("...");
    pathValueLabel.setIconTextGap(4);
    pathValueLabel.setRequestFocusEnabled(true);
    pathValueLabel.setOpaque(false);
    pathValueLabel.setBorder(null);
    pathValueLabel.setForeground(Color.black);
    pathValueLabel.setFont(captionFont);

    pathLabel.setForeground(Color.black);
    pathLabel.setBorder(null);
    pathLabel.setOpaque(false);
    pathLabel.setRequestFocusEnabled(true);
    pathLabel.setIconTextGap(4);
    pathLabel.setText(getApplication().getText(24070003) + ":");
    pathLabel.setBounds(13, 17, 174, 20);
    pathLabel.setFont(captionFont);
    fileInfoPanel.setBackground(Color.white);
    fileInfoPanel.setBorder(fileInfoBorder);
    fileInfoPanel.setBounds( new Rectangle(7, 37, 795, 80));
    fileInfoPanel.setLayout(null);
    pageCountLabel.setForeground(Color.black);
    pageCountLabel.setBorder(null);
    pageCountLabel.setOpaque(false);
    pageCountLabel.setRequestFocusEnabled(true);
    pageCountLabel.setIconTextGap(4);
    pageCountLabel.setText("...");
    pageCountLabel.setBounds( new Rectangle(270, 36, 200, 20));
    pageCountLabel.setFont(captionFont);
    pageCountCaptionLabel.setBounds( new Rectangle(13, 36, 174, 20));
    pageCountCaptionLabel.setText(getApplication().getText(24080005) + ":");
    pageCountCaptionLabel.setIconTextGap(4);
    pageCountCaptionLabel.setRequestFocusEnabled(true);
    pageCountCaptionLabel.setOpaque(false);
    pageCountCaptionLabel.setBorder(null);
    pageCountCaptionLabel.setForeground(Color.black);
    pageCountCaptionLabel.setFont(captionFont);
    signatureTypeLabel.setForeground(Color.black);
    signatureTypeLabel.setBorder(null);
    signatureTypeLabel.setOpaque(false);
    signatureTypeLabel.setRequestFocusEnabled(true);
    signatureTypeLabel.setIconTextGap(4);
    // Caption text is built by inserting the session's first label into a formatted text.
    signatureTypeLabel.setText( DialogBase.formatText( 24010007, getSession().getLabel(0)) + ": ");
    signatureTypeLabel.setBounds(13, 55, 174, 20);
    signatureTypeLabel.setFont(captionFont);
    totalPagesLabel.setBounds( new Rectangle(270, 55, 200, 20));
    totalPagesLabel.setText("...");
    totalPagesLabel.setIconTextGap(4);
    totalPagesLabel.setRequestFocusEnabled(true);
    totalPagesLabel.setOpaque(false);
    totalPagesLabel.setBorder(null);
    totalPagesLabel.setForeground(Color.black);
    totalPagesLabel.setFont(new Font("Dialog", 0, 14));
    purposeCaptionLabel.setForeground(Color.black);
    purposeCaptionLabel.setBorder(null);
    purposeCaptionLabel.setOpaque(false);
    purposeCaptionLabel.setRequestFocusEnabled(true);
    purposeCaptionLabel.setIconTextGap(4);
    purposeCaptionLabel.setText(getApplication().getText(24080006) + ":");
    purposeCaptionLabel.setBounds( new Rectangle(14, 95, 234, 20));
    purposeCaptionLabel.setFont(captionFont);
    signPanel.setBorder(signBorder);
    signPanel.setBackground(Color.white);
    signPanel.setBounds(7, 122, 795, 139);
    signPanel.setLayout(null);
    // The button factory sets up starToggle with an off image, an on image and a button text; only
    // the location is set here afterwards.
    getApplication().getEnvironment().getButtonFactory().setupImageButton(
        "gfx/b_mas_sig_star_off.gif",
        "gfx/b_mas_sig_star_on.gif",
        starToggle,
        ButtonTexts.getText(91000106),
        200);
    starToggle.setLocation(500,95);
    // Pressing the star is the manual trigger for startSigning, through SignButtonListener.
    starToggle.addActionListener(new SignButtonListener());

    durationLabel.setForeground(Color.black);
    durationLabel.setBorder(null);
    durationLabel.setText("...");
    durationLabel.setBounds(270, 95, 200, 20);
    durationLabel.setFont(captionFont);
    purposeLabel.setBounds(13, 17, 234, 20);
    purposeLabel.setText(getApplication().getText(24020009) + ":");
    purposeLabel.setIconTextGap(4);
    purposeLabel.setRequestFocusEnabled(true);
    purposeLabel.setOpaque(false);
    purposeLabel.setBorder(null);
    purposeLabel.setForeground(Color.black);
    purposeLabel.setFont(captionFont);
    documentTextArea.setText("..");
    documentTextArea.setBounds(new Rectangle(13, 36, 751, 50));
    documentTextArea.setFont(captionFont);

    // The signer host supplies the panel the signer draws into; it stays hidden until startSigning
    // and is hidden again at the end of SignThread.
    JPanel secSignerPanel = getApplication().getSignerHost().getSignerPanel();
    secSignerPanel.setBackground(Color.WHITE);
    secSignerPanel.setVisible(false);
    secSignerPanel.setBounds(0,227,795,458);
    secSignerPanel.setLayout(null);
    // Because it is added first, this panel is topmost in the null-layout container's z-order, so
    // while visible it paints over the progress panel (y 400 to 581), which lies inside its bounds
    // (y 227 to 685).
    add(secSignerPanel, null);

    // The string shows how many signature files have been written, starting at "0";
    // WriteSignaturesTask updates both the string and the value after each file.
    progressBar.setString("0");
    progressBar.setStringPainted(true);
    progressBar.setBounds(270,27,278,23);

    elapsedLabel.setFont(captionFont);
    elapsedLabel.setForeground(Color.black);
    elapsedLabel.setBorder(null);
    elapsedLabel.setOpaque(false);
    elapsedLabel.setToolTipText("");
    elapsedLabel.setRequestFocusEnabled(true);
    elapsedLabel.setIconTextGap(4);
    elapsedLabel.setText(".");
    elapsedLabel.setBounds(270,88,388,20);
    
    durationCaptionLabel.setFont(captionFont);
    durationCaptionLabel.setBounds(22,88,172,20);
    durationCaptionLabel.setText(getApplication().getText(24020010));
    durationCaptionLabel.setIconTextGap(4);
    durationCaptionLabel.setRequestFocusEnabled(true);
    durationCaptionLabel.setOpaque(false);
    durationCaptionLabel.setBorder(null);
    durationCaptionLabel.setForeground(Color.black);

    finishedLabel.setFont(captionFont);
    finishedLabel.setForeground(Color.black);
    finishedLabel.setBorder(null);
    finishedLabel.setOpaque(false);
    finishedLabel.setToolTipText("");
    finishedLabel.setRequestFocusEnabled(true);
    finishedLabel.setIconTextGap(4);
    finishedLabel.setText(".");
    finishedLabel.setBounds(270,118,397,20);

    finishedCaptionLabel.setFont(captionFont);
    finishedCaptionLabel.setBounds(22,118,172,20);
    finishedCaptionLabel.setText(getApplication().getText(24020011));
    finishedCaptionLabel.setIconTextGap(4);
    finishedCaptionLabel.setRequestFocusEnabled(true);
    finishedCaptionLabel.setOpaque(false);
    finishedCaptionLabel.setBorder(null);
    finishedCaptionLabel.setForeground(Color.black);

    // Inside the titled panels, captions sit at x 13 or 22 and values at x 270, so a caption that
    // grows past 174 pixels gets cut off rather than pushing its value.
    fileInfoPanel.add(pathLabel, null);
    fileInfoPanel.add(pathValueLabel, null);
    fileInfoPanel.add(pageCountCaptionLabel, null);
    fileInfoPanel.add(pageCountLabel, null);
    fileInfoPanel.add(signatureTypeLabel, null);
    fileInfoPanel.add(totalPagesLabel, null);

    add(signPanel, null);

    getApplication().getEnvironment().refresh();

    signPanel.add(documentTextArea, null);
    signPanel.add(purposeLabel, null);
    signPanel.add(starToggle, null);
    signPanel.add(durationLabel, null);
    signPanel.add(purposeCaptionLabel, null);
    add(progressPanel,null);
    add(fileInfoPanel,null);
    progressPanel.add(pathCaptionLabel, null);
    progressPanel.add(nameCaptionLabel, null);
    progressPanel.add(nameValueLabel, null);
    progressPanel.add(progressBar,null);
    progressPanel.add(durationCaptionLabel,null);
    progressPanel.add(elapsedLabel,null);
    progressPanel.add(finishedCaptionLabel,null);
    progressPanel.add(finishedLabel,null);

  }

  /**
   * Prepare the signing of the dossiers of the current session.
   */
  @Override
  public void loadDossiers() {
    // The previous cursor is kept so that both the error exit and the normal end can restore it;
    // the progress panel stays hidden until the write task shows it.
    Cursor oldCursor = getCursor();
    setCursor(waitCursor);
    progressPanel.setVisible(false);
    setControlsEnabled(false);

    // The base class's buttons are placed on the bottom row at y 690, below the signer panel,
    // which ends at y 685.
    leftButton.setBounds(28, 690, 200, 20);

    rightButton.setBounds(595, 690, 200, 20);

    LoginSettings settings = ((LoginSettings)getApplication().getEnvironment().getSettings());

    // The left button is hidden when pages will be signed from streams; SignThread's finally block
    // applies the same rule to its enabled state.
    leftButton.setVisible(!settings.isUseInputStreams());

    sessionLocked = settings.isLockSession();
    showDetails = settings.isShowDetails();
    int msPerPage = settings.getMillisPerPage();
    boolean useUnixNewline = settings.isUnixNewline();
    // Line separator for the protocol text: "\n" when the Unix setting is on, otherwise "\r\n".
    String sNewline = useUnixNewline ? "\n" : "\r\n"; 

    Log.info("Unix newline: " + useUnixNewline);

    pathValueLabel.setText(getSession().getDirectory().getAbsolutePath());
    // This label shows the number of dossiers; the total page count goes into totalPagesLabel
    // after the loop.
    pageCountLabel.setText(Integer.toString(getSession().getDossiers().length));

    // A ServiceException here ends preparation early: a message dialog and the error text are
    // shown, the cursor is restored, the controls are re-enabled, and pages is not rebuilt.
    try {
      documentPath = getSession().getDocumentPath();
    }
    catch(ServiceException e) {
      Log.error(e);
      getApplication().getDialogFactory().getMessageDialogs().create(
            getParentWindow(), getApplication().getText(24020012)).setVisible(true);
      showError(e.getMessage());
      setCursor(oldCursor);
      setControlsEnabled(true);
      return;
    }

    documentTextArea.setText(documentPath);

    String purpose = settings.getPurpose();
    boolean createMultipleSignatures = settings.isCreateMultipleSignatures();
    boolean useInputStreams = settings.isUseInputStreams();

    // The list is created only in stream mode; otherwise the field keeps its previous value, which
    // SignThread sets to null after closing the streams.
    if (useInputStreams) {
      inputStreams = new ArrayList<InputStream>();
    }

    List<SignablePage> pageList = new ArrayList<SignablePage>();

    Dossier [] dossiers = getSession().getDossiers();

    int totalPageCount = 0;
    signedCount = 0;
    dossierCount = dossiers.length;

    // Dossier
    for(int i=0; i<dossiers.length; i++) {

      Log.debug("Preparing dossier " + i + " for signing.");

      Dossier dossier = dossiers[i];

      // signedCount counts dossiers that were already signed before this run, not the ones signed
      // now.
      if (dossier.isSigned())
        signedCount++;

      // The name of the dossier directory becomes the vorgangsnummer line and also prefixes the
      // protocol page name.
      String ordinalNumber = dossier.getDirectory().getName();

      SignablePage [] dossierPageArray = dossiers[i].getPages();

      int dossierPageCount = dossierPageArray.length;
      totalPageCount += dossierPageCount;

      // Each dossier gets four key=value header lines, then one line per page with the page's file
      // name and the hex SHA-256 of its data. For a directory "0007" with two pages and Unix
      // newlines, the text begins "vorgangsnummer=0007\nanzahlseiten=2\n".
      StringBuilder protocolBuilder = new StringBuilder();

      protocolBuilder.append("vorgangsnummer=" + ordinalNumber + sNewline);
      protocolBuilder.append("anzahlseiten="   + dossierPageCount + sNewline);
      protocolBuilder.append("signaturzweck="  + documentPath + sNewline);
      protocolBuilder.append("hashverfahren="  + "SHA-256" + sNewline);

      // Pages of this dossier
      for(int j=0; j<dossierPageCount; j++) {

        Log.debug("Preparing page " + j + " dossier " + i + " for signing.");

        SignablePage page = dossierPageArray[j];
        // This local shadows the documentPath field for the rest of the loop body; the
        // signaturzweck line above was built from the field.
        String documentPath = page.getPath();
        File file = new File(documentPath);
        Sha256Digest digest = new Sha256Digest();
        // The digest reads the page data before stream mode can set that data to null below, so
        // these steps must stay in this order.
        digest.update(page.getData());

        protocolBuilder.append(
            file.getName() + "=" +
            HexEncoder.encode(digest.digest()) + sNewline);

        page.setPurpose(purpose);
        page.setMultipleSignatures(createMultipleSignatures);

        // In stream mode, a file-based page whose file exists gets an open FileInputStream and has
        // its in-memory data cleared. The stream is stored in inputStreams so SignThread can close
        // it. A null path, a missing file or a FileNotFoundException leaves the page with its
        // data.
        if (useInputStreams && page.isFileBased()) {

          if (null != documentPath) {

            File f = new File(documentPath);

            if (f.exists()) {

              try {
                Log.debug("Replacing document '" 
                    + documentPath + "' with stream."); 
                InputStream is = new FileInputStream(documentPath);
                inputStreams.add(is);
                page.setInputStream(is);
                page.setData((byte [] )null);
              }
              catch(FileNotFoundException e) {
                Log.error("Could not replace document '" 
                    + documentPath + "' with stream: " + e);
              }
            }
          }
        }
      }

      Log.debug("Adding signature protocoll for signing.");

      // The protocol page takes the collected text and points at signaturprotokoll.txt in the
      // dossier directory; the file is written only after signing, by WriteSignaturesTask, which
      // recognises the page by that file name.
      SignablePage protocolPage = new SignablePage();
      File dossierDir = dossier.getDirectory();
      File protocolFile = new File(dossierDir, "signaturprotokoll.txt");
      protocolPage.setPath(protocolFile.getAbsolutePath()); 
      protocolPage.setName(ordinalNumber + "_signaturprotokoll.txt"); 
      protocolPage.setData(protocolBuilder.toString().getBytes());
      protocolPage.setType(PageType.TEXT);
      protocolPage.setPurpose(purpose);
      protocolPage.setMultipleSignatures(createMultipleSignatures);
      // The protocol page is added before the dossier's own pages, so pages holds the dossiers one
      // after another, each led by its protocol.
      pageList.add(protocolPage);
      pageList.addAll(Arrays.asList(dossierPageArray));
    }

    totalPagesLabel.setText(Integer.toString(totalPageCount));

    pages = pageList.toArray(new SignablePage[0]);

    // The estimate multiplies the configured milliseconds per page by the page total, which
    // excludes protocol pages. For example, 1500 ms and 10 pages give 15000 / 1000 = 15 seconds,
    // shown as "0:15" followed by the unit text.
    durationLabel.setText(
        formatDuration(msPerPage*totalPageCount/1000));

    setCursor(oldCursor);

    starToggle.requestFocus();

    // should we perform the signature immediately?
    if (settings.isSignImmediately()) {
      // With sign-immediately set, signing starts without the star button being pressed.
      startSigning();
    }
  }

  /**
   * Splits the seconds into minutes and zero-padded seconds and appends a unit text: 125 gives
   * minutes 2 and seconds "5", padded to "05", so "2:05 " plus the text. Minutes are neither
   * padded nor capped, so 3600 gives "60:00".
   */
  protected String formatDuration(long durationSecs) {
    long minutes = durationSecs / 60;
    String seconds = Long.toString(durationSecs % 60);
    if (seconds.length() < 2)
      seconds = "0" + seconds;
    return minutes + ":" + seconds + " " + getApplication().getText(10340013);
  }

  /**
   * Sign the prepared pages in a separate thread.
   */
  private final void startSigning() {
    Log.debug("Start signing...");
    leftButton.setEnabled(false);
    // While signing, the star button is hidden and the sign panel is shortened to height 100,
    // ending at y 222, so the signer panel starting at y 227 shows below it; SignThread's finally
    // block restores height 139.
    starToggle.setVisible(false);
    signPanel.setBounds(7, 122, 795, 100);

    SignerDialogHost signerHost = getApplication().getSignerHost(); 
    JPanel secSignerPanel = signerHost.getSignerPanel();
    secSignerPanel.setVisible(true);

    // A null pages array counts as zero pages, and then only a log line is written.
    int numerPages = (null == pages) ? 0 : pages.length;

    Log.debug("There are " + numerPages + " pages to be signed");

    if (numerPages > 0) {

      SecSigner signer = signerHost.getSigner();
      Runtime rt = Runtime.getRuntime();

      // Memory figures are divided by 1024*1000 before they are logged.
      Log.info("System: total memory    : " + rt.totalMemory() / (1024 * 1000) + " MB");
      Log.info("System: free memory     : " + rt.freeMemory() / (1024 * 1000) + " MB");
      Log.info("System: max java memory : " + rt.maxMemory() / (1024 * 1000) + " MB");

      Log.info("Starting sign thread");

      // The signer is called on its own thread, off the event thread; the thread receives this
      // panel as owner for the later write task.
      SignThread signThread = new SignThread(pages, secSignerPanel, signer, this);      
      new Thread(signThread).start();
    }
    else {
      Log.info("There are no pages to be signed");
    }
  }

  final void onStarToggled() {
    startSigning();
  }

  class SignButtonListener implements ActionListener
  {
    /**
     * Only events whose source is starToggle reach onStarToggled; events from other sources are
     * ignored.
     */
    public void actionPerformed(ActionEvent e) {
      if( e.getSource().equals(starToggle)) {
        onStarToggled();
      }
    }
  }

  /**
   * The thread that handles the {@link SecSigner} invocation.
   */
  class SignThread extends Thread
  {
    private SignablePage [] pages;

    private JPanel panel;

    private SecSigner signer;

    private SignDossierPanel owner;

    public SignThread(
        SignablePage [] pagesArg,
        JPanel panelArg,
        SecSigner signerArg,
        SignDossierPanel ownerArg) {

      pages = pagesArg;
      signer = signerArg;
      panel = panelArg;
      owner = ownerArg;
    }

    public void run() {

      Log.debug("Sign thread has started.");

      // With lock-session set, the session is inactive while the signer works; the finally block
      // reactivates it whether signing succeeded or threw.
      if (sessionLocked) {
        getSession().setActive(false);
      }

      try {

        Log.debug("Sign thread calls SecSigner.");

        // Both the digest array and the asynchronous-signature array are passed as null.
        byte[][] singleSignDigests = null;
        byte[][] asyncSignatures   = null;

        // The signer receives the whole array at once; afterwards WriteSignaturesTask reads each
        // page's result through getSignature.
        signer.sign(
            pages,
            asyncSignatures,
            null,
            null,
            singleSignDigests,
            true);

        // Close input streams.
        if (null != inputStreams) {
          // Every stream gets a close attempt even if an earlier one fails; closeCount counts only
          // successful closes, and the list is then dropped.
          int closeCount = 0;
          for(InputStream is : inputStreams) {
            try {
              is.close();
              closeCount++;
            }
            catch(IOException e) {
              Log.error("Could not close input stream: " + e);
            }
          }
          inputStreams = null;
          Log.info("Closed " + closeCount + " input streams after signing.");
        }

        // Writing runs on yet another thread, which is started before this run's finally block, so
        // the two can overlap.
        Log.info("Start writing signatures to file system.");

        // Write signatures to file system
        new Thread(new WriteSignaturesTask(pages, owner)).start();
      }
      catch(SignException se) {
        Log.error(se);
        // When the exception code equals 602, a session text replaces the exception message.
        boolean proposeSecSignerInstall = se.getCode() == 602;
          
        String message = proposeSecSignerInstall ?
            getSession().getText(24020014) :
            se.getMessage();

        Log.debug("Detailed message will be shon in separate dialog: " + message);

        // show proposal message
        SwingUtilities.invokeLater(() -> {
          // The cursor, the star button, the dialog and the name label are updated on the event
          // thread; showing the star again lets the user start signing once more.
          setCursor(defaultCursor);
          starToggle.setVisible(true);
          // The dialog text starts with a formatted text into which a details text is inserted
          // only when showDetails is set, followed by a second text and the message.
          String dialogText =
              DialogBase.formatText(24020027,
                  showDetails ? getApplication().getText(24020028) : "") +
              getApplication().getText(24020015) + message;
          getApplication().getDialogFactory().getMessageDialogs().create(
              getParentWindow(), dialogText).setVisible(true);
          Log.debug("Detailed message has been confirmed by user.");
          nameValueLabel.setText(getApplication().getText(24020024));   
        });
      }
      finally {
        // The left button is re-enabled only outside input-stream mode.
        leftButton.setEnabled(!((LoginSettings)getApplication().getEnvironment().getSettings()).isUseInputStreams());

        // This runs after both success and SignException, so the session never stays inactive
        // after this thread ends.
        if (sessionLocked) {
          getSession().setActive(true);
        }

        Log.debug("Hide SecSigner panel.");
        // Restoring the sign panel height and hiding the signer panel are queued on the event
        // thread.
        SwingUtilities.invokeLater(() -> {
          signPanel.setBounds(7, 122, 795, 139);
          panel.setVisible(false);
          Log.debug("SecSigner panel has been hidden.");
        });
      }
    }
  }

  /**
   * A {@link Runnable} that writes the signatures and the signature
   * protocols to the file system and records statistics of the signing process.
   */
  class WriteSignaturesTask implements Runnable 
  {
    private SignablePage [] pages;

    private SignDossierPanel owner;

    public WriteSignaturesTask(
        SignablePage [] pageArray,
        SignDossierPanel sdp)
    {
      this.pages = pageArray;
      this.owner = sdp;
    }

    public void run() {

      // The progress panel is shown and the status component hidden while the files are written.
      SignDossierPanel.this.setCursor(waitCursor);
      progressPanel.setVisible(true);
      getStatusComponent().setVisible(false);

      LoginSettings settings = (LoginSettings)getApplication().getEnvironment().getSettings();

      boolean error = false;
      // The maximum includes the protocol pages: two dossiers with three pages each give 8.
      progressBar.setMaximum(pages.length);

      // Write signatures
      int i = 0;
      for(; i<pages.length; i++) {

        SignablePage page = pages[i];
        byte[] signature = page.getSignature();
        String documentPath = page.getPath();

        // Save the signature protocol
        File doc = new File(documentPath);
        // Protocol pages are recognised by file name, and their data is written to that path
        // before their own signature file. A failure shows a dialog, sets the name label, marks
        // the error and stops the loop.
        if ("signaturprotokoll.txt".equals(doc.getName())) {
          try {
            try (FileOutputStream fos = new FileOutputStream(doc)) {
              fos.write(page.getData());
            }
          }
          catch(Exception e) {
            Log.error(e);
            String detailMessage = e.getMessage();
            getApplication().getDialogFactory().getMessageDialogs().create(getParentWindow(),
                getApplication().getText(24020020) + 
                (null == detailMessage ? "" + e : detailMessage))
            .setVisible(true);
            nameValueLabel.setText("Fehler");
            error = true;
            break;
          }
        }

        // The signature path is the path returned by removeExtension with ".pkcs7" appended;
        // protocol pages and ordinary pages are treated alike here.
        String signaturePathName =
            ClientContext.removeExtension(documentPath) +
            ".pkcs7"; 

        // Either write to a temp file and move it into place
        // or write the signature file directly
        boolean writeTemp = settings.isWriteTemp();

        // With write-temp set, the bytes go to the signature path plus ".temp" and
        // BinaryFileWriter.move then renames that file to the final name; otherwise they are
        // written straight to the final path.
        String tempPathSignatureFile = writeTemp ? // only defined if necessary
            signaturePathName  + ".temp" : 
            null;

        try {
          try (FileOutputStream fos =
              new FileOutputStream(
                  writeTemp ?
                      tempPathSignatureFile : 
                      signaturePathName)) {

            fos.write(signature);
          }

          if (writeTemp) {
            BinaryFileWriter.move(
                new File(tempPathSignatureFile),
                new File(signaturePathName));
          }

          // set status in panel
          progressBar.setString(Integer.toString(i+1));
          // Progress reads i+1 after each file, so it shows "3" once the third page is done.
          progressBar.setValue(i+1);
        }
        catch(Exception e) {
          // Any exception while writing or moving stops the loop at this page, so later pages get
          // no signature file; the statistics, the reset and the re-enabling below still run.
          Log.error(e);
          String detailMessage = e.getMessage();
          getApplication().getDialogFactory().getMessageDialogs().create(getParentWindow(),
              getApplication().getText(24020021) + 
              (null == detailMessage ? "" + e : detailMessage))
          .setVisible(true);
          nameValueLabel.setText(getApplication().getText(24020024));
          error = true;
          break;
        }
      }

      if (!error) {
        // "OK" is shown only when neither kind of write failure occurred.
        nameValueLabel.setText("OK");
      }
      
      // Elapsed time is measured from the session's start time, not from the moment signing began.
      Date startDate = getSession().getStartTime();
      long startMillis = startDate.getTime();
      long nowMillis = System.currentTimeMillis();

      // display stats
      elapsedLabel.setText(
          owner.formatDuration((nowMillis-startMillis)/1000) + ", " +
          DialogBase.formatText(24080007, "" + signedCount));
      SimpleDateFormat sdfLong =
          new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z" );
      finishedLabel.setText(sdfLong.format(new Date()));

      // The session is reset before writeStatistics is called on it.
      getSession().reset();

      // write statistics
      SimpleDateFormat sdfDate =
          new SimpleDateFormat("dd.MM.yyyy");
      SimpleDateFormat sdfTime =
          new SimpleDateFormat("HH:mm:ss");

      // The statistics line is separated by semicolons: start date, start time, end time, elapsed
      // seconds, dossier count, page count including protocol pages, and previously signed
      // dossiers, for example "...;120;2;8;1".
      String stats =
          sdfDate.format(startDate) + ';' +
              sdfTime.format(startDate) + ';' +
              sdfTime.format(new Date()) + ';' +
              ((nowMillis-startMillis)/1000) + ';' +
              SignDossierPanel.this.dossierCount + ';' + 
              pages.length + ';' +
              signedCount;

      getSession().writeStatistics(stats);

      // free references
      SignDossierPanel.this.pages = null;
      // The pages and dossiers are released so System.gc can reclaim their data.
      getSession().setDossiers( (Dossier [])null );

      System.gc();

      // re-enable controls
      SignDossierPanel.this.setCursor(defaultCursor);
      // Controls and focus come back only here, at the end of the write task, whether or not a
      // write failed.
      setControlsEnabled(true);
      getFocusComponent().requestFocus();
    }
  }

}
