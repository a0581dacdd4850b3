/*
 * Keeps settings as key/value pairs in memory, loaded once from a properties file by the
 * constructor. They are written back only when save is called, so set changes nothing on disk
 * until then. The typed getters read through get and fall back to the default for missing values.
 */
package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Settings kept in a properties file.
 */
public class SettingsStore implements Settings
{
	private final File file;
	private final Properties properties = new Properties();

	/**
	 * Reads the file if it exists.
	 */
	public SettingsStore(File file) throws IOException
	{
		this.file = file;
		// A missing file, or a path that is a directory, starts with no settings; a file that
		// exists but cannot be read throws.
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				properties.load(in);
			}
		}
	}

	@Override
	public String get(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}

	@Override
	public void set(String key, String value)
	{
		// A null value removes the key, since Properties cannot hold null.
		if (value == null)
		{
			properties.remove(key);
		}
		else
		{
			properties.setProperty(key, value);
		}
	}

	public int getInt(String key, int defaultValue)
	{
		String value = get(key, null);
		try
		{
			// Surrounding spaces are trimmed, so " 5 " gives 5, while "five" gives the default.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = get(key, null);
		// Any value other than "true" (case ignored) gives false, not the default, so "yes" reads
		// as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public void save() throws IOException
	{
		// Rewrites the whole file with every key held in memory, including those read at start.
		try (OutputStream out = new FileOutputStream(file))
		{
			properties.store(out, null);
		}
	}
}
