package seltato;

/**
 * A configuration value that is not valid; names the parameter that holds it.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String paramName;

	public ConfigException(String message, String paramName) {
		super(message);
		this.paramName = paramName;
	}

	public String getParamName() {
		return paramName;
	}
}
