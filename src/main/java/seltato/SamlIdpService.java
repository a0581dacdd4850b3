package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * The SAML identity provider an organisation configured under a name, for the SAML identity
 * broker: its settings, the users it logs in and the attributes it asserts about them.
 */
public class SamlIdpService {

	/** A sent authentication request that waits for its response. */
	public static final class SamlRequestInfo {
		public final String requestId;
		public final String idpName;
		public final Long orgId;
		public final Date sentOn;
		public final boolean testLogin;

		SamlRequestInfo(AuthnRequestRegistry.PendingRequest request) {
			this.requestId = request.requestId;
			this.idpName = request.identityProvider;
			this.orgId = request.orgId;
			this.sentOn = request.sentDate;
			this.testLogin = request.testLogin;
		}
	}

	/** The last verified response of a test login, by identity provider ID. */
	private static final Map<Long, SamlResponse> TEST_RESPONSES = new ConcurrentHashMap<>();

	private final Long orgId;
	private SamlIdentityProv identityProvider;

	/**
	 * Loads the identity provider with this name of the organisation; when there is none, or it
	 * can't be loaded, {@link #getIdentityProvider()} gives null.
	 */
	public SamlIdpService(Long orgId, Connection connection, String idpName) {
		this.orgId = orgId;
		SamlIdentityProv pattern = new SamlIdentityProv();
		pattern.setName(idpName);
		pattern.setOrgId(orgId);
		try {
			List<SamlIdentityProv> found = new AbstractDao<SamlIdentityProv>(RequestContext.getInstance(), null) {
				@Override
				protected SamlIdentityProv create() {
					return new SamlIdentityProv();
				}
			}.findByExample(pattern, connection);
			identityProvider = found.isEmpty() ? null : found.get(0);
		} catch (SQLException e) {
			Log.error(e, "Can't load the SAML IdP '" + idpName + "' of org " + orgId);
		}
	}

	public SamlIdentityProv getIdentityProvider() {
		return identityProvider;
	}

	/** @return our entity ID towards this identity provider: the URL of our SP metadata for it */
	public static String buildServiceProviderEntityId(Long orgId, String idpName) {
		return StringUtils.removeTrailing(OrgConfigService.getBaseUrl(orgId), "/") + "/SamlServiceProviderMeta/" + idpName;
	}

	/** @return the pending request with this ID, which is then answered; null when unknown */
	public static SamlRequestInfo findRequestInfo(String requestId) {
		AuthnRequestRegistry.PendingRequest request = AuthnRequestRegistry.findRequest(requestId);
		return request == null ? null : new SamlRequestInfo(request);
	}

	/** Keeps the response of a test login, for the administrator to look at. */
	public static void recordVerifiedResponse(Long idpId, SamlResponse response) {
		TEST_RESPONSES.put(idpId, response);
	}

	/** @return the SecSign ID with this name in the organisation, or null */
	public SecSignID findSecSignIdByUsername(String userName, Connection connection) throws OidcException {
		try {
			return new SecSignIdDao(RequestContext.getInstance(), null).findByName(userName, orgId, true, connection);
		} catch (Exception e) {
			Log.error(e);
			throw new OidcException("Can't look up the SecSign ID '" + userName + "': " + e.getMessage(), 6);
		}
	}

	/** Creates a SecSign ID for a user the identity provider logged in for the first time. */
	public SecSignID createSecSignId(String userName, Connection connection) throws OidcException {
		try {
			RequestContext.getInstance().getSecPkiService().createSecSignId(userName, orgId, new IdProfile(), true, null, false, userName, true, null, connection);
		} catch (Exception e) {
			Log.error(e);
			throw new OidcException("Can't create the SecSign ID '" + userName + "': " + e.getMessage(), 6);
		}
		SecSignID created = findSecSignIdByUsername(userName, connection);
		if (created == null) {
			throw new OidcException("The new SecSign ID '" + userName + "' can't be found", 6);
		}
		return created;
	}

	/**
	 * Writes the attributes the identity provider asserted into the user's profile, as the
	 * provider's attrFor* settings map them; attributes the response lacks stay as they are.
	 */
	public void applySamlAttributes(SecSignID secSignId, SamlResponse response, Connection connection)
			throws SQLException, ServiceException, FieldValidationException {
		IdProfileDao dao = new IdProfileDao(RequestContext.getInstance(), null);
		IdProfile profile = dao.findByUserId(secSignId.getUserIdId(), connection);
		if (profile == null || identityProvider == null) {
			return;
		}
		SamlIdentityProv idp = identityProvider;
		String value;
		if ((value = valueOf(response, idp.getAttrForFirstName())) != null) profile.setFirstName(value);
		if ((value = valueOf(response, idp.getAttrForLastName())) != null) profile.setLastName(value);
		if ((value = valueOf(response, idp.getAttrForEmail())) != null) profile.setEmailAddress(value);
		if ((value = valueOf(response, idp.getAttrForDepartment())) != null) profile.setDepartment(value);
		if ((value = valueOf(response, idp.getAttrForCompany())) != null) profile.setCompanyName(value);
		if ((value = valueOf(response, idp.getAttrForCountry())) != null) profile.setCountry(value);
		if ((value = valueOf(response, idp.getAttrForState())) != null) profile.setState(value);
		if ((value = valueOf(response, idp.getAttrForLocation())) != null) profile.setCity(value);
		if ((value = valueOf(response, idp.getAttrForUpn())) != null) profile.setUserPrincipalName(value);
		if ((value = valueOf(response, idp.getAttrForAdGuid())) != null) profile.setAdObjectGUID(value);
		if ((value = valueOf(response, idp.getAttrForAdSid())) != null) profile.setAdObjectSid(value);
		dao.update(profile, connection);
	}

	private static String valueOf(SamlResponse response, String attributeName) {
		return StringUtils.isEmpty(attributeName) ? null : response.getAttribute(attributeName);
	}
}
