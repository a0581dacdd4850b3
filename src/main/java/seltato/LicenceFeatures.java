/*
 * Holds an immutable, sorted copy of the licensed feature names and answers each named check with
 * one exact, case-sensitive lookup in it; the checks differ only in the name they test.
 */
package seltato;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The features a licence grants, each by its name. A feature is on only when the licence in force
 * names it; without a valid licence the set is empty and every feature is off.
 */
public class LicenceFeatures {

	private final Set<String> features;

	public LicenceFeatures(Set<String> features) {
		// Copying into a TreeSet sorts the names, so getFeatureNames lists them in order, and
		// detaches the set from the caller's. A null set or a null name throws
		// NullPointerException here.
		this.features = Collections.unmodifiableSet(new TreeSet<>(features));
	}

	public boolean has(String feature) {
		return features.contains(feature);
	}

	/**
	 * Returns the unmodifiable view itself, so callers can read the licence but not change it.
	 */
	public Set<String> getFeatureNames() {
		return features;
	}

	public boolean allowsSoftKeyCreation() { return has("SOFT_KEY_CREATION"); }
	public boolean hasCsmOption() { return has("CSM"); }
	/** The DocuSign signature appliance option. */
	public boolean f() { return has("DOCUSIGN"); }
	public boolean hasSignMeOption() { return has("SIGN_ME"); }
	public boolean hasSignatureImageOption() { return has("SIGNATURE_IMAGE"); }
	/**
	 * hasSignaturePortal, isSignaturePortalEnabled and isSignaturePortalLicensed all test
	 * SIGNATURE_PORTAL, so they always agree. SIGNATURE_PORTAL_ADDON and SIGNATURE_PORTAL_ARCHIVE
	 * are separate names.
	 */
	public boolean hasSignaturePortal() { return has("SIGNATURE_PORTAL"); }
	public boolean hasSwisscomOption() { return has("SWISSCOM"); }
	/**
	 * Each of the three action type checks needs its own name; ACTION_TYPE_20 does not cover 22 or
	 * 23.
	 */
	public boolean isActionTypeLicensed20() { return has("ACTION_TYPE_20"); }
	public boolean isActionTypeLicensed22() { return has("ACTION_TYPE_22"); }
	public boolean isActionTypeLicensed23() { return has("ACTION_TYPE_23"); }
	public boolean isApiLicensed() { return has("API"); }
	public boolean isAuthenticationServerLicensed() { return has("AUTHENTICATION_SERVER"); }
	public boolean isAutoSigPosEnabled() { return has("AUTO_SIG_POS"); }
	public boolean isCertGenEnabled() { return has("CERT_GEN"); }
	public boolean isCertServiceManagerEnabled() { return has("CERT_SERVICE_MANAGER"); }
	public boolean isEidEnabled() { return has("EID"); }
	public boolean isFixedSignatureReminderLicensed() { return has("FIXED_SIGNATURE_REMINDER"); }
	public boolean isFormEditorEnabled() { return has("FORM_EDITOR"); }
	public boolean isFormPlusEnabled() { return has("FORM_PLUS"); }
	public boolean isFormsEnabled() { return has("FORMS"); }
	public boolean isIdServerLicensed() { return has("ID_SERVER"); }
	public boolean isLoginOptional() { return has("LOGIN_OPTIONAL"); }
	public boolean isMailOtpEnabled() { return has("MAIL_OTP"); }
	public boolean isMobileAuthEnabled() { return has("MOBILE_AUTH"); }
	public boolean isMobileLicensed() { return has("MOBILE"); }
	public boolean isMultipleOrgsEnabled() { return has("MULTIPLE_ORGS"); }
	public boolean isOidcEnabled() { return has("OIDC"); }
	/**
	 * OIDC_IDENTITY_PROVIDER and OIDC_IDP are distinct names, so a licence may turn on one without
	 * the other. The same holds for the two SAML identity provider names below.
	 */
	public boolean isOidcIdentityProviderEnabled() { return has("OIDC_IDENTITY_PROVIDER"); }
	public boolean isOidcIdpEnabled() { return has("OIDC_IDP"); }
	public boolean isPasswordAccessPassLoginEnabled() { return has("PASSWORD_ACCESS_PASS_LOGIN"); }
	public boolean isPinAccountPluginEnabled() { return has("PIN_ACCOUNT_PLUGIN"); }
	public boolean isPortalLicensed() { return has("PORTAL"); }
	public boolean isRemoteSignatureEnabled() { return has("REMOTE_SIGNATURE"); }
	public boolean isSamlIdentityProviderEnabled() { return has("SAML_IDENTITY_PROVIDER"); }
	public boolean isSamlIdpEnabled() { return has("SAML_IDP"); }
	public boolean isSamlServiceProviderEnabled() { return has("SAML_SERVICE_PROVIDER"); }
	public boolean isSecSignerEnabled() { return has("SEC_SIGNER"); }
	public boolean isSecSignerWebRunEnabled() { return has("SEC_SIGNER_WEB_RUN"); }
	/**
	 * SHIBBOLETH_ADDON and SHIBBOLETH are checked separately, and neither implies the other.
	 */
	public boolean isShibbolethAddonLicensed() { return has("SHIBBOLETH_ADDON"); }
	public boolean isShibbolethIncluded() { return has("SHIBBOLETH"); }
	public boolean isSignaturePortalAddonEnabled() { return has("SIGNATURE_PORTAL_ADDON"); }
	public boolean isSignaturePortalArchiveEnabled() { return has("SIGNATURE_PORTAL_ARCHIVE"); }
	public boolean isSignaturePortalEnabled() { return has("SIGNATURE_PORTAL"); }
	public boolean isSignaturePortalLicensed() { return has("SIGNATURE_PORTAL"); }
	public boolean isSignatureValidatorAllowed() { return has("SIGNATURE_VALIDATOR"); }
	/**
	 * Both TYPO3 checks test the same name, so they always return the same answer.
	 */
	public boolean isTypo3AddonAvailable() { return has("TYPO3_ADDON"); }
	public boolean isTypo3AddonRegistered() { return has("TYPO3_ADDON"); }
	public boolean isUploadDocumentsEnabled() { return has("UPLOAD_DOCUMENTS"); }
	public boolean isUserContingentEnabled() { return has("USER_CONTINGENT"); }
	/**
	 * WORKFLOW_MAIL_INBOX is its own name, so the mail inbox check can be true while WORKFLOW is
	 * not.
	 */
	public boolean isWorkflowEnabled() { return has("WORKFLOW"); }
	public boolean isWorkflowMailInboxEnabled() { return has("WORKFLOW_MAIL_INBOX"); }
}
