/*
 * Collects the parts of an AuthnRequest through chained setters and writes them as one XML string
 * in toXml. The ID and issue instant are fixed when the object is made, so every toXml call and
 * getId agree, and the ID can be registered before the request is sent. Attribute values and the
 * issuer go through XmlText escaping; the Extensions content is inserted as it comes.
 */
package seltato;

import java.security.SecureRandom;
import java.text.ParseException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a SAML 2.0 AuthnRequest (protocol binding HTTP-Redirect for the request, HTTP-POST for
 * the response).
 */
public class SamlRequestBuilder {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String issuer;
	private final String id;
	private final String issueInstant;
	private String assertionConsumerServiceUrl;
	private String destination;
	private ParsedSignature extensions;
	/**
	 * Keeps insertion order for the xmlns declarations; adding a prefix again replaces its URI but
	 * keeps its first position.
	 */
	private final Map<String, String> namespaces = new LinkedHashMap<>();

	public SamlRequestBuilder(String issuer) {
		this.issuer = issuer;
		byte[] random = new byte[20];
		RANDOM.nextBytes(random);
		// An xs:ID must not start with a digit.
		this.id = "_" + HexEncoder.toHex(random);
		// Truncating to seconds gives an ISO-8601 UTC value ending in Z without a fraction of a
		// second.
		this.issueInstant = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	public SamlRequestBuilder setAssertionConsumerServiceUrl(String url) {
		this.assertionConsumerServiceUrl = url;
		return this;
	}

	public SamlRequestBuilder setDestination(String destination) {
		this.destination = destination;
		return this;
	}

	public SamlRequestBuilder setExtensions(ParsedSignature extensions) {
		this.extensions = extensions;
		return this;
	}

	public SamlRequestBuilder addNamespace(String prefix, String uri) {
		namespaces.put(prefix, uri);
		return this;
	}

	public String getId() {
		return id;
	}

	public String getDestination() {
		return destination;
	}

	public String toXml() throws ParseException {
		StringBuilder sb = new StringBuilder();
		sb.append("<saml2p:AuthnRequest xmlns:saml2p=\"urn:oasis:names:tc:SAML:2.0:protocol\"")
				.append(" xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"");
		// Prefixes are written as given; only the URIs are escaped.
		for (Map.Entry<String, String> ns : namespaces.entrySet()) {
			sb.append(" xmlns:").append(ns.getKey()).append("=\"").append(escape(ns.getValue())).append('"');
		}
		sb.append(" ID=\"").append(id).append("\" Version=\"2.0\" IssueInstant=\"").append(issueInstant).append('"');
		if (destination != null) {
			sb.append(" Destination=\"").append(escape(destination)).append('"');
		}
		// ProtocolBinding is written only together with an assertion consumer URL, asking for the
		// response by HTTP-POST.
		if (assertionConsumerServiceUrl != null) {
			sb.append(" AssertionConsumerServiceURL=\"").append(escape(assertionConsumerServiceUrl)).append('"')
					.append(" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"");
		}
		sb.append("><saml2:Issuer>").append(escape(issuer)).append("</saml2:Issuer>");
		if (extensions != null) {
			// The extensions' own XML goes in unescaped between the Extensions tags.
			sb.append("<saml2p:Extensions>").append(extensions.toXml()).append("</saml2p:Extensions>");
		}
		sb.append("</saml2p:AuthnRequest>");
		return sb.toString();
	}

	private static String escape(String value) {
		return new XmlText(value).toXml();
	}
}
