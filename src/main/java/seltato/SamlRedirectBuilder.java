/*
 * Builds the HTTP-Redirect URL for a SamlRequestBuilder in buildRedirectUrl. It serializes the
 * request, raw-deflates and Base64-encodes it, then appends RelayState. With a key it also appends
 * SigAlg and a Signature that sign computes over the query built so far. Last, it registers the
 * request ID and joins the query to the destination. A failure in serializing or signing throws
 * before the registration, so nothing is left pending.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Sends a SAML request by the HTTP-Redirect binding: the request is deflated, Base64-encoded and
 * put into the query of the identity provider's URL, signed with RSA-SHA256 when a key is given.
 * The request is registered as pending, so that its response can be matched.
 */
public final class SamlRedirectBuilder {

	public static final String SIG_ALG_RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

	private SamlRedirectBuilder() {
	}

	public static String buildRedirectUrl(SamlRequestBuilder request, String relayState, Long orgId, String destination,
			String identityProvider, boolean testLogin, PrivateKeySpec signingKey) throws IOException, SamlException {
		String xml;
		try {
			xml = request.toXml();
		} catch (ParseException e) {
			throw new SamlException("Can't build the SAML request: " + e.getMessage(), e);
		}
		Log.debug("SAML request " + request.getId() + ": " + xml);

		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		// The true flag gives raw DEFLATE without zlib header or checksum, as the redirect binding
		// expects; closing the stream at the end of the try block finishes the deflater before
		// toByteArray reads the bytes.
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder query = new StringBuilder("SAMLRequest=")
				.append(urlEncode(Base64.getEncoder().encodeToString(deflated.toByteArray())));
		if (relayState != null) {
			query.append("&RelayState=").append(urlEncode(relayState));
		}
		if (signingKey != null) {
			query.append("&SigAlg=").append(urlEncode(SIG_ALG_RSA_SHA256));
			// The signature covers the encoded query exactly as built so far (SAMLRequest, then
			// RelayState, then SigAlg), so those parameters must be appended before this call and
			// Signature only after it.
			byte[] signature = sign(query.toString().getBytes(StandardCharsets.UTF_8), signingKey);
			query.append("&Signature=").append(urlEncode(Base64.getEncoder().encodeToString(signature)));
		}
		AuthnRequestRegistry.register(request.getId(), identityProvider, orgId, testLogin);
		// A destination that already has a query gets the parameters after '&', any other after
		// '?'.
		return destination + (destination.contains("?") ? "&" : "?") + query;
	}

	private static byte[] sign(byte[] data, PrivateKeySpec signingKey) throws SamlException {
		// Any other key type is refused before a JCA key is built from the modulus and private
		// exponent.
		if (!(signingKey instanceof RsaPrivateKey)) {
			throw new SamlException("SAML requests are signed with RSA keys only");
		}
		RsaPrivateKey rsaKey = (RsaPrivateKey) signingKey;
		try {
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new RSAPrivateKeySpec(rsaKey.getModulus(), rsaKey.getPrivateExponent()));
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(key);
			signer.update(data);
			return signer.sign();
		} catch (GeneralSecurityException e) {
			throw new SamlException("Can't sign the SAML request: " + e.getMessage(), e);
		}
	}

	private static String urlEncode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
