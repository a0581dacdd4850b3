package seltato;

import java.io.InputStream;
import java.util.Properties;

/**
 * The version of the server: its jar manifest's Implementation-Version, else the version in the
 * pom.properties that Maven puts into the jar.
 */
public final class ServerVersion {

	private ServerVersion() {
	}

	/** The version, null where the server does not run from a jar that names one. */
	public static String getVersion() {
		String version = ServerVersion.class.getPackage().getImplementationVersion();
		if (version != null)
			return version;
		try (InputStream in = ServerVersion.class.getResourceAsStream("/META-INF/maven/seltato/security/pom.properties")) {
			if (in == null)
				return null;
			Properties p = new Properties();
			p.load(in);
			return p.getProperty("version");
		} catch (java.io.IOException e) {
			return null;
		}
	}
}
