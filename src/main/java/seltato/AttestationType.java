/*
 * Translates each attestation kind into its wire-format name string; passing null throws
 * NullPointerException from the switch.
 */
package seltato;

public enum AttestationType {
	NONE, BASIC, ATTCA, SELF, AnonymizationCA;

	public static String toWireName(final AttestationType value) {
		switch (value) {
		case NONE:
			return "none";
		case BASIC:
			return "basic_full";
		case ATTCA:
			return "attca";
		case SELF:
			return "basic_surrogate";
		case AnonymizationCA:
			return "anonca";
		default:
			return "";
		}
	}

}
