package seltato;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the server's resources (bundles, templates) from the class path by their path.
 */
public final class ResourceLoader {

	private ResourceLoader() {
	}

	/**
	 * @param path the resource path, e.g. "localBundle_de.properties"
	 * @param classLoader the class loader to load with, or null for the server's own
	 * @param required whether a missing resource is an error
	 * @return the resource, or null if it is missing and not required
	 * @throws IOException if the resource cannot be read, or is missing and required
	 */
	public static LoadedResource load(String path, ClassLoader classLoader, boolean required) throws IOException {
		ClassLoader loader = classLoader != null ? classLoader : ResourceLoader.class.getClassLoader();
		try (InputStream in = loader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path)) {
			if (in == null) {
				if (required)
					throw new IOException("Missing resource " + path);
				return null;
			}
			byte[] body = in.readAllBytes();
			return () -> body;
		}
	}
}
