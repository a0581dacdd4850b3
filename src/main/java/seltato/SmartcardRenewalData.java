package seltato;

import java.util.Map;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.user.bo.IdProfile;

/**
 * What a remote SecPKI server returns for a smartcard renewal code: the serial number of the card
 * to renew, the card, its owner's ID profile, its smartcard profile and the certificate profiles
 * of that smartcard profile.
 */
public class SmartcardRenewalData {

	private final String serialNumberToRenew;
	private final Smartcard smartcard;
	private final IdProfile idProfile;
	private final SmartcardProfile smartcardProfile;
	private final Map<SmartCrdCertProf, CertProfile> certProfiles;

	public SmartcardRenewalData(String serialNumberToRenew, Smartcard smartcard, IdProfile idProfile,
			SmartcardProfile smartcardProfile, Map<SmartCrdCertProf, CertProfile> certProfiles) {
		this.serialNumberToRenew = serialNumberToRenew;
		this.smartcard = smartcard;
		this.idProfile = idProfile;
		this.smartcardProfile = smartcardProfile;
		this.certProfiles = certProfiles;
	}

	public String getSerialNumberToRenew() {
		return serialNumberToRenew;
	}

	public Smartcard getSmartcard() {
		return smartcard;
	}

	public IdProfile getIdProfile() {
		return idProfile;
	}

	public SmartcardProfile getSmartcardProfile() {
		return smartcardProfile;
	}

	public Map<SmartCrdCertProf, CertProfile> getCertProfiles() {
		return certProfiles;
	}
}
