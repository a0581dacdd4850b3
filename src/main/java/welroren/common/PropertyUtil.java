package welroren.common;

import java.util.Properties;

/**
 * The properties handed to a JDBC driver when a connection is opened.
 */
public class PropertyUtil extends Properties
{
	private static final long serialVersionUID = 1L;

	/**
	 * Lists the property names and values, with the password shown as stars, for log messages.
	 */
	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (String name : stringPropertyNames())
		{
			if (sb.length() > 1)
				sb.append(", ");
			sb.append(name).append('=').append(name.toLowerCase().contains("password") ? "****" : getProperty(name));
		}
		return sb.append('}').toString();
	}
}
