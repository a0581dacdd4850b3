/*
 * Carries the options for a registration request and renders them as nested maps under a single
 * "publicKey" key, matching the layout PublicKeyCredentialOptions.parse reads. Each member object
 * converts itself through its own toMap, and optional members appear only when set. It also
 * answers the user-verification question declared by the abstract base.
 */
package seltato;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PublicKeyCredentialCreationOptions extends PublicKeyCredentialOptions {
	private final PublicKeyCredentialRpEntity rp;
	private final String challenge;
	private final PublicKeyCredentialUserEntity user;
	private final List<PublicKeyCredentialParameters> pubKeyCredParams;
	private final Long timeout;
	private final AttestationConveyance attestation;
	private final AuthenticatorSelectionCriteria authenticatorSelection;
	private final List<CredentialDescriptor> excludeCredentials;

	public PublicKeyCredentialCreationOptions(final PublicKeyCredentialRpEntity rp, final String challenge,
			final PublicKeyCredentialUserEntity user,
			final List<PublicKeyCredentialParameters> pubKeyCredParams, final Long timeout,
			final AttestationConveyance attestation, final AuthenticatorSelectionCriteria authenticatorSelection,
			final List<CredentialDescriptor> excludeCredentials) {
		super();
		this.rp = rp;
		this.challenge = challenge;
		this.user = user;
		this.pubKeyCredParams = pubKeyCredParams;
		this.timeout = timeout;
		this.attestation = attestation;
		this.authenticatorSelection = authenticatorSelection;
		this.excludeCredentials = excludeCredentials;
	}

	/**
	 * rp, user and pubKeyCredParams are dereferenced unconditionally, so they must be non-null;
	 * timeout, attestation, authenticatorSelection and excludeCredentials are left out when null.
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put("rp", rp.toMap());
		map.put("challenge", challenge);
		map.put("user", user.toMap());
		// Keeps the given algorithm order as a list of per-parameter maps, each of the form {type:
		// public-key, alg: code}.
		final List<Object> pubKeyCredParamsList = new LinkedList<>();
		for (final PublicKeyCredentialParameters param : pubKeyCredParams) {
			pubKeyCredParamsList.add(param.toMap());
		}
		map.put("pubKeyCredParams", pubKeyCredParamsList);
		if (timeout != null) {
			map.put("timeout", timeout);
		}
		if (attestation != null) {
			map.put("attestation", attestation.getValue());
		}

		if (authenticatorSelection != null) {
			map.put("authenticatorSelection", authenticatorSelection.toMap());
		}
		if (excludeCredentials != null) {
			final List<Object> excludeCredentialsList = new LinkedList<>();
			for (final CredentialDescriptor cred : excludeCredentials) {
				excludeCredentialsList.add(cred.toMap());
			}
			map.put("excludeCredentials", excludeCredentialsList);
		}

		// Wraps the fields in an outer map, for example {publicKey: {rp: ..., challenge: ...}},
		// the same shape parse expects.
		final Map<String, Object> rootMap = new HashMap<>();
		rootMap.put("publicKey", map);
		return rootMap;
	}


	/**
	 * Null lists print as empty brackets.
	 */
	@Override
	public String toString() {
		String pubKeyCredParamsStr = "[";
		if (pubKeyCredParams != null) {
			for (final PublicKeyCredentialParameters param : pubKeyCredParams) {
				pubKeyCredParamsStr += param.toString() + " ";
			}
		}
		pubKeyCredParamsStr += "]";
		String excludeCredentialsStr = "[";
		if (excludeCredentials != null) {
			for (final CredentialDescriptor cred : excludeCredentials) {
				excludeCredentialsStr += cred + "; ";
			}
		}
		excludeCredentialsStr += "]";
		return "PublicKeyCredentialCreationOptions[" + "rp=" + rp + ", userEntity=" + user + ", challenge="
				+ challenge + ", timeout=" + timeout + ", AttestationConveyancePreference="
				+ (attestation != null ? attestation.getValue() : null) + ", AuthenticatorSelectionCriteria="
				+ authenticatorSelection + ", pubKeyCredParams=" + pubKeyCredParamsStr
				+ " ,excludeCredentials=" + excludeCredentialsStr + "]";
	}

	/**
	 * True only when selection criteria exist and their userVerification is REQUIRED; missing
	 * criteria, a missing value or any other value gives false.
	 */
	@Override
	public boolean requiresUserVerification() {
		return authenticatorSelection != null && authenticatorSelection.getUserVerification() != null
				&& (authenticatorSelection.getUserVerification() == UserVerificationRequirement.REQUIRED);
	}

}
