package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import welroren.mobile.bo.EidConfig;

/**
 * Loads the eID settings of an organisation and decodes the keys and the metadata they hold.
 */
public class EidConfigProvider extends AbstractDao<EidConfig> {

	public EidConfigProvider(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected EidConfig create() {
		return new EidConfig();
	}

	/** @return the settings of the organisation; an empty one when none are stored */
	public EidConfig loadConfig(Long orgId, Connection connection) throws SQLException, ServiceException {
		EidConfig pattern = new EidConfig();
		pattern.setOrgId(orgId);
		List<EidConfig> found = findByExample(pattern, connection);
		if (found.isEmpty()) {
			EidConfig empty = new EidConfig();
			empty.setOrgId(orgId);
			return empty;
		}
		return found.get(0);
	}

	/** @return the service URL without a trailing slash */
	public static String getBaseUrl(EidConfig config) {
		String url = config.getServiceUrl();
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	public static byte[] getMetadata(EidConfig config) throws IOException {
		if (config.getMetadata() == null) {
			throw new IOException("No eID metadata is set for orgid " + config.getOrgId());
		}
		return config.getMetadata().getBytes(StandardCharsets.UTF_8);
	}

	/** @return the key that signs our SAML requests */
	public static PrivateKeySpec getPrivateKey(EidConfig config) throws SamlException {
		return decodeKey(config.getSigningKey());
	}

	/**
	 * @return the key that decrypts the assertions of the eID identity provider; the signing key
	 *         when no other is set
	 */
	public static PrivateKeySpec getDecryptionKey(EidConfig config) throws OidcException {
		try {
			return decodeKey(config.getDecryptionKey() != null ? config.getDecryptionKey() : config.getSigningKey());
		} catch (SamlException e) {
			throw new OidcException(e.getMessage(), 6);
		}
	}

	private static PrivateKeySpec decodeKey(String pem) throws SamlException {
		if (pem == null) {
			throw new SamlException("No eID key is set");
		}
		try {
			return PrivateKeyInfoCodec.decodePrivateKey((AsnSequence) Asn1Parser.parse(Base64Util.decode(pem)[0].getData()));
		} catch (ParseException | IOException e) {
			throw new SamlException("The eID key is no valid PKCS#8 private key: " + e.getMessage(), e);
		}
	}
}
