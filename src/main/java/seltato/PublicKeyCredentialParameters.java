/*
 * Wraps one COSE algorithm as a credential parameter; toMap gives {type: "public-key", alg: code},
 * for example alg -7 for ES256, and needs a non-null algorithm.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

public class PublicKeyCredentialParameters {
	private CoseAlgorithm algorithm;

	public PublicKeyCredentialParameters(final CoseAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public static String getType() {
		return "public-key";
	}

	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put("type", getType());
		map.put("alg", algorithm.getValue());

		return map;
	}

	@Override
	public String toString() {
		return "alg: " + algorithm.toString() + "(" + algorithm.getValue() + ")";
	}

}
