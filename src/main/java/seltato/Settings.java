package seltato;

/**
 * The settings of the desktop program, by key.
 */
public interface Settings
{
	String get(String key, String defaultValue);

	void set(String key, String value);
}
