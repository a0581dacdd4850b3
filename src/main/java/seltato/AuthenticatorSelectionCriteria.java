/*
 * Holds authenticator selection preferences and turns them into a string-keyed map with only the
 * non-null members, enum members written as their getValue strings.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorSelectionCriteria {
	private AuthenticatorAttachment authenticatorAttachment;
	private Boolean requireResidentKey;
	private UserVerificationRequirement userVerification;
	private String residentKey;

	public AuthenticatorSelectionCriteria(final AuthenticatorAttachment authenticatorAttachment,
			final Boolean requireResidentKey, final String residentKey,
			final UserVerificationRequirement userVerification) {
		this.authenticatorAttachment = authenticatorAttachment;
		this.requireResidentKey = requireResidentKey;
		this.userVerification = userVerification;
		this.residentKey = residentKey;
	}

	/**
	 * Unset members are left out rather than written as null, so an object built from all nulls
	 * yields an empty map; the keys match the JSON names that PublicKeyCredentialOptions.parse
	 * reads.
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		if (authenticatorAttachment != null) {
			map.put("authenticatorAttachment", authenticatorAttachment.getValue());
		}
		if (requireResidentKey != null) {
			map.put("requireResidentKey", requireResidentKey);
		}
		if (residentKey != null) {
			map.put("residentKey", residentKey);
		}
		if (userVerification != null) {
			map.put("userVerification", userVerification.getValue());
		}
		return map;
	}

	/**
	 * Unlike toMap, prints every member and shows "null" for unset ones.
	 */
	@Override
	public String toString() {
		return "[" + "authenticatorAttachment="
				+ (authenticatorAttachment != null ? authenticatorAttachment.getValue() : "null")
				+ ", requireResidentKey=" + requireResidentKey + ", userVerification="
				+ (userVerification != null ? userVerification.getValue() : "null") + ",residentKey=" + residentKey
				+ "]";
	}

	public AuthenticatorAttachment getAuthenticatorAttachment() {
		return authenticatorAttachment;
	}

	public UserVerificationRequirement getUserVerification() {
		return userVerification;
	}

}
