package seltato;

/**
 * An identification started at the Swisscom Smart Registration Service: its reference ID and the
 * URL at which the person identifies.
 */
public class SwisscomRegistration {

	private final String refId;
	private final String identifierUrl;

	public SwisscomRegistration(String refId, String identifierUrl) {
		this.refId = refId;
		this.identifierUrl = identifierUrl;
	}

	public String getRefId() {
		return refId;
	}

	public String getIdentifierUrl() {
		return identifierUrl;
	}
}
