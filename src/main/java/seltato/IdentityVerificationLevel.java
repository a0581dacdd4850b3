package seltato;

/**
 * The identity verification state of a remote signer as the signature provider reports it.
 */
public enum IdentityVerificationLevel {
	UNVERIFIED,
	LAWFULLY_VERIFIED_HIGH;

	/**
	 * The level of the given name (case ignored), or null for null or an unknown name.
	 */
	public static IdentityVerificationLevel parse(String name) {
		if (name == null) {
			return null;
		}
		for (IdentityVerificationLevel level : values()) {
			if (level.name().equalsIgnoreCase(name.trim())) {
				return level;
			}
		}
		return null;
	}
}
