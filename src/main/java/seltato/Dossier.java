package seltato;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dossier of the scanner folder: a directory whose files are its pages. The pages are signed
 * with a signature protocol, signaturprotokoll.txt, whose signature marks the dossier as signed.
 */
public class Dossier implements SignDocument
{
	static final String PROTOCOL = "signaturprotokoll.txt";

	private final File directory;

	private SignablePage[] pages = new SignablePage[0];

	public Dossier(File directory)
	{
		this.directory = directory;
	}

	public File getDirectory()
	{
		return directory;
	}

	/** The page files in the order of their names; protocol, signatures and temporary files are not pages. */
	File[] getPageFiles()
	{
		File[] files = directory.listFiles(f -> f.isFile() && !f.getName().equals(PROTOCOL)
				&& !f.getName().endsWith(".pkcs7") && !f.getName().endsWith(".temp"));
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	/** Whether the protocol of the dossier has been signed. */
	public boolean isSigned()
	{
		return new File(directory, FileNameUtils.removeExtension(PROTOCOL) + ".pkcs7").isFile();
	}

	/** Whether the dossier needs a look: it has no page or an empty page. */
	public boolean isFlagged()
	{
		File[] files = getPageFiles();
		if (files.length == 0)
			return true;
		for (File file : files)
			if (file.length() == 0)
				return true;
		return false;
	}

	/** Reads the pages into memory for signing. */
	void load() throws IOException
	{
		List<SignablePage> list = new ArrayList<>();
		for (File file : getPageFiles())
		{
			SignablePage page = new SignablePage();
			page.setPath(file.getAbsolutePath());
			page.setName(file.getName());
			page.setData(Files.readAllBytes(file.toPath()));
			list.add(page);
		}
		pages = list.toArray(new SignablePage[0]);
	}

	/** The pages that {@link #load()} read. */
	public SignablePage[] getPages()
	{
		return pages;
	}
}
