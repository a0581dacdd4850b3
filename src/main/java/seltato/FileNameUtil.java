package seltato;

/**
 * File name checks.
 */
public final class FileNameUtil {

	private FileNameUtil() {
	}

	/**
	 * True when the file name ends with one of the extensions (given with or without the dot,
	 * case ignored).
	 */
	public static boolean hasExtension(String fileName, String[] extensions) {
		if (fileName == null || extensions == null) {
			return false;
		}
		String lower = fileName.toLowerCase();
		for (String extension : extensions) {
			if (extension != null && lower.endsWith(extension.startsWith(".") ? extension.toLowerCase() : "." + extension.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
