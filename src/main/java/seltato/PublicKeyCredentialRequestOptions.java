/*
 * Carries the options for an authentication request and renders them as a map nested under
 * "publicKey", the layout PublicKeyCredentialOptions.parse reads back.
 */
package seltato;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PublicKeyCredentialRequestOptions extends PublicKeyCredentialOptions {
	private final String challenge;
	private final Long timeout;
	private final String rpId;
	private final List<CredentialDescriptor> allowCredentials;
	private UserVerificationRequirement userVerification;

	public PublicKeyCredentialRequestOptions(final String challenge, final Long timeout,
			final String rpId, final List<CredentialDescriptor> allowCredentials,
			final UserVerificationRequirement userVerification) {
		super();
		this.challenge = challenge;
		this.timeout = timeout;
		this.rpId = rpId;
		this.allowCredentials = allowCredentials;
		this.userVerification = userVerification;
	}

	/**
	 * The challenge is always written, even when null, while rpId, userVerification, timeout and
	 * allowCredentials are left out when null. Each allowed credential becomes its
	 * CredentialDescriptor map, with the ID in Base64 and transports only when present.
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put("challenge", challenge);
		if (rpId != null) {
			map.put("rpId", rpId);
		}
		if (userVerification != null) {
			map.put("userVerification", userVerification.getValue());
		}
		if (timeout != null) {
			map.put("timeout", timeout);
		}
		if (allowCredentials != null) {
			final List<Object> allowCredentialsList = new LinkedList<>();
			for (final CredentialDescriptor cred : allowCredentials) {
				allowCredentialsList.add(cred.toMap());
			}
			map.put("allowCredentials", allowCredentialsList);
		}

		final Map<String, Object> rootMap = new HashMap<>();
		rootMap.put("publicKey", map);
		return rootMap;
	}

	/**
	 * A null allowCredentials prints as empty brackets, the same as an empty list.
	 */
	@Override
	public String toString() {
		String allowCredentialsStr = "[";
		if (allowCredentials != null) {
			for (final CredentialDescriptor param : allowCredentials) {
				allowCredentialsStr += param + "; ";
			}
		}
		allowCredentialsStr += "]";

		return "PublicKeyCredentialRequestOptions[" + "rpId=" + rpId + ", challenge=" + challenge
				+ ", timeout=" + timeout + ", userVerification="
				+ (userVerification != null ? userVerification.getValue() : null)
				+ " ,allowCredentials=" + allowCredentialsStr + "]";
	}

	/**
	 * Compares by identity against REQUIRED, so a null setting gives false.
	 */
	@Override
	public boolean requiresUserVerification() {
		return (UserVerificationRequirement.REQUIRED == userVerification);
	}

}
