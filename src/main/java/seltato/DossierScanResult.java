package seltato;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The result of a scan of the scanner folder: its dossiers in order, the time of the scan and
 * counts. A dossier that was signed before is a warning; its number (the directory name) is
 * listed as selected for a look.
 */
public class DossierScanResult
{
	private final Dossier[] dossiers;

	private final Date date = new Date();

	public DossierScanResult(Dossier[] dossiers)
	{
		this.dossiers = dossiers;
	}

	public Dossier[] getDossiers()
	{
		return dossiers;
	}

	public Date getDate()
	{
		return date;
	}

	/** Dossiers without flag and not signed before. */
	public int getOkCount()
	{
		int count = 0;
		for (Dossier dossier : dossiers)
			if (!dossier.isFlagged() && !dossier.isSigned())
				count++;
		return count;
	}

	/** Dossiers without flag that were signed before. */
	public int getWarningCount()
	{
		int count = 0;
		for (Dossier dossier : dossiers)
			if (!dossier.isFlagged() && dossier.isSigned())
				count++;
		return count;
	}

	/** The number of pages of all dossiers. */
	public long getAmount()
	{
		long amount = 0;
		for (Dossier dossier : dossiers)
			amount += dossier.getPageFiles().length;
		return amount;
	}

	public int getSelectedCount()
	{
		return getSelectedNumbers().size();
	}

	/** The numbers of the dossiers signed before whose directory name is a number. */
	public List<Integer> getSelectedNumbers()
	{
		List<Integer> numbers = new ArrayList<>();
		for (Dossier dossier : dossiers)
		{
			String name = dossier.getDirectory().getName();
			if (dossier.isSigned() && name.matches("\\d{1,9}"))
				numbers.add(Integer.valueOf(name));
		}
		return numbers;
	}
}
