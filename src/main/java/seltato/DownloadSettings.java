package seltato;

/**
 * Whether this server may download the certificate stack, the algorithm catalogue and the eIDAS
 * trusted lists: each is allowed when its property is set to on (or true) in the configuration.
 */
public class DownloadSettings {

	private final ConfigProperties config;

	public DownloadSettings(RequestContext context, DaoSettings settings) {
		this.config = context.getConfig();
	}

	public boolean isCertStackDownloadEnabled() {
		return isOn("secappserver.certstackimport.download.enable");
	}

	public boolean isAlgoCatalogueDownloadEnabled() {
		return isOn("secappserver.algocatimport.download.enable");
	}

	public boolean isEidasTrustedListsDownloadEnabled() {
		return isOn("secappserver.eidastrustedlists.download.enable");
	}

	private boolean isOn(String key) {
		String value = config.get(key, "off").trim();
		return value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true");
	}
}
