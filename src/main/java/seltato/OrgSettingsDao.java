package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.FidoSettings;

/**
 * Data access for the FIDO settings of the organisations.
 */
public class OrgSettingsDao extends AbstractDao<FidoSettings> {

	public OrgSettingsDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected FidoSettings create() {
		return new FidoSettings();
	}

	/** @return the settings of the organisation; the defaults when none are stored */
	public FidoSettings loadSettings(Long orgId, Connection connection) throws SQLException, ServiceException {
		FidoSettings pattern = new FidoSettings();
		pattern.setOrgId(orgId);
		List<FidoSettings> found = findByExample(pattern, connection);
		if (!found.isEmpty()) {
			return found.get(0);
		}
		// Unfinished registrations live 5 minutes, the updater wakes up hourly, the metadata is
		// updated when the BLOB says so, and every authenticator is accepted.
		FidoSettings defaults = new FidoSettings();
		defaults.setOrgId(orgId);
		defaults.setRegTimeout(300L);
		defaults.setThreadSleep(3600L);
		defaults.setMdUpdateInterval(0L);
		defaults.setUserVerification(UserVerificationRequirement.PREFERRED.getValue());
		defaults.setAttConveyancePref(AttestationConveyance.NONE.getValue());
		defaults.setAllowEd25519(Boolean.TRUE);
		defaults.setAllowAttTypeNone(Boolean.TRUE);
		defaults.setAllowAttTypeBasic(Boolean.TRUE);
		defaults.setAllowAttTypeAttCa(Boolean.TRUE);
		defaults.setAllowAttTypeSelf(Boolean.TRUE);
		defaults.setAllowAttTypeAnnCa(Boolean.TRUE);
		defaults.setOnlyDevicesWithMD(Boolean.FALSE);
		defaults.setOnlyFidoCertified(Boolean.FALSE);
		return defaults;
	}

	public void saveSettings(FidoSettings settings, Connection connection) throws SQLException, ServiceException, FieldValidationException {
		if (settings.getId() == null) {
			insert(settings, connection);
		} else {
			update(settings, connection);
		}
	}
}
