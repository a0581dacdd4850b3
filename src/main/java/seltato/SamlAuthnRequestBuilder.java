package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * Builds the SAML AuthnRequest that our service provider sends to an external SAML identity
 * provider (identity broker and global login), and the HTTP-Redirect URL that carries it. The
 * request names our entity ID and assertion consumer service as the SP metadata announces them
 * (see SamlSpMetadataBuilder); it is registered as pending, so that its response can be matched.
 */
public final class SamlAuthnRequestBuilder {

	private static final Pattern REQUEST_ID = Pattern.compile("\\sID=\"([^\"]+)\"");

	private SamlAuthnRequestBuilder() {
	}

	/** @return the AuthnRequest XML for this identity provider */
	public static String createEncodedRequest(SamlIdentityProv idp, Long orgId) throws SamlException {
		String baseUrl = StringUtils.removeTrailing(OrgConfigService.getBaseUrl(orgId), "/");
		SamlRequestBuilder request = new SamlRequestBuilder(SamlIdpService.buildServiceProviderEntityId(orgId, idp.getName()))
				.setAssertionConsumerServiceUrl(baseUrl + "/SamlIdentityBrokerLogin/" + idp.getName())
				.setDestination(idp.getSsoServiceUrl());
		try {
			return request.toXml();
		} catch (ParseException e) {
			throw new SamlException("Can't build the SAML request for " + idp.getName() + ": " + e.getMessage(), e);
		}
	}

	/** The same request as {@link #createEncodedRequest}, under the name the identity broker calls. */
	public static String buildAuthnRequest(SamlIdentityProv idp, Long orgId) throws SamlException {
		return createEncodedRequest(idp, orgId);
	}

	/**
	 * Deflates and Base64-encodes the request into the query of the identity provider's URL (signed
	 * with RSA-SHA256 when a key is given) and registers it as pending.
	 *
	 * @param request the AuthnRequest XML
	 * @param relayState handed back by the identity provider, or null
	 */
	public static String buildRedirectUrl(String request, String relayState, Long orgId, String destination,
			String identityProvider, boolean testLogin, PrivateKeySpec signingKey) throws IOException, SamlException {
		Matcher id = REQUEST_ID.matcher(request);
		if (!id.find()) {
			throw new SamlException("The SAML request has no ID");
		}
		Log.debug("SAML request " + id.group(1) + ": " + request);
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
			out.write(request.getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder query = new StringBuilder("SAMLRequest=")
				.append(urlEncode(Base64.getEncoder().encodeToString(deflated.toByteArray())));
		if (relayState != null) {
			query.append("&RelayState=").append(urlEncode(relayState));
		}
		if (signingKey != null) {
			query.append("&SigAlg=").append(urlEncode(SamlRedirectBuilder.SIG_ALG_RSA_SHA256));
			query.append("&Signature=").append(urlEncode(Base64.getEncoder().encodeToString(sign(query.toString(), signingKey))));
		}
		AuthnRequestRegistry.register(id.group(1), identityProvider, orgId, testLogin);
		return destination + (destination.contains("?") ? "&" : "?") + query;
	}

	private static byte[] sign(String data, PrivateKeySpec signingKey) throws SamlException {
		if (!(signingKey instanceof RsaPrivateKey)) {
			throw new SamlException("SAML requests are signed with RSA keys only");
		}
		RsaPrivateKey rsaKey = (RsaPrivateKey) signingKey;
		try {
			Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(KeyFactory.getInstance("RSA")
					.generatePrivate(new RSAPrivateKeySpec(rsaKey.getModulus(), rsaKey.getPrivateExponent())));
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			return signer.sign();
		} catch (GeneralSecurityException e) {
			throw new SamlException("Can't sign the SAML request: " + e.getMessage(), e);
		}
	}

	private static String urlEncode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
