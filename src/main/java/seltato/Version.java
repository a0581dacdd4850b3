package seltato;

import java.text.DecimalFormat;

/**
 * Formats major and minor as two digits and build as four, e.g. 1, 3, 42 gives 01.03.0042.
 */
public class Version
{

	private int build;
	private int minor;
	private int major;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		DecimalFormat df = new DecimalFormat("00");
		sb.append(df.format(major) + ".");
		sb.append(df.format(minor) + ".");
		df = new DecimalFormat("0000");
		sb.append(df.format(build));
		return sb.toString();
	}
}
