package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.RemSigProvType;

/**
 * The types of the remote signature providers (RemSigProvType rows) and what each type is:
 * 1 and 2 sign-me, 3 and 4 Swisscom (with TLS client authentication), 5 the DocuSign signature
 * appliance.
 */
public class RemSigProvTypes extends AbstractDao<RemSigProvType> {

	public RemSigProvTypes(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected RemSigProvType create() {
		return new RemSigProvType();
	}

	public List<RemSigProvType> findTypes(RemSigProvType pattern, Connection connection) throws SQLException, ServiceException {
		return findByExample(pattern, connection);
	}

	private static int id(Number type) {
		return type == null ? 0 : type.intValue();
	}

	public static boolean isSignMe(Number type) {
		return id(type) == 1 || id(type) == 2;
	}

	public static boolean isSwisscom(Number type) {
		return id(type) == 3 || id(type) == 4;
	}

	public static boolean usesTlsAuth(Number type) {
		return isSwisscom(type);
	}

	public static boolean isKnownType(Number type) {
		return id(type) >= 1 && id(type) <= 5;
	}

	public static String getTypeName(Number type) {
		return isSignMe(type) ? "sign-me" : isSwisscom(type) ? "swisscom" : id(type) == 5 ? "docusign-dsa" : "unknown (" + type + ")";
	}
}
