package seltato;

import welroren.pintan.bo.PinTanAdmin;

/**
 * Creates PIN/TAN settings that are not stored, e.g. to generate a secret of a given form.
 */
public final class PinTanAdminFactory {

	private PinTanAdminFactory() {
	}

	/**
	 * @param adminType the kind of PIN the settings are for; 0 for generated secrets, which need
	 *            no stored settings of the organisation
	 */
	public static PinTanAdmin createAdmin(int adminType, Long orgId) {
		PinTanAdmin admin = new PinTanAdmin();
		admin.setOrgId(orgId);
		admin.setAttribute("policyTypeId", adminType);
		return admin;
	}
}
