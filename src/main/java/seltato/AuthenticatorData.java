/*
 * Decodes a raw authenticator-data byte array into its fields. The fixed part is a 32-byte
 * relying-party hash, a flags byte and a 4-byte sign count. Flags decide whether attested
 * credential data and CBOR extensions follow. The variable-length public key and extensions have
 * no length prefix, so their ends are found from how many bytes a CBOR reader consumes. Instances
 * come only from the static parse, and the optional fields stay null when their flag is clear.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class AuthenticatorData {
	private ByteKey rpIdHash;
	private boolean hasExtensionData;
	private boolean hasAttestedCredentialData;
	private boolean userVerified;
	private boolean userPresent;
	private long signCount;
	private ByteKey aaguid;
	private ByteKey credentialId;
	private Map<Long, Object> credentialPublicKey;
	private ByteKey extensionData;

	/**
	 * Holds the whole input array given to parse, while the other byte fields hold slices of it.
	 */
	private ByteKey rawData;

	private AuthenticatorData() {
	}

	/**
	 * Any exception inside, including out-of-range copies on a short array or the length check
	 * below, is logged with the input in hex and rethrown as IllegalArgumentException.
	 */
	public static AuthenticatorData parse(final byte[] bytes) {
		final AuthenticatorData data = new AuthenticatorData();
		try {
			data.rawData = new ByteKey(bytes);

			final byte[] rpIdHash = new byte[32];
			System.arraycopy(bytes, 0, rpIdHash, 0, rpIdHash.length);
			data.rpIdHash = new ByteKey(rpIdHash);

			// Flag bits: 0x01 user present, 0x04 user verified, 0x40 attested credential data
			// follows, 0x80 extensions follow; for example 0x45 sets UP, UV and AT.
			final int flags = Byte.toUnsignedInt(bytes[32]);
			data.userPresent = (flags & 0x01) > 0;
			data.userVerified = (flags & 0x04) > 0;
			data.hasAttestedCredentialData = (flags & 0x40) > 0;
			data.hasExtensionData = (flags & 0x80) > 0;

			final byte[] signCount = new byte[4];
			System.arraycopy(bytes, 32 + 1, signCount, 0, signCount.length);
			data.signCount = ArrayUtil.toLong(signCount);

			// Counts the attested-credential bytes after the 37-byte fixed header, so the
			// extensions start at offset 37 + nextPos.
			int nextPos = 0;
			if (data.hasAttestedCredentialData) {
				final byte[] aaguid = new byte[16];
				System.arraycopy(bytes, 32 + 1 + 4, aaguid, 0, aaguid.length);
				data.aaguid = new ByteKey(aaguid);

				final byte[] credentialLengthBytes = new byte[2];
				System.arraycopy(bytes, 32 + 1 + 4 + 16, credentialLengthBytes, 0, credentialLengthBytes.length);
				final int credentialLength = ArrayUtil.toInt(credentialLengthBytes);

				final byte[] credentialIdBytes = new byte[credentialLength];
				System.arraycopy(bytes, 32 + 1 + 4 + 16 + 2, credentialIdBytes, 0, credentialIdBytes.length);
				data.credentialId = new ByteKey(credentialIdBytes);

				final byte[] keyBytes = new byte[bytes.length - (32 + 1 + 4 + 16 + 2 + credentialLength)];
				System.arraycopy(bytes, 32 + 1 + 4 + 16 + 2 + credentialLength, keyBytes, 0, keyBytes.length);
				// The available() count before and after reading the COSE key gives the number of
				// bytes the key used.
				final ByteArrayInputStream keyIs = new ByteArrayInputStream(keyBytes);
				final int beforeKey = keyIs.available();
				data.credentialPublicKey = PublicKeyCose.readCborMap(new CborReader(keyIs));
				final int afterKey = keyIs.available();

				final byte[] extensions = new byte[beforeKey - afterKey];
				System.arraycopy(bytes, 32 + 1 + 4 + 16 + 2 + credentialLength, extensions, 0, extensions.length);
				// Example: a 64-byte ID and a 77-byte key give nextPos = 16 + 2 + 64 + 77 = 159,
				// so extensions start at offset 196.
				nextPos = 16 + 2 + credentialLength + extensions.length;
			}

			int extensionsSize = 0;
			if (data.hasExtensionData) {
				final byte[] extensionsData = new byte[bytes.length - (32 + 1 + 4 + nextPos)];
				System.arraycopy(bytes, 32 + 1 + 4 + nextPos, extensionsData, 0, extensionsData.length);
				data.extensionData = new ByteKey(extensionsData);
				final ByteArrayInputStream is = new ByteArrayInputStream(extensionsData);
				final int beforeExtension = is.available();
				int afterExtension = 0;

				// Reads CBOR objects until readObject returns null, and the bytes consumed are the
				// extension size; if reading throws, afterExtension stays 0 and the whole
				// remainder counts as extensions.
				final CborReader reader = new CborReader(is);
				try {
					while (reader.readObject() != null) {
					}
					afterExtension = is.available();
				} catch (final Exception ex) {
					Log.exception(ex);
					Log.warn("Can't read auth data extensions");

				}
				extensionsSize = beforeExtension - afterExtension;
			}

			// Only bytes left over beyond the parsed structure are rejected here.
			final int expectedLength = 32 + 1 + 4 + nextPos + extensionsSize;
			if (bytes.length > expectedLength) {
				throw new IllegalArgumentException(
						"AuthData has size of " + bytes.length + " but the expected size is " + expectedLength + ".");
			}

			return data;
		} catch (final Exception ex) {
			Log.error("Could not parse the authData object: " + HexEncoder.encode(bytes));
			throw new IllegalArgumentException("Parsing FIDO authData failed: " + ex);
		}
	}

	public ByteKey getRpIdHash() {
		return rpIdHash;
	}

	public boolean isUserVerified() {
		return userVerified;
	}

	public long getSignCount() {
		return signCount;
	}

	public ByteKey getAaguid() {
		return aaguid;
	}

	public ByteKey getCredentialId() {
		return credentialId;
	}

	public Map<Long, Object> getCredentialPublicKey() {
		return credentialPublicKey;
	}

	public ByteKey getExtensionData() {
		return extensionData;
	}

	public ByteKey getRawData() {
		return rawData;
	}

	/**
	 * Shows the flags as ED/AT/UV/UP, optional byte fields in Base64, and public-key entries whose
	 * values are Long or byte[]; other value types show only their key.
	 */
	@Override
	public String toString() {
		String result = "[";
		result += "ED:" + hasExtensionData + ", ";
		result += "AT:" + hasAttestedCredentialData + ", ";
		result += "UV:" + userVerified + ", ";
		result += "UP:" + userPresent + ", ";
		result += "SignCount:" + signCount + ", ";
		if (aaguid != null) {
			result += "AAGUID:" + Base64Codec.encode(aaguid.getBytes()) + ", ";
		}
		if (credentialId != null) {
			result += "credentialId:" + Base64Codec.encode(credentialId.getBytes()) + ", ";
		}
		if (rpIdHash != null) {
			result += "rpIdHash:" + Base64Codec.encode(rpIdHash.getBytes()) + ", ";
		}
		if (credentialPublicKey != null && !credentialPublicKey.isEmpty()) {
			result += "publicKey: [";
			for (final Map.Entry<Long, Object> entry : credentialPublicKey.entrySet()) {
				result += entry.getKey() + ":";
				if (entry.getValue() instanceof Long) {
					result += entry.getValue() + ";";
				} else if (entry.getValue() instanceof byte[]) {
					result += Base64Codec.encode((byte[]) entry.getValue()) + ";";
				}
			}
			result += "]";
		}

		result += "]";
		return result;
	}

}
