package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ExtLdapDir;

/** Whether an LDAP directory is enabled for a use case (profile data 5, account creation 6 ...), see ExtLdapDir. */
public class LdapProfileChecker {

	private final RequestContext context;
	private final DaoSettings settings;

	public LdapProfileChecker(RequestContext context, DaoSettings settings) {
		this.context = context;
		this.settings = settings;
	}

	/** Whether the directory exists and is enabled for the use case. */
	public boolean isEnabledFor(Long ldapDirId, int useCase, Connection connection) throws ServiceException {
		if (ldapDirId == null)
			return false;
		try {
			ExtLdapDir dir = new ExtLdapDirDao(context, settings).findById(ldapDirId, connection);
			return dir != null && dir.isUseCaseEnabled(useCase);
		} catch (SQLException e) {
			throw new ServiceException("Cannot read the LDAP directory " + ldapDirId + ": " + e.getMessage(), e);
		}
	}

	public boolean checkProfile(Long ldapDirId, int useCase, Connection connection) throws ServiceException {
		return isEnabledFor(ldapDirId, useCase, connection);
	}

	public boolean isUseCaseEnabled(Long ldapDirId, int useCase, Connection connection) throws ServiceException {
		return isEnabledFor(ldapDirId, useCase, connection);
	}
}
