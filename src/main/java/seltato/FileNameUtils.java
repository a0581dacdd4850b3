package seltato;

/**
 * Static helpers for file names and paths, with '/' or '\' as separators.
 */
public final class FileNameUtils {

	private FileNameUtils() {
	}

	/** @return the last part of the path, after the last separator */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/** @return the file name without its extension */
	public static String getBaseName(String path) {
		return removeExtension(getFileName(path));
	}

	/** @return the extension of the file name with its dot (".pdf"), "" if it has none */
	public static String getExtension(String path) {
		String name = getFileName(path);
		if (name == null)
			return null;
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	/** @return the path without the extension of its file name */
	public static String removeExtension(String path) {
		if (path == null)
			return null;
		int dot = path.lastIndexOf('.');
		return dot <= Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? path : path.substring(0, dot);
	}

	public static String stripExtension(String path) {
		return removeExtension(path);
	}

	/** @return whether the name ends with one of the suffixes, ignoring case */
	public static boolean hasAnySuffix(String name, String... suffixes) {
		if (name == null)
			return false;
		for (String suffix : suffixes)
			if (name.toLowerCase().endsWith(suffix.toLowerCase()))
				return true;
		return false;
	}
}
