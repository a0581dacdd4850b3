/*
 * Builds a SAML Response as a DOM document for the login held in the SamlSession. The Response
 * holds a header, an issuer, a Success status and one assertion with subject, conditions,
 * authentication statement and configured attributes. When the provider has a sign unit, sign adds
 * an enveloped signature to the finished assertion. The document is then serialized and
 * Base64-encoded for the browser to post. setHeader and add are the building blocks; add appends
 * each child last, so elements appear in the order of the calls, and that order follows the SAML
 * schema.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlServiceProv;

/**
 * Builds this server's SAML 2.0 response, as identity provider, to a finished SAML login: an
 * assertion about the SecSign ID for the service provider of the login request, with the NameID
 * from the provider's source attribute and the response attributes assigned to the provider. The
 * assertion is signed (enveloped XML signature, RSA-SHA256) with the provider's sign unit where it
 * has one. The browser posts the response to the provider's assertion consumer service.
 */
public class SamlResponseBuilder {

	private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	/** How long the assertion may be used, in seconds. */
	private static final int VALIDITY = 300;

	private final SecSignWebHandler serviceContext;
	/**
	 * Provides the login request and the session ID used as SessionIndex.
	 */
	private final SamlSession session;

	public SamlResponseBuilder(SecSignWebHandler serviceContext, SamlSession session) {
		this.serviceContext = serviceContext;
		this.session = session;
	}

	/**
	 * @return the Base64 response (samlresponse), the address to post it to (acsurl) and the relay
	 *         state (relaystate)
	 */
	public Map<String, Object> buildResponse(String serviceProviderName, String secSignId, RequestContext rc, Connection con)
			throws SQLException, ServiceException, RestException {
		// The service provider comes from the login request of this session, not from
		// serviceProviderName, which only appears in the log and error texts.
		LoginRequest request = session.getAccount();
		SamlServiceProv provider = request.getSamlProvider();
		Long orgId = provider.getOrgId();
		OidcAttributeResolver resolver = new OidcAttributeResolver();
		Instant now = Instant.now();
		// A base URL "X/" becomes "X/SAML"; without a trailing slash, "X" becomes "X/SAML" too.
		String issuer = StringUtils.removeTrailing(OrgConfigService.getBaseUrl(orgId), "/") + "/SAML";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the prefixed createElementNS elements and for the
			// DOM signature to resolve them.
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().newDocument();
			Element response = doc.createElementNS(PROTOCOL, "samlp:Response");
			doc.appendChild(response);
			setHeader(response, now).setAttribute("Destination", provider.getAssertConsumerUrl());
			add(response, ASSERTION, "saml:Issuer", issuer);
			add(add(response, PROTOCOL, "samlp:Status", null), PROTOCOL, "samlp:StatusCode", null)
					.setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");

			// The assertion gets its own random ID, separate from the Response's, but the same
			// instant.
			Element assertion = setHeader(add(response, ASSERTION, "saml:Assertion", null), now);
			add(assertion, ASSERTION, "saml:Issuer", issuer);
			Element subject = add(assertion, ASSERTION, "saml:Subject", null);
			// Without a configured source attribute, or when the resolver returns null, the NameID
			// falls back to the SecSign ID.
			AttributeValue nameId = provider.getNameIdSrcAttrName() == null ? null
					: resolver.resolveAttribute(provider.getNameIdSrcAttrName(), null, orgId, provider.getNameIdExtLdapDirId(), secSignId, false, true, con);
			add(subject, ASSERTION, "saml:NameID", nameId == null ? secSignId : nameId.toString());
			Element confirmation = add(subject, ASSERTION, "saml:SubjectConfirmation", null);
			confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
			Element confirmationData = add(confirmation, ASSERTION, "saml:SubjectConfirmationData", null);
			// Assertion use is limited to VALIDITY seconds: issued at 12:00:00, it is valid until
			// 12:05:00, and the Conditions below carry the same window.
			confirmationData.setAttribute("NotOnOrAfter", now.plusSeconds(VALIDITY).toString());
			confirmationData.setAttribute("Recipient", provider.getAssertConsumerUrl());
			Element conditions = add(assertion, ASSERTION, "saml:Conditions", null);
			conditions.setAttribute("NotBefore", now.toString());
			conditions.setAttribute("NotOnOrAfter", now.plusSeconds(VALIDITY).toString());
			// An empty or null audience restriction falls back to the provider's issuer.
			String audience = StringUtils.isNotEmpty(provider.getAudienceRestrict()) ? provider.getAudienceRestrict() : provider.getIssuer();
			add(add(conditions, ASSERTION, "saml:AudienceRestriction", null), ASSERTION, "saml:Audience", audience);
			Element authn = add(assertion, ASSERTION, "saml:AuthnStatement", null);
			authn.setAttribute("AuthnInstant", now.toString());
			authn.setAttribute("SessionIndex", session.getSessionId());
			// An empty class reference falls back to the unspecified class.
			add(add(authn, ASSERTION, "saml:AuthnContext", null), ASSERTION, "saml:AuthnContextClassRef",
					StringUtils.isNotEmpty(provider.getAuthnContextClsRef()) ? provider.getAuthnContextClsRef()
							: "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");

			SamlRespAttrib[] attributes = new SamlRespAttribDao(rc, null).findByServiceProv(provider.getId(), con);
			// The AttributeStatement exists only when attributes are configured, so the loop never
			// runs with a null statement.
			Element statement = attributes.length == 0 ? null : add(assertion, ASSERTION, "saml:AttributeStatement", null);
			for (SamlRespAttrib attribute : attributes) {
				// A fixed attribute sends its stored value; any other is resolved for the user,
				// and a null result leaves that attribute out.
				AttributeValue value = Boolean.TRUE.equals(attribute.getFixedType()) ? new AttributeValue(attribute.getFixedAttrValue())
						: resolver.resolveAttribute(attribute.getSourceAttrName(), attribute.getSrcPersDataTypeId(), orgId,
								attribute.getExtLdapDirId(), secSignId, Boolean.TRUE.equals(attribute.getMultiValue()), false, con);
				if (value == null)
					continue;
				Element element = add(statement, ASSERTION, "saml:Attribute", null);
				element.setAttribute("Name", attribute.getName());
				// A String[] becomes one AttributeValue per entry; any other value becomes a
				// single one.
				for (Object single : value.getValue() instanceof String[] ? (String[]) value.getValue() : new Object[] { value.getValue() })
					add(element, ASSERTION, "saml:AttributeValue", String.valueOf(single));
			}
			// The signature is added only after every assertion child exists, since the digest
			// covers them. It goes before Subject, the place the SAML schema gives it after
			// Issuer. The Response element itself stays unsigned.
			if (provider.getSignUnitId() != null)
				sign(assertion, subject, provider.getSignUnitId(), rc, con);

			StringWriter xml = new StringWriter();
			// An identity transform serializes the whole document, including any signature.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
			Map<String, Object> data = new HashMap<>();
			// Plain Base64 of the UTF-8 XML, without deflating, as posted by the HTTP-POST
			// binding.
			data.put("samlresponse", Base64.getEncoder().encodeToString(xml.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
			data.put("acsurl", provider.getAssertConsumerUrl());
			// The request's relay state wins; otherwise the provider's relay state for
			// IdP-initiated logins is used.
			data.put("relaystate", StringUtils.isNotEmpty(request.getSamlRelayState()) ? request.getSamlRelayState() : provider.getRelayStateIdpInit());
			Log.info("Built the SAML response for '" + secSignId + "' at service provider '" + serviceProviderName + "'.");
			return data;
		} catch (GeneralSecurityException | javax.xml.crypto.MarshalException | javax.xml.crypto.dsig.XMLSignatureException
				| javax.xml.parsers.ParserConfigurationException | javax.xml.transform.TransformerException | java.text.ParseException e) {
			// Checked XML, crypto and parse errors are wrapped in ServiceException; SQLException
			// passes through unchanged.
			throw new ServiceException("Cannot build the SAML response for service provider '" + serviceProviderName + "': " + e.getMessage(), e);
		}
	}

	/** Signs the assertion with the sign unit's key, the signature placed before the element given. */
	private void sign(Element assertion, Element before, Long signUnitId, RequestContext rc, Connection con)
			throws SQLException, ServiceException, GeneralSecurityException, javax.xml.crypto.MarshalException,
			javax.xml.crypto.dsig.XMLSignatureException, java.text.ParseException {
		SigningUnitFactory units = new SigningUnitFactory(rc, null);
		// The unit is opened before signing and closed in the finally block, even when signing
		// fails.
		SignUnit unit = units.open(units.getSoftSignUnit(signUnitId, con), false, con);
		try {
			XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
			// Declaring ID as an XML ID lets the "#ID" reference below resolve to this element;
			// otherwise dereferencing fails.
			assertion.setIdAttribute("ID", true);
			// The enveloped transform drops the signature itself from the digest, then exclusive
			// canonicalization fixes the bytes that SHA-256 hashes.
			var reference = signatures.newReference("#" + assertion.getAttribute("ID"), signatures.newDigestMethod(DigestMethod.SHA256, null),
					List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
							signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
					null, null);
			var signedInfo = signatures.newSignedInfo(
					signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
			// Re-parses the unit's certificate from its encoding to get an X509Certificate for the
			// KeyInfo.
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(unit.getCertificate().getEncoded()));
			KeyInfoFactory keys = signatures.getKeyInfoFactory();
			var keyInfo = keys.newKeyInfo(List.of(keys.newX509Data(List.of(certificate))));
			// With before as the next sibling, the Signature element is inserted into the
			// assertion just ahead of it.
			signatures.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(unit.getPrivateKey(), assertion, before));
		} finally {
			unit.close();
		}
	}

	/** Sets the ID, version and time of issue of a response or assertion. */
	private static Element setHeader(Element element, Instant now) {
		// Each call draws a new random ID, with a leading underscore so the value is a valid XML
		// name.
		element.setAttribute("ID", "_" + HexEncoder.toHex(JwtConfig.randomBytes(16)));
		element.setAttribute("Version", "2.0");
		element.setAttribute("IssueInstant", now.toString());
		return element;
	}

	/** A new child element, with the text if one is given. */
	private static Element add(Element parent, String namespace, String name, String text) {
		// Creates the child from the parent's document; a null text leaves the element empty.
		Element child = parent.getOwnerDocument().createElementNS(namespace, name);
		if (text != null)
			child.setTextContent(text);
		parent.appendChild(child);
		return child;
	}
}
