package seltato;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.OidcClient;

/**
 * The server's settings as an OpenID Connect provider: the validity of the tokens it issues, the key
 * that signs them (an encrypted PKCS#8 file, jwt.key.file and jwt.key.password) and its key id. It
 * also issues the OAuth sessions with their authorization codes, and random bytes for tickets.
 */
public class JwtConfig {
	private static final SecureRandom random = new SecureRandom();
	private static JwtConfig instance;
	private PrivateKeyHolder privateKeyHolder;
	/** The authorization codes and access tokens issued, by their values, until they expire. */
	private final Map<String, Grant> grants = new ConcurrentHashMap<>();

	/**
	 * What an authorization code or access token was issued for: the OAuth session with its client,
	 * the user, the nonce of the authorization request, and the user's claims once the code is redeemed.
	 */
	static final class Grant {
		final OAuthSession session;
		final String user;
		final long expiry;
		String nonce;
		Map<String, Object> claims;

		Grant(OAuthSession session, String user, long expiry) {
			this.session = session;
			this.user = user;
			this.expiry = expiry;
		}
	}

	public static synchronized JwtConfig getInstance() {
		if (instance == null)
			instance = new JwtConfig();
		return instance;
	}

	public static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	private static ConfigProperties config() {
		return RequestContext.getInstance().getConfig();
	}

	/** Minutes a token stays valid (jwt.token.validity, 60 by default). */
	public long getTokenValidity() {
		return config().getInt("jwt.token.validity", 60);
	}

	public String getKeyId() {
		return config().get("jwt.key.id", "1");
	}

	public synchronized PrivateKeyHolder getPrivateKeyHolder() throws RestException {
		if (privateKeyHolder == null) {
			String file = config().get("jwt.key.file", null);
			if (file == null)
				throw new RestException("No signing key for tokens configured (jwt.key.file)", 500);
			try {
				privateKeyHolder = new PrivateKeyHolder(Files.readAllBytes(Paths.get(file)), config().get("jwt.key.password", ""), random);
			} catch (Exception e) {
				throw new RestException("Cannot load the signing key for tokens from " + file + ": " + e.getMessage(), 500, e);
			}
		}
		return privateKeyHolder;
	}

	/**
	 * A new OAuth session of the client for the authenticated user, with a fresh authorization code
	 * that expires after the token validity.
	 */
	public OAuthSession createSession(String secSignId, String externalGuid, String userName, OidcClient client, Boolean persistent, Long extLdapDirId) {
		Log.verbose("Issuing an authorization code for '" + (secSignId != null ? secSignId : userName) + "' at OIDC client " + client.getClientId()
				+ (externalGuid != null ? " (external GUID " + externalGuid + ", directory " + extLdapDirId + ")" : ""));
		OAuthSession session = new OAuthSession(HexEncoder.toHex(randomBytes(16)), client.getClientId(), HexEncoder.toHex(randomBytes(32)), null, client, persistent,
				System.currentTimeMillis() + getTokenValidity() * 60000L);
		putGrant(session.getAuthCode().getValue(), new Grant(session, secSignId != null ? secSignId : userName, session.getExpiry()));
		return session;
	}

	void putGrant(String value, Grant grant) {
		grants.values().removeIf(expired -> expired.expiry < System.currentTimeMillis());
		grants.put(value, grant);
	}

	/** The grant of an issued code or access token, or null when there is none or it expired. */
	Grant getGrant(String value) {
		Grant grant = value == null ? null : grants.get(value);
		if (grant != null && grant.expiry < System.currentTimeMillis()) {
			grants.remove(value);
			return null;
		}
		return grant;
	}
}
