package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The attributes and the subject a SAML identity provider asserted about the user.
 */
public class SamlResponse {

	private final List<Element> attributes = new ArrayList<>();
	private final String nameId;
	private final String inResponseTo;

	SamlResponse(Element attributeStatement, String nameId, String inResponseTo) {
		this.attributes.addAll(SamlMessage.children(attributeStatement, "Attribute"));
		this.nameId = nameId;
		this.inResponseTo = inResponseTo;
	}

	/**
	 * Reads a Base64-encoded response received by the HTTP-POST binding.
	 *
	 * @param expectedEntityId the audience the assertions must be restricted to (our entity ID)
	 * @param entities the known signers; null when no metadata is configured
	 * @throws OidcException code 7 for an invalid response, code 8 for an unknown signer
	 */
	public SamlResponse(String samlResponse, String expectedEntityId, List<MetadataEntity> entities) throws OidcException {
		SamlMessage message = new SamlMessage(samlResponse, true, null, entities, entities != null, null);
		if (message.getAssertions().isEmpty()) {
			throw new OidcException("The SAML response holds no assertion", 7);
		}
		String subject = null;
		for (SamlAssertion assertion : message.getAssertions()) {
			List<String> audiences = assertion.getAudiences();
			if (expectedEntityId != null && !audiences.isEmpty() && !audiences.contains(expectedEntityId)) {
				throw new OidcException("The SAML assertion is for the audience " + audiences + " but expected was " + expectedEntityId, 7);
			}
			if (subject == null) {
				subject = assertion.getNameId();
			}
			for (Element statement : SamlMessage.children(assertion.getElement(), "AttributeStatement")) {
				attributes.addAll(SamlMessage.children(statement, "Attribute"));
			}
		}
		this.nameId = subject;
		this.inResponseTo = message.getInResponseTo();
	}

	public String getInResponseTo() {
		return inResponseTo;
	}

	public String getNameId() {
		return nameId;
	}

	/** @return the attribute elements, in the order of the response */
	public List<ParsedSignature> getAttributes() throws ParseException {
		List<ParsedSignature> result = new ArrayList<>();
		for (Element attribute : attributes) {
			try {
				result.add(SignatureParser.parse(SamlMessage.toXml(attribute).getBytes(StandardCharsets.UTF_8)));
			} catch (Exception e) {
				throw new ParseException("Can't read the SAML attribute " + attribute.getAttribute("Name") + ": " + e.getMessage(), 0);
			}
		}
		return result;
	}

	/**
	 * @return the first value of the attribute with this Name (or FriendlyName), null when the
	 *         response has no such attribute; the subject's NameID for a null name
	 */
	public String getAttribute(String name) {
		if (name == null) {
			return nameId;
		}
		for (Element attribute : attributes) {
			if (name.equals(attribute.getAttribute("Name")) || name.equals(attribute.getAttribute("FriendlyName"))) {
				List<Element> values = SamlMessage.children(attribute, "AttributeValue");
				return values.isEmpty() ? null : values.get(0).getTextContent().trim();
			}
		}
		return null;
	}
}
