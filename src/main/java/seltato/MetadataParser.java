/*
 * Turns SAML metadata bytes into one MetadataEntity per EntityDescriptor, each holding the X.509
 * certificates of its KeyDescriptors sorted into signing and encryption lists. parseEntities does
 * the XML parsing and collection, and parse applies it and returns only the first entity, failing
 * when there is none.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads SAML 2.0 metadata: the entities and the certificates of their KeyDescriptors. A
 * KeyDescriptor without "use" serves for both signing and encryption.
 */
public final class MetadataParser {

	private MetadataParser() {
	}

	/** @return the first entity of the metadata */
	public static MetadataDescriptor parse(byte[] metadata)
			throws IOException, ServiceException, ParseException, CertificateValidationException {
		List<MetadataEntity> entities = parseEntities(metadata);
		if (entities.isEmpty()) {
			// No descriptor at all is a ParseException at offset 0 rather than a null result.
			throw new ParseException("The SAML metadata holds no EntityDescriptor", 0);
		}
		return entities.get(0);
	}

	static List<MetadataEntity> parseEntities(byte[] metadata)
			throws IOException, ServiceException, ParseException, CertificateValidationException {
		if (metadata == null) {
			// Missing input is reported as a ServiceException, separate from malformed XML.
			throw new ServiceException("No SAML metadata is set");
		}
		Element root;
		try {
			root = SamlMessage.parseXml(metadata).getDocumentElement();
		} catch (OidcException e) {
			// XML errors from SamlMessage.parseXml are rethrown as ParseException, so callers
			// handle one exception type for bad content.
			throw new ParseException(e.getMessage(), 0);
		}
		List<Element> descriptors = new ArrayList<>();
		// The root is either a single EntityDescriptor or a container of them; the namespace
		// wildcard search finds descriptors at any depth in document order.
		if ("EntityDescriptor".equals(root.getLocalName())) {
			descriptors.add(root);
		} else {
			org.w3c.dom.NodeList list = root.getElementsByTagNameNS("*", "EntityDescriptor");
			for (int i = 0; i < list.getLength(); i++) {
				descriptors.add((Element) list.item(i));
			}
		}
		List<MetadataEntity> entities = new ArrayList<>();
		for (Element descriptor : descriptors) {
			MetadataEntity entity = new MetadataEntity(descriptor.getAttribute("entityID"));
			org.w3c.dom.NodeList keys = descriptor.getElementsByTagNameNS("*", "KeyDescriptor");
			for (int i = 0; i < keys.getLength(); i++) {
				Element key = (Element) keys.item(i);
				Element cert = SamlMessage.first(key, "X509Certificate");
				if (cert == null) {
					// A KeyDescriptor without an X509Certificate element adds no certificate.
					continue;
				}
				// The MIME decoder accepts the line breaks common in base64 certificate text.
				CertificateParser certificate = new CertificateParser(Base64.getMimeDecoder().decode(cert.getTextContent().trim()));
				String use = key.getAttribute("use");
				// An absent use attribute reads as an empty string, so the certificate lands in
				// both lists; "signing" or "encryption" puts it in only one.
				if (!"encryption".equals(use)) {
					entity.getSigningCertificates().add(certificate);
				}
				if (!"signing".equals(use)) {
					entity.getEncryptionCertificates().add(certificate);
				}
			}
			entities.add(entity);
		}
		return entities;
	}
}
