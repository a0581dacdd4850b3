package seltato;

/**
 * The settings of the desktop program, by key.
 */
public interface Settings
{
	String get(String key, String defaultValue);

	void set(String key, String value);

	/** The kind of signature the signer makes: 1 simple, 2 advanced, 3 qualified. */
	default int getSignatureType()
	{
		return Integer.parseInt(get("signature.type", "1"));
	}

	/** Whether the signer may save results such as an OCSP response to a file. */
	default boolean isSaveAllowed()
	{
		return Boolean.parseBoolean(get("save.allowed", "true"));
	}

	/** The name proposed for a saved OCSP response. */
	default String getFilenamePresetOcspResponse()
	{
		return get("filename.ocsp.response", "ocsp-response.der");
	}
}
