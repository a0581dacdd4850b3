/*
 * Lets one sign unit act as a JSSE key manager under one fixed alias, so a TLS client can
 * authenticate with the unit's key and chain; no server alias is ever offered. Each alias query
 * reads the unit's current key, so once the unit is closed no alias is offered and the key comes
 * back null.
 */
package seltato;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.ParseException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Presents the key and certificate chain of a sign unit as the client certificate of outgoing TLS
 * connections.
 */
public class SignUnitAdapter extends X509ExtendedKeyManager {

	private static final String ALIAS = "signunit";

	private final SignUnit signUnit;

	public SignUnitAdapter(SignUnit signUnit) {
		this.signUnit = signUnit;
	}

	/**
	 * A key type fits when it is null, equals the key algorithm ignoring case ("rsa" fits an RSA
	 * key), or starts with EC while the key is EC ("EC_EC" fits); a closed unit fits nothing.
	 */
	private boolean fits(String keyType) {
		PrivateKey key = signUnit.getPrivateKey();
		return key != null && (keyType == null || keyType.equalsIgnoreCase(key.getAlgorithm())
				|| (keyType.startsWith("EC") && "EC".equals(key.getAlgorithm())));
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return fits(keyType) ? new String[] { ALIAS } : null;
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		for (String keyType : keyTypes) {
			if (fits(keyType)) {
				return ALIAS;
			}
		}
		return null;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
		return chooseClientAlias(keyTypes, issuers, null);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		if (!ALIAS.equals(alias)) {
			return null;
		}
		CertificateParser[] chain = signUnit.getCertificateChain();
		X509Certificate[] result = new X509Certificate[chain.length];
		// One certificate that fails to parse makes the whole chain null after logging, so no
		// partial chain is handed out.
		try {
			for (int i = 0; i < chain.length; i++) {
				result[i] = chain[i].getCertificate();
			}
		} catch (ParseException e) {
			Log.error(e);
			return null;
		}
		return result;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return ALIAS.equals(alias) ? signUnit.getPrivateKey() : null;
	}
}
