/*
 * Parses a SAML 2.0 Response in the constructor and then serves its InResponseTo, issuer and
 * assertions. The constructor checks the root element, the Destination and the status, then
 * collects the plain assertions. It next decrypts each EncryptedAssertion in place and verifies
 * signatures over the root and all assertions, including the decrypted ones. Last, it appends the
 * decrypted assertions. The static XML helpers are shared: children looks at direct children only,
 * while first searches all descendants. Failures raise OidcException with code 7, or code 8 when
 * no signer's certificate validates a signature.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.KeySelector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SAML 2.0 Response: its destination and status are checked, its signatures verified against the
 * known signers, its encrypted assertions decrypted, and its assertions read.
 */
public class SamlMessage {

	private final Element root;
	private final String inResponseTo;
	/**
	 * Plain assertions are added first, and decrypted ones are appended only after the signature
	 * check.
	 */
	private final List<SamlAssertion> assertions = new ArrayList<>();

	/**
	 * @param xml the response, Base64-encoded when {@code base64} is set
	 * @param expectedDestination the Destination the response must name, or null
	 * @param signers the entities whose signing certificates are trusted; null skips the
	 *            signature check
	 * @param signatureRequired whether a response is refused unless a signature covers it or
	 *            each of its assertions
	 * @param decryptionKey the key for encrypted assertions, or null
	 * @throws OidcException code 7 for a response that is malformed, failed or not for us, code 8
	 *             for a signature by an unknown signer
	 */
	public SamlMessage(String xml, boolean base64, String expectedDestination, List<MetadataEntity> signers,
			boolean signatureRequired, PrivateKeySpec decryptionKey) throws OidcException {
		// The MIME decoder accepts Base64 that is broken into lines.
		byte[] data = base64 ? Base64.getMimeDecoder().decode(xml) : xml.getBytes(StandardCharsets.UTF_8);
		root = parseXml(data).getDocumentElement();
		// Only the local name is compared, so any namespace prefix passes.
		if (!"Response".equals(root.getLocalName())) {
			throw new OidcException("The SAML message is no Response but " + root.getLocalName(), 7);
		}
		String destination = attribute(root, "Destination");
		// A response without a Destination fails whenever one is expected, because null never
		// equals the expected value.
		if (expectedDestination != null && !expectedDestination.equals(destination)) {
			throw new OidcException("The SAML response is for the destination " + destination + " but expected was " + expectedDestination, 7);
		}
		// first returns descendants in document order, so the top-level StatusCode is found before
		// any nested one.
		Element statusCode = first(root, "StatusCode");
		String status = statusCode == null ? null : attribute(statusCode, "Value");
		// For example, a value ending in ":status:Success" passes. A missing StatusCode gives null
		// and fails.
		if (status == null || !status.endsWith(":Success")) {
			throw new OidcException("The SAML response reports the status " + status, 7);
		}
		inResponseTo = attribute(root, "InResponseTo");
		for (Element e : children(root, "Assertion")) {
			assertions.add(new SamlAssertion(e));
		}
		for (Element e : children(root, "EncryptedAssertion")) {
			// The key is needed only when an EncryptedAssertion is actually present.
			if (decryptionKey == null) {
				throw new OidcException("The SAML response holds an encrypted assertion but no decryption key is set", 7);
			}
			Element assertion = parseXml(decrypt(e, decryptionKey)).getDocumentElement();
			// importNode is needed because the decrypted element belongs to another Document.
			// Replacing the EncryptedAssertion in place makes the decrypted element a plain
			// Assertion child, so the signature check and the loop below see it.
			e.getParentNode().replaceChild(root.getOwnerDocument().importNode(assertion, true), e);
		}
		// With null signers, no signature is checked at all, even when signatureRequired is set.
		if (signers != null) {
			boolean signed = verifySignatures(root, signers);
			if (!signed && signatureRequired) {
				throw new OidcException("The SAML response is not signed", 7);
			}
		}
		// The identity comparison skips elements already wrapped before decryption, so only the
		// decrypted assertions are added here.
		for (Element e : children(root, "Assertion")) {
			if (assertions.stream().noneMatch(a -> a.getElement() == e)) {
				assertions.add(new SamlAssertion(e));
			}
		}
	}

	public String getInResponseTo() {
		return inResponseTo;
	}

	/**
	 * This is the first Issuer in document order. When the Response has none of its own, an
	 * assertion's Issuer is returned.
	 */
	public String getIssuer() {
		Element issuer = first(root, "Issuer");
		return issuer == null ? null : issuer.getTextContent().trim();
	}

	/**
	 * The live list is returned, so callers see and share the same instance.
	 */
	public List<SamlAssertion> getAssertions() {
		return assertions;
	}

	/**
	 * Verifies every XML signature of the response and its assertions against the signers'
	 * certificates; each must cover the element that holds it.
	 *
	 * @return whether a signature was found and the response or each assertion is signed
	 */
	private static boolean verifySignatures(Element root, List<MetadataEntity> signers) throws OidcException {
		List<Element> signed = new ArrayList<>();
		signed.add(root);
		// Only the root and its direct Assertion children are checked.
		signed.addAll(children(root, "Assertion"));
		boolean found = false, rootSigned = false, unsignedAssertion = false;
		for (Element element : signed) {
			if (element.hasAttribute("ID")) {
				// Marking ID as an ID attribute lets the signature API resolve a same-document
				// reference such as "#abc" to this element.
				element.setIdAttribute("ID", true);
			}
		}
		for (Element element : signed) {
			Element signature = null;
			// Only direct children in the XML-DSig namespace count, and if there are several, the
			// last one is used.
			for (Element child : children(element, "Signature")) {
				if (XMLSignature.XMLNS.equals(child.getNamespaceURI())) {
					signature = child;
				}
			}
			if (signature == null) {
				unsignedAssertion |= element != root;
				continue;
			}
			found = true;
			rootSigned |= element == root;
			// The signature must reference exactly the element that holds it, so a signature
			// covering some other element is not accepted here.
			if (!isValidSignature(signature, "#" + attribute(element, "ID"), signers)) {
				throw new OidcException("The signer of the SAML " + element.getLocalName() + " is unknown or its signature is invalid", 8);
			}
		}
		// For example, an unsigned root with one signed and one unsigned assertion gives found
		// true, rootSigned false and unsignedAssertion true, so the result is false. A signed root
		// makes the result true whatever the assertions carry.
		return found && (rootSigned || !unsignedAssertion);
	}

	private static boolean isValidSignature(Element signature, String expectedUri, List<MetadataEntity> signers) {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		for (MetadataEntity entity : signers) {
			// Each certificate of each signer is tried in turn, and the first one that validates
			// ends the search.
			for (CertificateParser cert : entity.getSigningCertificates()) {
				try {
					PublicKey key = CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(cert.getEncoded())).getPublicKey();
					DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(key), signature);
					XMLSignature xmlSignature = factory.unmarshalXMLSignature(context);
					List<?> references = xmlSignature.getSignedInfo().getReferences();
					// The signature is accepted only when it has exactly one reference and that
					// reference names the expected element.
					if (references.size() == 1 && expectedUri.equals(((Reference) references.get(0)).getURI())
							&& xmlSignature.validate(context)) {
						return true;
					}
				} catch (Exception e) {
					// An exception for one certificate is only logged, and the loop goes on to the
					// next certificate.
					Log.debug("SAML signature not verified with a certificate of " + entity.getEntityId() + ": " + e.getMessage());
				}
			}
		}
		// A false result makes verifySignatures throw with code 8.
		return false;
	}

	/** Decrypts an EncryptedAssertion (RSA key transport, AES-CBC or AES-GCM content). */
	private static byte[] decrypt(Element encryptedAssertion, PrivateKeySpec decryptionKey) throws OidcException {
		try {
			Element encryptedData = first(encryptedAssertion, "EncryptedData");
			Element encryptedKey = first(encryptedAssertion, "EncryptedKey");
			if (encryptedData == null || encryptedKey == null) {
				throw new OidcException("The encrypted SAML assertion lacks EncryptedData or EncryptedKey", 7);
			}
			// A key that is not an RsaPrivateKey throws ClassCastException, which the catch turns
			// into code 7.
			RsaPrivateKey rsaKey = (RsaPrivateKey) decryptionKey;
			Key privateKey = KeyFactory.getInstance("RSA")
					.generatePrivate(new RSAPrivateKeySpec(rsaKey.getModulus(), rsaKey.getPrivateExponent()));
			String keyAlgorithm = attribute(first(encryptedKey, "EncryptionMethod"), "Algorithm");
			Cipher keyCipher;
			if (keyAlgorithm.endsWith("rsa-1_5")) {
				keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				keyCipher.init(Cipher.DECRYPT_MODE, privateKey);
			} else {
				Element digest = first(encryptedKey, "DigestMethod");
				// Without a DigestMethod, OAEP uses SHA-1. The MGF1 digest is SHA-1 in both cases.
				String digestName = digest != null && attribute(digest, "Algorithm").endsWith("sha256") ? "SHA-256" : "SHA-1";
				keyCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
				keyCipher.init(Cipher.DECRYPT_MODE, privateKey,
						new OAEPParameterSpec(digestName, "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
			}
			byte[] contentKey = keyCipher.doFinal(cipherValue(encryptedKey));
			// children is used instead of first, so only EncryptedData's own EncryptionMethod is
			// read.
			String dataAlgorithm = attribute(children(encryptedData, "EncryptionMethod").get(0), "Algorithm");
			byte[] cipherText = cipherValue(encryptedData);
			SecretKeySpec aesKey = new SecretKeySpec(contentKey, "AES");
			if (dataAlgorithm.contains("gcm")) {
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				// The layout is a 12-byte IV, then the ciphertext, then a 128-bit tag that doFinal
				// checks.
				cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, cipherText, 0, 12));
				return cipher.doFinal(cipherText, 12, cipherText.length - 12);
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// The first 16 bytes are the CBC IV, and the rest is the ciphertext.
			cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(cipherText, 0, 16));
			byte[] plain = cipher.doFinal(cipherText, 16, cipherText.length - 16);
			// XML Encryption padding: the last byte gives the number of padding bytes.
			return Arrays.copyOf(plain, plain.length - (plain[plain.length - 1] & 0xff));
		} catch (GeneralSecurityException | ClassCastException | IndexOutOfBoundsException | NullPointerException e) {
			// The OidcException thrown for missing elements is not among the caught types, so it
			// passes through unchanged.
			throw new OidcException("Can't decrypt the SAML assertion: " + e, 7);
		}
	}

	private static byte[] cipherValue(Element element) {
		// A missing CipherData or CipherValue raises IndexOutOfBoundsException, which decrypt
		// catches.
		Element cipherData = children(element, "CipherData").get(0);
		return Base64.getMimeDecoder().decode(children(cipherData, "CipherValue").get(0).getTextContent().trim());
	}

	static Document parseXml(byte[] data) throws OidcException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required, or getLocalName returns null and every name check
			// fails.
			factory.setNamespaceAware(true);
			// Any document that contains a DOCTYPE declaration is refused by the parser.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (Exception e) {
			throw new OidcException("The SAML message is no well-formed XML: " + e.getMessage(), 7);
		}
	}

	static String toXml(Node node) {
		try {
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The XML declaration is omitted, so the output can be embedded as a fragment.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Can't serialize XML: " + e.getMessage(), e);
		}
	}

	/** @return the value of an attribute, null when it is not there */
	static String attribute(Element element, String name) {
		// getAttribute returns an empty string for a missing attribute, so hasAttribute is what
		// tells absent apart from empty.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** @return the child elements with this local name */
	static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only the local name is matched, so elements from any namespace qualify.
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/** @return the first descendant element with this local name, or null */
	static Element first(Element parent, String localName) {
		// The "*" matches every namespace, and the list holds descendants only, not parent itself.
		org.w3c.dom.NodeList list = parent.getElementsByTagNameNS("*", localName);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}
}
