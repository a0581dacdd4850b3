package seltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads files of the file system.
 */
public final class FileReader {

	private FileReader() {
	}

	public static byte[] readBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] readBytes(String path) throws IOException {
		return readBytes(new File(path));
	}

	public static byte[] readFile(String path) throws IOException {
		return readBytes(path);
	}

	/** @return at most the first maxBytes bytes of the file */
	public static byte[] readBytes(String path, int maxBytes) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			return in.readNBytes(maxBytes);
		}
	}

	/**
	 * @param folder the folder of the files
	 * @param names the names of the files in the folder
	 * @return the files of the names that exist in the folder, in the order of the names
	 * @throws IOException if an existing file cannot be read
	 */
	public static HttpResponse[] readFiles(String folder, String... names) throws IOException {
		List<HttpResponse> result = new ArrayList<>();
		for (String name : names) {
			File file = new File(folder, name);
			if (file.isFile())
				result.add(new HttpResponse(readBytes(file), name));
		}
		return result.toArray(new HttpResponse[0]);
	}
}
