package seltato;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files of a ZIP archive, such as a custom layout (&lt;theme&gt;-cust-layout.zip) or a JAR, read
 * into memory. The archive is a file, else a resource of the server's class path; the latter is a
 * layout built into the server.
 */
public class IconSource {

	private final Map<String, HttpResponse> files = new HashMap<>();
	private final boolean builtIn;
	private boolean classPath;

	/** The resources built into the server, read from its class path when asked for. */
	public static IconSource ofClassPath() {
		return new IconSource();
	}

	private IconSource() {
		builtIn = true;
		classPath = true;
	}

	public IconSource(String path) throws IOException {
		File file = new File(path);
		InputStream in = file.isFile() ? new FileInputStream(file) : IconSource.class.getClassLoader().getResourceAsStream(path);
		if (in == null)
			throw new IOException("There is no archive '" + path + "'.");
		builtIn = !file.isFile();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.isDirectory())
					continue;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				zip.transferTo(data);
				files.put(entry.getName(), new HttpResponse(data.toByteArray(), entry.getTime(), null, entry.getName(), null, null));
			}
		}
	}

	/** Whether the archive is built into the server rather than a file of its own. */
	public boolean isDefaultLayout() {
		return builtIn;
	}

	/** The file of the archive, or null if it has none of that name. */
	public HttpResponse load(String name) {
		String key = name.startsWith("/") ? name.substring(1) : name;
		if (classPath) {
			try (InputStream in = IconSource.class.getClassLoader().getResourceAsStream(key)) {
				return in == null ? null : new HttpResponse(in.readAllBytes(), key);
			} catch (IOException e) {
				Log.error(e, "Cannot read the resource '" + key + "': " + e.getMessage());
				return null;
			}
		}
		return files.get(key);
	}

	/** The files of the given names that the archive has, in the order of the names. */
	public HttpResponse[] loadAll(String... names) {
		List<HttpResponse> found = new ArrayList<>();
		for (String name : names) {
			HttpResponse r = load(name);
			if (r != null)
				found.add(r);
		}
		return found.toArray(new HttpResponse[0]);
	}

	public HttpResponse[] loadResources(String... names) {
		return loadAll(names);
	}

	/** The bytes of the file; an IOException if the archive has none of that name. */
	public byte[] readResource(String name) throws IOException {
		HttpResponse r = load(name);
		if (r == null)
			throw new IOException("The archive has no file '" + name + "'.");
		return r.getData();
	}
}
