/*
 * Holds only the file name of a PIN letter, which can be read but has no setter in this class.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;

public class RegAuthPinLetter extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private String fileName;

	private static final String[] attributeNames = { "fileName" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getFileName()
	{
		return fileName;
	}
}
