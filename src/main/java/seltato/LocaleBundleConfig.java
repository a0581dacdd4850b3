package seltato;

/**
 * Contains the configuration for handling of the properties files
 */
public class LocaleBundleConfig {
	
	private static String[] supportedLanguages = {"de", "en", "fr"};
	private static String bundleName = "localBundle";
	private static String bundleExtension = "properties";
	
	private static int codeLength = 8;
}
