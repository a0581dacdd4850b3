/*
 * Pairs each COSE algorithm with its integer code; fromValue scans the constants and returns null
 * for an unknown code such as -1.
 */
package seltato;

public enum CoseAlgorithm {
	ES256(-7), ES384(-35), ES512(-36), RS256(-257), RS384(-258), RS512(-259), RS1(-65535), PS256(-37), PS384(-38), PS512(
			-39), EdDSA(-8);

	private final int value;

	CoseAlgorithm(final int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static CoseAlgorithm fromValue(final int value) {
		for (final CoseAlgorithm t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return null;
	}

}
