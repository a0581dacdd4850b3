package seltato;

/**
 * The answer of an ACME server to a signed request: the first Replay-Nonce and Location header
 * values, the Link values, the body parsed as JSON if it is JSON, and the raw body.
 */
public class AcmeResponse {

	private final String nonce;
	private final String location;
	private final String[] links;
	private final JsonObject json;
	private final byte[] body;

	public AcmeResponse(String nonce, String location, String[] links, JsonObject json, byte[] body) {
		this.nonce = nonce;
		this.location = location;
		this.links = links;
		this.json = json;
		this.body = body;
	}

	public String getNonce() {
		return nonce;
	}

	public String getLocation() {
		return location;
	}

	public String[] getLinks() {
		return links;
	}

	public JsonObject getJson() {
		return json;
	}

	public byte[] getBody() {
		return body;
	}
}
