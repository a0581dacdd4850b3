package seltato;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A SAML assertion: its issuer, its subject and its attribute statements.
 */
public class SamlAssertion {

	private final Element element;

	public SamlAssertion(Element element) {
		this.element = element;
	}

	Element getElement() {
		return element;
	}

	public String getNameId() {
		Element nameId = SamlMessage.first(element, "NameID");
		return nameId == null ? null : nameId.getTextContent().trim();
	}

	/** @return the audiences the assertion is restricted to */
	public List<String> getAudiences() {
		List<String> audiences = new ArrayList<>();
		org.w3c.dom.NodeList list = element.getElementsByTagNameNS("*", "Audience");
		for (int i = 0; i < list.getLength(); i++) {
			audiences.add(list.item(i).getTextContent().trim());
		}
		return audiences;
	}

	/** @return one attribute set for each attribute statement */
	public List<SamlResponse> getResponses() {
		List<SamlResponse> responses = new ArrayList<>();
		for (Element statement : SamlMessage.children(element, "AttributeStatement")) {
			responses.add(new SamlResponse(statement, getNameId(), null));
		}
		return responses;
	}
}
