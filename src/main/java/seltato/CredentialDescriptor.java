/*
 * Describes one credential by its ID and an optional transport list, always of type "public-key",
 * for the allow and exclude lists of the options maps.
 */
package seltato;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CredentialDescriptor {
	private ByteKey id;
	private List<String> transports;

	public CredentialDescriptor(final ByteKey id,
			final List<String> transports) {
		super();
		this.id = id;
		this.transports = transports;
	}

	public static String getType() {
		return "public-key";
	}

	/**
	 * The ID is Base64-encoded through Base64Codec; transports is left out when null, but an empty
	 * list is still written.
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put("type", getType());
		map.put("id", Base64Codec.encode(id.getBytes()));
		if (transports != null) {
			map.put("transports", transports);

		}
		return map;
	}

	@Override
	public String toString() {
		String result = "";
		if (transports != null) {
			result += "transports: ";
			for (final String transport : transports) {
				result += transport + " ";
			}
			result += ", ";
		}
		result += "id: " + Base64Codec.encode(id.getBytes());
		return result;
	}

}
