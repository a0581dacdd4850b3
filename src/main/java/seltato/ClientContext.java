package seltato;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The context of the desktop dossier signer: its texts, settings, signer, buttons and message
 * boxes; the steps that it shows one at a time; and the signing session, which reads the dossiers
 * of the scanner folder, holds those to be signed and records the statistics of each run. The
 * panels reach it under several names (application, environment, client, service, session).
 */
public class ClientContext
{
	private final LoginSettings settings;

	private final SignerDialogHost signerHost;

	private final ButtonBar buttonBar = new ButtonBar();

	private final CardLayout cards = new CardLayout();

	private final JPanel stepPanel = new JPanel(cards);

	private final Map<String, BaseSignPanel> steps = new LinkedHashMap<>();

	private BaseSignPanel current;

	private File directory;

	private Dossier[] dossiers = new Dossier[0];

	private volatile boolean active = true;

	private Date startTime = new Date();

	private DialogPanel.Host dialogHost;

	public ClientContext(LoginSettings settings, SignerDialogHost signerHost)
	{
		this.settings = settings;
		this.signerHost = signerHost;
	}

	/** @return the path without the extension of its file name */
	public static String removeExtension(String path)
	{
		return FileNameUtils.removeExtension(path);
	}

	public String getText(int id)
	{
		return ButtonTexts.getText(id);
	}

	public ClientContext getEnvironment()
	{
		return this;
	}

	public ClientContext getContext()
	{
		return this;
	}

	public ClientContext getUi()
	{
		return this;
	}

	public ClientContext getDialogFactory()
	{
		return this;
	}

	public ClientContext getMessageDialogs()
	{
		return this;
	}

	public ClientContext getDialogs()
	{
		return this;
	}

	public ClientContext getMainFrame()
	{
		return this;
	}

	public ClientContext getDialogManager()
	{
		return this;
	}

	public ClientContext getMessageBoxFactory()
	{
		return this;
	}

	public MessageDialog createMessageBox(Component parent, String text)
	{
		return create(parent, text);
	}

	public BaseSignPanel getCurrentPanel()
	{
		return current;
	}

	void setDialogHost(DialogPanel.Host dialogHost)
	{
		this.dialogHost = dialogHost;
	}

	/** The page that the session's wizard shows. */
	public DialogPanel getCurrentPage()
	{
		return dialogHost == null ? null : dialogHost.getCurrentPage();
	}

	public ClientContext getApplication()
	{
		return this;
	}

	public SignatureAssistant getSignatureAssistant()
	{
		return signerHost;
	}

	public MessageDialog createMessageDialog(Component parent, String text)
	{
		return create(parent, text);
	}

	/** The client of the SecPKI server that the settings name (secpki.url). */
	public SecPkiLoginClient getSecPki()
	{
		return new SecPkiLoginClient(settings.get("secpki.url", "http://127.0.0.1:8090"));
	}

	public Settings getSettings()
	{
		return settings;
	}

	public Settings getOptions()
	{
		return settings;
	}

	public ButtonBar getButtonBar()
	{
		return buttonBar;
	}

	public ButtonBar getButtonFactory()
	{
		return buttonBar;
	}

	public SignerDialogHost getSignerHost()
	{
		return signerHost;
	}

	public void refresh()
	{
		stepPanel.revalidate();
		stepPanel.repaint();
	}

	/** The panel that shows the current step, to be put into the program's window. */
	public JPanel getStepPanel()
	{
		return stepPanel;
	}

	public Window getMainWindow()
	{
		return SwingUtilities.getWindowAncestor(stepPanel);
	}

	public MessageDialog create(Component parent, String text)
	{
		Window owner = parent instanceof Window ? (Window) parent
				: parent == null ? getMainWindow() : SwingUtilities.getWindowAncestor(parent);
		return new MessageDialog(owner, text);
	}

	public MessageDialog createMessage(Component parent, String text)
	{
		return create(parent, text);
	}

	/** Adds a step; the steps follow each other in the order of adding. */
	public void addStep(String name, BaseSignPanel panel)
	{
		panel.setClientContext(this);
		steps.put(name, panel);
		stepPanel.add(panel, name);
	}

	/** Leaves the current step and enters the named one. */
	public void showStep(String name)
	{
		BaseSignPanel next = steps.get(name);
		if (next == null)
			throw new IllegalArgumentException("There is no step " + name);
		if (current != null)
			current.onLeave();
		current = next;
		cards.show(stepPanel, name);
		next.enter(name);
	}

	public void nextStep()
	{
		List<String> names = new ArrayList<>(steps.keySet());
		int index = names.indexOf(getCurrentName());
		if (index + 1 < names.size())
			showStep(names.get(index + 1));
	}

	public void previousStep()
	{
		List<String> names = new ArrayList<>(steps.keySet());
		int index = names.indexOf(getCurrentName());
		if (index > 0)
			showStep(names.get(index - 1));
	}

	private String getCurrentName()
	{
		for (Map.Entry<String, BaseSignPanel> step : steps.entrySet())
			if (step.getValue() == current)
				return step.getKey();
		return null;
	}

	/** The name of the session's things, such as "Dossier", by its index in the settings. */
	public String getTerm(int index)
	{
		return settings.get("term." + index, "Dossier");
	}

	public String getLabel(int index)
	{
		return getTerm(index);
	}

	/** The scanner folder whose dossiers the session signs. */
	public File getDirectory()
	{
		return directory;
	}

	public Dossier[] getDossiers()
	{
		return dossiers;
	}

	public void setDossiers(Dossier[] dossiers)
	{
		this.dossiers = dossiers == null ? new Dossier[0] : dossiers;
	}

	/** The text the dossier signer shows and writes for the session's documents: the signature purpose. */
	public String getDocumentPath() throws ServiceException
	{
		return getSignaturePurpose();
	}

	/** While inactive, such as while signing, nothing refreshes the session. */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public Date getSessionStart()
	{
		return startTime;
	}

	/** Connection checks are the session's refreshes: off while a card signs. */
	public void setConnectionCheckEnabled(boolean enabled)
	{
		setActive(enabled);
	}

	/** The name of the system that holds the documents, by its index in the settings. */
	public String getSystemName(int index)
	{
		return settings.get("system.name." + index, "Archiv");
	}

	public String getSignaturePurpose() throws ServiceException
	{
		return settings.getPurpose();
	}

	/** Reads the pages of the session's dossiers anew and gives the dossiers, in their order. */
	public SignDocument[] loadDocuments(JProgressBar progress) throws ServiceException
	{
		for (Dossier dossier : dossiers)
		{
			try
			{
				dossier.load();
			}
			catch (IOException e)
			{
				throw new ServiceException("Could not read " + dossier.getDirectory() + ": " + e.getMessage(), e);
			}
		}
		return dossiers;
	}

	public void setDocuments(SignDocument[] documents)
	{
		setDossiers((Dossier[]) documents);
	}

	/** Signing through a signature service: the session names none. */
	public void signPages(SignablePage[] pages) throws ServiceException
	{
		throw new ServiceException("No signature service is set up for this session.");
	}

	/** Writes each page's signed document, where it has one, over the page's file. */
	public void storeDocuments(SignDocument[] documents, boolean overwrite) throws ServiceException, ArchiveException
	{
		for (SignDocument document : documents)
			for (DocumentPage page : document.getPages())
			{
				File file = new File(document.getDirectory(), page.getPageId());
				if (page.getSignedDocument() == null || (!overwrite && file.exists()))
					continue;
				try
				{
					Files.write(file.toPath(), page.getSignedDocument());
				}
				catch (IOException e)
				{
					throw new ArchiveException("Could not store " + file + ": " + e.getMessage(), e);
				}
			}
	}

	/**
	 * Writes a line for each file into the result file: its name, the hash held, the digest of the
	 * document and whether the two agree.
	 */
	public void checkHashes(File resultFile, List<byte[]> hashes, List<byte[]> digests, List<String> filenames) throws IOException
	{
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < filenames.size(); i++)
			lines.append(filenames.get(i)).append(';').append(HexEncoder.encode(hashes.get(i))).append(';')
					.append(HexEncoder.encode(digests.get(i))).append(';')
					.append(Arrays.equals(hashes.get(i), digests.get(i)) ? "OK" : "DIFFERENT").append(System.lineSeparator());
		Files.writeString(resultFile.toPath(), lines);
	}

	/** How signature files are named: 0 the page's name with the extension replaced, 1 appended. */
	public int getSignatureNamingMode()
	{
		return Integer.parseInt(settings.get("signature.naming.mode", "0"));
	}

	public String getSignatureNamePrefix()
	{
		return settings.get("signature.name.prefix", "");
	}

	public String getSignatureNameSuffix()
	{
		return settings.get("signature.name.suffix", "");
	}

	/** Starts a new run: no dossiers, the start time now. */
	public void reset()
	{
		dossiers = new Dossier[0];
		startTime = new Date();
	}

	/** Appends the line to the statistics file. */
	public void writeStatistics(String line)
	{
		try (Writer out = new FileWriter(settings.get("statistics.file", "signstatistics.csv"), true))
		{
			out.write(line + System.lineSeparator());
		}
		catch (IOException e)
		{
			Log.error(e);
		}
	}

	public File getScannerPath()
	{
		String path = settings.get("scanner.path", null);
		return path == null ? null : new File(path);
	}

	/** Lets the user choose the scanner folder and keeps it in the settings; null if none is chosen. */
	public File selectScannerPath()
	{
		JFileChooser chooser = new JFileChooser(getScannerPath());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(getMainWindow()) != JFileChooser.APPROVE_OPTION)
			return null;
		settings.set("scanner.path", chooser.getSelectedFile().getAbsolutePath());
		return chooser.getSelectedFile();
	}

	/** Starts a run on the scanner folder. */
	public void prepareScan() throws ServiceException
	{
		File path = getScannerPath();
		if (path == null || !path.isDirectory())
			throw new ServiceException("The scanner folder " + path + " is not a directory.");
		directory = path;
		reset();
	}

	/** Reads the dossiers of the folder: its directories in the order of their names. */
	public DossierScanResult readDossiers(File path) throws ServiceException
	{
		File[] directories = path.listFiles(File::isDirectory);
		if (directories == null)
			throw new ServiceException("The scanner folder " + path + " cannot be read.");
		Arrays.sort(directories);
		Dossier[] found = new Dossier[directories.length];
		for (int i = 0; i < directories.length; i++)
			found[i] = new Dossier(directories[i]);
		return new DossierScanResult(found);
	}

	/** Reads the pages of the first count dossiers and gives these dossiers. */
	public Dossier[] processDossiers(Dossier[] found, int count, ScannerPanel owner) throws ServiceException
	{
		Dossier[] processed = Arrays.copyOf(found, Math.min(count, found.length));
		for (int i = 0; i < processed.length; i++)
		{
			try
			{
				processed[i].load();
			}
			catch (IOException e)
			{
				throw new ServiceException("Could not read " + processed[i].getDirectory() + ": " + e.getMessage(), e);
			}
			owner.setProgress(i + 1);
		}
		return processed;
	}

	/** Keeps the dossiers for the sign step. */
	public void storeDossiers(Dossier[] processed)
	{
		setDossiers(processed);
	}
}
