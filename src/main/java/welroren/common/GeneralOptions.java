package welroren.common;

import java.util.Properties;

/**
 * General options read from the configuration properties: the certificate file of the time-stamp
 * server that over-signatures use.
 */
public class GeneralOptions {

	private static final String OVERSIG_TIMESTAMP_SERVER_CERT_FILE = "oversig.timestamp.server.certfilename";

	private final Properties properties;

	public GeneralOptions(Properties properties) {
		this.properties = properties;
	}

	/** @return the name of the property naming the time-stamp server's certificate file */
	public static String getOversigTimestampServerCertFilePropName() {
		return OVERSIG_TIMESTAMP_SERVER_CERT_FILE;
	}

	/** @return the time-stamp server's certificate file, null if not configured */
	public String getOversigTimeStampServerCertFilename() {
		return properties.getProperty(OVERSIG_TIMESTAMP_SERVER_CERT_FILE);
	}
}
