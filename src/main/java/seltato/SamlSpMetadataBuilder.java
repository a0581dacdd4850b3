package seltato;

import java.nio.charset.StandardCharsets;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * Builds the SAML 2.0 metadata of our service provider towards one identity provider: the entity
 * ID, where the identity provider posts its responses and where it ends the session.
 */
public final class SamlSpMetadataBuilder {

	private SamlSpMetadataBuilder() {
	}

	/**
	 * @param baseUrl the organisation's base URL without a trailing slash
	 * @param serverConfig the server settings of the organisation; the unsigned metadata needs none
	 */
	public static ParsedSignature buildMetadata(String baseUrl, SamlIdentityProv idp, Object serverConfig) throws SamlException {
		String name = idp.getName();
		String entityId = baseUrl + "/SamlServiceProviderMeta/" + name;
		StringBuilder xml = new StringBuilder()
				.append("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"").append(escape(entityId)).append("\">")
				.append("<md:SPSSODescriptor AuthnRequestsSigned=\"false\" WantAssertionsSigned=\"true\"")
				.append(" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">")
				.append("<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"")
				.append(escape(baseUrl + "/SamlIdentityBrokerLogout/" + name)).append("\"/>");
		if (StringUtils.isNotEmpty(idp.getNameIdPolicy())) {
			xml.append("<md:NameIDFormat>").append(escape(idp.getNameIdPolicy())).append("</md:NameIDFormat>");
		}
		xml.append("<md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"")
				.append(escape(baseUrl + "/SamlIdentityBrokerLogin/" + name)).append("\" index=\"0\" isDefault=\"true\"/>")
				.append("</md:SPSSODescriptor></md:EntityDescriptor>");
		try {
			return SignatureParser.parse(xml.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new SamlException("Can't build the SAML SP metadata for " + name + ": " + e.getMessage(), e);
		}
	}

	private static String escape(String value) {
		return new XmlText(value).toXml();
	}
}
