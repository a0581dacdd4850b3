package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatus;

/**
 * The identity service of the server: looks up the SecSign IDs of an organisation, hands out the
 * IDs of new sessions and holds the authentication sessions that a login asks the SecSign ID's app
 * to confirm (states as in {@link SessionState}).
 */
public class SecPkiService implements OrgAccessService, FirebasePushQueueListener {

	private final Map<Long, SessionData> authSessions = new ConcurrentHashMap<>();
	private volatile FirebasePushQueue androidPushQueue;

	/** Sets the queue of push notifications to Android devices; the start sets it. */
	public void setAndroidPushSender(FirebasePushQueue androidPushQueue) {
		this.androidPushQueue = androidPushQueue;
	}

	/** The queue of push notifications to Android devices, null until the start sets it. */
	public FirebasePushQueue getStore() {
		return androidPushQueue;
	}

	public FirebasePushQueue getAndroidPushSender() {
		return getStore();
	}

	private volatile ApplePushSender iosPushSender;
	private volatile ApplePushSender macPushSender;

	/** Sets the senders of push notifications to the iOS and the macOS app; the start sets them. */
	public void setApplePushSenders(ApplePushSender iosPushSender, ApplePushSender macPushSender) {
		this.iosPushSender = iosPushSender;
		this.macPushSender = macPushSender;
	}

	/** The sender of push notifications to the iOS app, null until the start sets it. */
	public ApplePushSender getIosPushSender() {
		return iosPushSender;
	}

	/** The sender of push notifications to the macOS app, null until the start sets it. */
	public ApplePushSender getMacPushSender() {
		return macPushSender;
	}

	/** Null: the app's messages reach this server over HTTP (SecSignAppWebHandler), not on a socket of their own. */
	public SocketSession openSession(java.net.Socket socket) {
		return null;
	}

	/** Null: this service keeps no token log. */
	public SessionLog getTokens() {
		return null;
	}

	/** Null: this service keeps no session log; the sessions' states are in {@link #loadRecord}. */
	public SessionLog getLogs() {
		return null;
	}

	/** Drops all authentication sessions. */
	public void reset() {
		authSessions.clear();
	}

	/**
	 * Starts an authentication session for the SecSign ID, which its app is to confirm; error code 2
	 * if the organisation has no such SecSign ID.
	 */
	public AuthSession createAccount(String userId, Long orgId, String deviceId, InetAddress ipAddress, String clientName,
			String clientVersion, InetAddress otherAddress, String appName, String appVersion, boolean confirmImage,
			boolean confirmTAN, boolean requireAppIcon, AuthOptions authOptions, int authLevel, List<String> allowedTypes,
			List<TwoFactorAction> twoFactorActions, Connection connection) throws SeltaToException {
		if (!isRegistered(userId, orgId, connection))
			throw new SeltaToException("SecSign ID '" + userId + "' does not exist.", 2);
		long id;
		do {
			id = RequestContext.getSecureRandom().nextLong() & Long.MAX_VALUE;
		} while (id == 0 || authSessions.containsKey(id));
		int timeout = RequestContext.getInstance().getConfig().getAuthSessionTimeout().intValue();
		SessionData sessionData = new SessionData(orgId, id, -1, clientName, clientVersion, otherAddress, appName, userId, false,
				requireAppIcon, deviceId, ipAddress, null, confirmImage, timeout);
		if (authOptions != null)
			sessionData.setAuthOptions(authOptions);
		sessionData.setAuthLevel(authLevel);
		sessionData.setAllowedTypes(allowedTypes);
		authSessions.values().removeIf(s -> s.getExpirationTime() < System.currentTimeMillis());
		authSessions.put(id, sessionData);
		return new AuthSession(sessionData, false, null, null);
	}

	/** The state of the authentication session: invalid if unknown, expired once its time is up unconfirmed. */
	public SessionState loadRecord(long authSessionId, Long orgId) {
		SessionData data = authSessions.get(authSessionId);
		if (data == null)
			return new SessionState(8, null);
		if (data.getExpirationTime() < System.currentTimeMillis()) {
			data.changeState(1, 2);
			data.changeState(7, 2);
		}
		return new SessionState(data.getState(), data.getState() == 3 ? data.getSecSignId() : null);
	}

	/** Cancels the authentication session; false if it is unknown or already ended. */
	public boolean validateSession(long authSessionId, InetAddress ipAddress, String deviceId, Long orgId, Connection connection) {
		SessionData data = authSessions.get(authSessionId);
		return data != null && (data.changeState(1, 6) || data.changeState(7, 6));
	}

	public boolean verifyAccess(long authSessionId, InetAddress ipAddress, String deviceId, Long orgId, Connection connection) {
		return validateSession(authSessionId, ipAddress, deviceId, orgId, connection);
	}

	public boolean isRegistered(String userId, Long orgId, Connection connection) throws SeltaToException {
		try {
			return findSecSignId(userId, orgId, false, connection) != null;
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot look up SecSign ID '" + userId + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the SecSign ID of a new user of the org without a device (the app registers one later):
	 * the user, the ID, the profile (its e-mail address marked verified or not) and the status, active
	 * or locked. clientInfo names where the account came from; createdBy, if a user ID, the creator.
	 * Error code 35 if the name is taken.
	 */
	public void createSecSignId(String userName, Long orgId, IdProfile idProfile, boolean emailVerified, byte[] pushToken,
			boolean testAccount, String clientInfo, boolean active, Object createdBy, Connection con) throws SeltaToException {
		RequestContext context = RequestContext.getInstance();
		try {
			if (findSecSignId(userName, orgId, true, con) != null)
				throw new SeltaToException("The SecSign ID '" + userName + "' already exists.", 35);
			welroren.user.bo.UserId user = new welroren.user.bo.UserId();
			user.setOrgId(orgId);
			// the user ID type of SecSign ID accounts (4 is a PIN account)
			user.setUserIdTypeId(17L);
			new AbstractDao<welroren.user.bo.UserId>(context, null) {
				@Override
				protected welroren.user.bo.UserId create() {
					return new welroren.user.bo.UserId();
				}
			}.insert(user, con);
			SecSignID secSignId = new SecSignID();
			secSignId.setUserName(userName);
			secSignId.setOrgId(orgId);
			secSignId.setUserIdId(user.getId());
			secSignId.setDateCreated(new Date());
			secSignId.setPriorityCode(hashIds(java.util.Collections.emptySet(), 16));
			secSignId.setIsTestAccount(testAccount);
			secSignId.setAttribute("importedFrom", clientInfo);
			secSignId.setFreezeCount(0);
			secSignId.setCancelCount(0);
			secSignId.setPassIconIndex(RequestContext.getSecureRandom().nextInt(16));
			new SecSignIdDao(context, null).insert(secSignId, con);
			IdProfile profile = idProfile != null ? idProfile : new IdProfile();
			profile.setUserIdId(user.getId());
			profile.setSecSignId(userName);
			profile.setEmailAddressVerifd(emailVerified);
			IdProfileDao profiles = new IdProfileDao(context, null);
			if (profile.getId() == null)
				profiles.insert(profile, con);
			else
				profiles.update(profile, con);
			setUserStatus(secSignId, active ? 1 : 2, createdBy instanceof Long ? (Long) createdBy : null, null,
					"Created" + (clientInfo != null ? " for " + clientInfo : "") + ".", con);
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot create the SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Records a use of the type by the SecSign ID in its history and returns the record's ID, which
	 * labels what the use produces (a certificate request); error code 2 if the ID does not exist.
	 */
	public String loginId(String userName, int useTypeId, Long orgId, Connection con) throws SeltaToException {
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			if (secSignId == null)
				throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
			welroren.mobile.bo.SecSignIDUse use = new welroren.mobile.bo.SecSignIDUse();
			use.setSecSignIdId(secSignId.getSecSignIdId());
			use.setSecSignIdUseTypeId((long) useTypeId);
			use.setAttribute("dateCreated", new Date());
			new LoginHistoryService(RequestContext.getInstance(), null).insert(use, con);
			return String.valueOf(use.getId());
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot record the use of SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a software key: a new RSA key (of the profile's length, else 2048 bits) whose
	 * certificate the org's active root sign unit issues, for the subject that the profile and the
	 * given values make (see CertSubject), valid until validTo or for the profile's days (else a
	 * year); with it a PKCS#12 file under the password (a random one if none is given), which the
	 * result holds too. The result is labelled with the request ID. Error code 14 if the org has no
	 * active root sign unit.
	 */
	public GeneratedCertResult createSoftKey(Long certProfileId, String password, byte[] kdf2Seed, boolean addSoftKey, String fullName,
			String firstName, String lastName, String title, String company, String division, String email, String country,
			String state, String locality, String zipCode, String street, String userId, String[] altNames, byte[][] documents,
			Date validTo, String webRegCode, String webAuthCode, String webIdLetterCode, String certRequestId, byte[] content,
			String origin, boolean sendCipherKeyByEmail, Long orgId, Connection con) throws java.text.ParseException, CipherKeyException, SeltaToException {
		RequestContext context = RequestContext.getInstance();
		try {
			welroren.ca.certmanage.bo.CertProfile profile = new CertProfileDao(context, null).findById(certProfileId, con);
			welroren.secpki.bo.ActiveSoftSign active = new ActiveSoftSignDao(context, null).findActive(orgId, con);
			if (profile == null || active == null || active.getSignUnitId() == null)
				throw new SeltaToException("Org " + orgId + " has no active root sign unit or no certificate profile " + certProfileId + ".", 14);
			welroren.secpki.bo.SoftSignUnit pattern = new welroren.secpki.bo.SoftSignUnit();
			pattern.setSignUnitId(active.getSignUnitId());
			List<welroren.secpki.bo.SoftSignUnit> roots = new SigningUnitFactory(context, null).findByExample(pattern, con);
			if (roots.isEmpty() || roots.get(0).getPrivateKey() == null || roots.get(0).getCertificate() == null)
				throw new CipherKeyException("The root sign unit " + active.getSignUnitId() + " holds no RSA key with a certificate.");
			CertSubject names = new CertSubject(profile, firstName, lastName, title, company, division, country, state, locality, zipCode, street);
			DistinguishedName subject = new DistinguishedName();
			subject.setCommonName(StringUtils.isNotEmpty(fullName) ? fullName : names.getCommonName());
			if (names.getGivenName() != null) subject.setGivenName(names.getGivenName());
			if (names.getSurname() != null) subject.setSurname(names.getSurname());
			if (names.getOrganization() != null) subject.setOrganization(names.getOrganization());
			if (names.getOrganizationalUnit() != null) subject.setOrganizationalUnit(names.getOrganizationalUnit());
			if (names.getCountry() != null) subject.setCountry(names.getCountry());
			if (names.getState() != null) subject.setState(names.getState());
			if (names.getLocality() != null) subject.setLocality(names.getLocality());
			if (names.getStreetAddress() != null) subject.setStreet(names.getStreetAddress());
			if (StringUtils.isNotEmpty(email)) subject.setEmail(email);

			java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
			generator.initialize(profile.getRsaKeyLength() != null ? profile.getRsaKeyLength() : 2048, RequestContext.getRandom());
			java.security.KeyPair keyPair = generator.generateKeyPair();
			java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey) keyPair.getPublic();
			Date notBefore = new Date();
			Object validDays = profile.getAttribute("validDays");
			Date notAfter = validTo != null ? validTo
					: new Date(notBefore.getTime() + 86400000L * (validDays instanceof Number ? ((Number) validDays).longValue() : 365));
			CertificateParser issuer = new CertificateParser(roots.get(0).getCertificate());
			CertificateParser certificate = CertificateSigner.sign(publicKey.getModulus().toByteArray(),
					publicKey.getPublicExponent().toByteArray(), roots.get(0).getPrivateKey(), issuer, subject, notBefore, notAfter, true);

			String pin = password != null ? password : hashIds(java.util.Collections.emptySet(), 16);
			java.security.cert.CertificateFactory x509 = java.security.cert.CertificateFactory.getInstance("X.509");
			java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry(certRequestId != null ? certRequestId : "key", keyPair.getPrivate(), pin.toCharArray(),
					new java.security.cert.Certificate[] {
							x509.generateCertificate(new java.io.ByteArrayInputStream(certificate.getEncoded())),
							x509.generateCertificate(new java.io.ByteArrayInputStream(issuer.getEncoded())) });
			java.io.ByteArrayOutputStream pkcs12 = new java.io.ByteArrayOutputStream();
			store.store(pkcs12, pin.toCharArray());
			return new GeneratedCertResult(certRequestId, certificate.getEncoded(), pkcs12.toByteArray(), pin);
		} catch (SQLException | ServiceException | java.security.GeneralSecurityException | java.io.IOException e) {
			throw new SeltaToException("Cannot create the software key: " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the generated certificate as an active personal sign unit of the user in the org, its
	 * own ID as its sign unit ID.
	 */
	public void addSoftSignUnit(Long certProfileId, GeneratedCertResult certResult, Long orgId, Long userIdId, boolean sendMailOnly,
			List<String> addresses, String mobilePin, String email, String holderName, Connection con)
			throws ServiceException, java.io.IOException, java.text.ParseException, CipherKeyException {
		if (certResult.getCertificate() == null)
			throw new CipherKeyException("The generated result holds no certificate.");
		CertificateParser certificate = new CertificateParser(certResult.getCertificate());
		welroren.secpki.bo.SoftSignUnit unit = new welroren.secpki.bo.SoftSignUnit();
		unit.setOrgId(orgId);
		unit.setAttribute("userIdId", userIdId);
		unit.setAttribute("certificate", certResult.getCertificate());
		unit.setAttribute("certificateBytes", certResult.getCertificate());
		unit.setAttribute("holderName", holderName != null ? holderName : certificate.getSubject().getCommonName());
		unit.setAttribute("activationDate", new Date());
		unit.setActive(Boolean.TRUE);
		unit.setDigitalSeal(Boolean.FALSE);
		try {
			SigningUnitFactory units = new SigningUnitFactory(RequestContext.getInstance(), null);
			units.insert(unit, con);
			unit.setSignUnitId(unit.getId());
			units.update(unit, con);
		} catch (SQLException | FieldValidationException e) {
			throw new ServiceException("Cannot store the sign unit of user " + userIdId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * A random password by the password policy of the type for the org (see generatePin), or by
	 * the given policy.
	 */
	public String generatePassword(PinTanAdmin policy, int policyType, Long orgId, Connection con) {
		return generatePin(policy != null ? policy : PinTanAdminFactory.createAdmin(policyType, orgId));
	}

	/**
	 * Checks a new password of the user against the password policy of the type for the org: not
	 * empty, within the length bounds the policy sets, not the old password. True when it may be
	 * stored; a ServiceException names the rule it breaks.
	 */
	public boolean setPassword(String password, String oldPassword, String userName, String clientInfo, int policyType, Long orgId,
			Connection con) throws ServiceException {
		PinTanAdmin policy = PinTanAdminFactory.createAdmin(policyType, orgId);
		int length = password == null ? 0 : password.length();
		if (length == 0 || (policy.getMinPinLength() != null && length < policy.getMinPinLength())
				|| (policy.getMaxPinLength() != null && length > policy.getMaxPinLength()))
			throw new ServiceException("The password of '" + userName + "' does not have the length the password policy demands.");
		if (password.equals(oldPassword))
			throw new ServiceException("The new password of '" + userName + "' equals the old one.");
		return true;
	}

	/**
	 * Checks a PKCS#10 request against its certificate profile and issues its certificate. The
	 * request must be signed by its own key, and that key must have at least the profile's RSA key
	 * length; otherwise a CsrRejectedException gives the reasons, unless issue is set (an
	 * authorizer who may issue below the profile's limits). Without issue only the check runs and
	 * null is returned. The certificate has the request's subject (common name and organisational
	 * unit replaced where given), is valid from notBefore (else now) for the profile's days (else a
	 * year), and the org's active root sign unit issues it. For a soft key a new key of the profile's
	 * length is made instead and returned in a PKCS#12 file under the password; else the certificate
	 * is returned. The values that callers pass as null select nothing here.
	 */
	public GeneratedCertResult generateCertificate(long certProfileId, Object p2, byte[] pkcs10Csr, boolean softKey, Object p5,
			Object p6, Object p7, Object p8, Object p9, Object p10, String hsmConfig, Object p12, Object p13, Object p14,
			Object p15, Object p16, Object p17, Object p18, byte[][] extensions, Date notBefore, String notifyPerson,
			String orgUnit, String commonName, String softKeyPassword, byte[] genCertificate, String encoding, boolean issue,
			Long orgId, Connection con) throws ServiceException {
		RequestContext context = RequestContext.getInstance();
		try {
			welroren.ca.certmanage.bo.CertProfile profile = new CertProfileDao(context, null).findById(certProfileId, con);
			if (profile == null)
				throw new ServiceException("There is no certificate profile " + certProfileId + ".");
			CsrParser csr = new CsrParser(pkcs10Csr);
			List<String> reasons = new java.util.ArrayList<>();
			if (!csr.verifySignature())
				reasons.add("The request is not signed by the key it holds.");
			int keyLength = csr.getPublicKey().getModulus().bitLength();
			if (profile.getRsaKeyLength() != null && keyLength < profile.getRsaKeyLength())
				reasons.add("The RSA key has " + keyLength + " bits, the profile asks for " + profile.getRsaKeyLength() + ".");
			if (!reasons.isEmpty() && !issue)
				throw new CsrRejectedException("The request does not meet the certificate profile " + certProfileId + ".", reasons);
			if (!issue)
				return null;
			welroren.secpki.bo.ActiveSoftSign active = new ActiveSoftSignDao(context, null).findActive(orgId, con);
			welroren.secpki.bo.SoftSignUnit root = active == null || active.getSoftSignUnitId() == null ? null : new SigningUnitFactory(context, null).findById(active.getSoftSignUnitId(), con);
			if (root == null || root.getPrivateKey() == null || root.getCertificate() == null)
				throw new ServiceException("Org " + orgId + " has no active root sign unit that holds its key and certificate.");
			DistinguishedName subject = csr.getSubject();
			if (commonName != null) subject.setCommonName(commonName);
			if (orgUnit != null) subject.setOrganizationalUnit(orgUnit);
			Date from = notBefore != null ? notBefore : new Date();
			Object validDays = profile.getAttribute("validDays");
			Date until = new Date(from.getTime() + 86400000L * (validDays instanceof Number ? ((Number) validDays).longValue() : 365));
			java.security.KeyPair keyPair = null;
			java.security.interfaces.RSAPublicKey publicKey = csr.getPublicKey();
			if (softKey) {
				java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
				generator.initialize(profile.getRsaKeyLength() != null ? profile.getRsaKeyLength() : 2048, RequestContext.getRandom());
				keyPair = generator.generateKeyPair();
				publicKey = (java.security.interfaces.RSAPublicKey) keyPair.getPublic();
			}
			CertificateParser issuer = new CertificateParser(root.getCertificate());
			CertificateParser certificate = CertificateSigner.sign(publicKey.getModulus().toByteArray(),
					publicKey.getPublicExponent().toByteArray(), root.getPrivateKey(), issuer, subject, from, until, true);
			String label = "csr-" + certificate.getSerialNumber();
			if (!softKey)
				return new GeneratedCertResult(label, certificate.getEncoded());
			java.security.cert.CertificateFactory x509 = java.security.cert.CertificateFactory.getInstance("X.509");
			java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry(label, keyPair.getPrivate(), softKeyPassword.toCharArray(), new java.security.cert.Certificate[] {
					x509.generateCertificate(new java.io.ByteArrayInputStream(certificate.getEncoded())),
					x509.generateCertificate(new java.io.ByteArrayInputStream(issuer.getEncoded())) });
			java.io.ByteArrayOutputStream pkcs12 = new java.io.ByteArrayOutputStream();
			store.store(pkcs12, softKeyPassword.toCharArray());
			return new GeneratedCertResult(label, null, pkcs12.toByteArray());
		} catch (SQLException | java.text.ParseException | java.security.GeneralSecurityException | java.io.IOException e) {
			throw new ServiceException("Cannot issue the certificate of the request: " + e.getMessage(), e);
		}
	}

	/**
	 * Keeps the issued key: the PKCS#12 file of a soft key (opened with its password) goes into the
	 * soft key store as its file of the given name, and the certificate becomes a sign unit of the
	 * user (see addSoftSignUnit). The values that callers pass as null select nothing here.
	 */
	public void saveSoftKey(Long certProfileId, byte[] softPkcs12, String softKeystoreDir, String softKeyPassword, Object p5,
			byte[] certificate, Long orgId, Long userIdId, boolean sendMailOnly, Object p10, int rsaKeyLength,
			List<String> addresses, Object p13, String hsmConfig, String email, String softKeystoreName,
			String softKeystorePassword, String description, Connection con) throws ServiceException {
		try {
			byte[] issued = certificate;
			if (softPkcs12 != null) {
				java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
				store.load(new java.io.ByteArrayInputStream(softPkcs12), softKeyPassword.toCharArray());
				issued = store.getCertificate(store.aliases().nextElement()).getEncoded();
				java.nio.file.Path dir = java.nio.file.Files.createDirectories(java.nio.file.Paths.get(softKeystoreDir));
				java.nio.file.Files.write(dir.resolve(softKeystoreName), softPkcs12);
			}
			addSoftSignUnit(certProfileId, new GeneratedCertResult(softKeystoreName, issued, softPkcs12), orgId, userIdId,
					sendMailOnly, addresses, null, email, null, con);
		} catch (java.security.GeneralSecurityException | java.io.IOException | java.text.ParseException | CipherKeyException e) {
			throw new ServiceException("Cannot keep the issued key of user " + userIdId + ": " + e.getMessage(), e);
		}
	}

	/** Records the login date in the user's status. */
	public void updateLastLogin(Long userIdId, Date lastLogin, Connection connection) throws SeltaToException {
		if (connection == null) // a portal session logs in without a connection (ExternalLinkSession)
			return;
		try {
			UserStatusService statusService = new UserStatusService(RequestContext.getInstance(), null);
			UserStatus status = statusService.findStatus(connection, userIdId);
			if (status != null) {
				status.setAttribute("lastLoginDate", lastLogin);
				statusService.update(status, connection);
			}
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot update the last login of user " + userIdId + ": " + e.getMessage(), e);
		}
	}

	/** A new random ID of the given number of hex digits that none of the given IDs has. */
	public static String hashIds(Collection<String> existingIds, int length) {
		StringBuilder id;
		do {
			byte[] random = new byte[(length + 1) / 2];
			RequestContext.getSecureRandom().nextBytes(random);
			id = new StringBuilder();
			for (byte b : random)
				id.append(String.format("%02x", b & 0xff));
			id.setLength(length);
		} while (existingIds.contains(id.toString()));
		return id.toString();
	}

	/** The SecSign ID of the user name in the organisation, or null if there is none. */
	public SecSignID findSecSignId(String userName, Long orgId, boolean ignoreCase, Connection con)
			throws SQLException, ServiceException {
		return new SecSignIdDao(RequestContext.getInstance(), null).findSecSignId(userName, orgId, ignoreCase, con);
	}

	/**
	 * The SecSign IDs of the query (by name in any org, case ignored, else by user id) with their user
	 * and org; status 2 if one of them does not exist, -1 if the database fails.
	 */
	public SecSignIdRecordSet getUser(welroren.secpki.bo.ReqGetUser query) throws welroren.secpki.api.SecPKIApiException {
		SecSignIdRecordSet result = new SecSignIdRecordSet();
		String[] names = query.getSecSignIds();
		Long[] userIdIds = query.getUserIds();
		int count = names != null ? names.length : userIdIds != null ? userIdIds.length : 0;
		String[] foundNames = new String[count];
		Long[] foundUserIds = new Long[count];
		Long[] foundOrgIds = new Long[count];
		RequestContext ctx = RequestContext.getInstance();
		Connection con = null;
		try {
			con = ctx.getConnection();
			SecSignIdDao dao = new SecSignIdDao(ctx, null);
			for (int i = 0; i < count; i++) {
				SecSignID found = names != null ? dao.findByName(names[i], con) : dao.findByUserId(userIdIds[i], con);
				if (found == null) {
					result.setError(2, "SecSign ID '" + (names != null ? names[i] : "of user " + userIdIds[i]) + "' does not exist.");
					return result;
				}
				foundNames[i] = found.getName();
				foundUserIds[i] = found.getUserIdId();
				foundOrgIds[i] = found.getOrgId();
			}
			con.commit();
		} catch (SQLException | ServiceException e) {
			result.setError(-1, "Cannot look up the SecSign IDs: " + e.getMessage());
			return result;
		} finally {
			ctx.release(con);
		}
		result.setSecSignIds(foundNames);
		result.setUserIds(foundUserIds);
		result.setOrgIds(foundOrgIds);
		return result;
	}

	// ----------------------------------------------------------------------------- portal sessions

	/** The open portal sessions of the SecSign ID, asked from its device with the index; error code 2 if there is no such device. */
	public PortalSession[] getPortalSessions(SecSignID secSignId, long deviceIndex, Connection con) throws SeltaToException {
		findMobileDevice(secSignId, deviceIndex, con);
		return openPortalSessions(secSignId.getName(), secSignId.getOrgId()).toArray(new PortalSession[0]);
	}

	private static List<PortalSession> openPortalSessions(String userName, Long orgId) {
		return RequestContext.getInstance().getSessionStore().findSessions(userName.toLowerCase(), 4, orgId, PortalSession.class);
	}

	/** Ends the SecSign ID's portal session with the ID; the portal sessions left open. Error code 2 if it has no such open session. */
	public PortalSession[] closePortalSession(SecSignID secSignId, long deviceIndex, String sessionId, Connection con)
			throws SeltaToException {
		PortalSession toEnd = null;
		for (PortalSession session : getPortalSessions(secSignId, deviceIndex, con))
			if (session.getSessionId().equals(sessionId))
				toEnd = session;
		if (toEnd == null)
			throw new SeltaToException("SecSign ID '" + secSignId.getName() + "' has no open portal session " + sessionId + ".", 2);
		toEnd.endSession();
		return getPortalSessions(secSignId, deviceIndex, con);
	}

	/** The SecSign IDs of the org on the device with the ID hash that have open portal sessions. */
	public String[] getIdsWithOpenPortalSessions(byte[] deviceIdHash, Long orgId, Connection con) throws SeltaToException {
		MobileDevice pattern = new MobileDevice();
		pattern.setDeviceIdHash(deviceIdHash);
		List<String> names = new java.util.ArrayList<>();
		try {
			SecSignIdDao ids = new SecSignIdDao(RequestContext.getInstance(), null);
			for (MobileDevice device : new MobileDeviceDao(RequestContext.getInstance(), null).findByExample(pattern, con)) {
				SecSignID owner = ids.findById(device.getSecSignIdKey(), con);
				if (owner != null && owner.getOrgId().equals(orgId) && !names.contains(owner.getName())
						&& !openPortalSessions(owner.getName(), orgId).isEmpty())
					names.add(owner.getName());
			}
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot look up the devices: " + e.getMessage(), e);
		}
		return names.toArray(new String[0]);
	}

	private volatile EmailAddressValidationTicketManager emailValidationTickets;

	/** Sets the tickets that confirm e-mail addresses; the start sets them. */
	public void setEmailValidationTickets(EmailAddressValidationTicketManager tickets) {
		this.emailValidationTickets = tickets;
	}

	/** The tickets that confirm e-mail addresses; the REST resource Ticket checks the mailed link against them. */
	EmailAddressValidationTicketManager getEmailValidationTickets() {
		return emailValidationTickets;
	}

	/**
	 * Sends the SecSign ID's e-mail address (the one with the hash, if one is given) the mail with the
	 * link that confirms it, unless a ticket for it is still pending; error code 2 if the SecSign ID
	 * does not exist or has no such address.
	 */
	public void resendConfirmEmail(String userName, Long orgId, String emailHash, Connection con) throws SeltaToException {
		SecSignID secSignId = getSecSignId(userName, orgId, con);
		IdProfile profile = getIdProfile(secSignId, con);
		String email = profile == null ? null : profile.getEmailAddress();
		if (email == null || (emailHash != null && !emailHash.equals(emailHash(email))))
			throw new SeltaToException("SecSign ID '" + userName + "' has no such e-mail address.", 2);
		try {
			if (!emailValidationTickets.createValidationTicket(email, secSignId, con))
				throw new SeltaToException("The mail to confirm the e-mail address of SecSign ID '" + userName + "' was not sent.", -1);
		} catch (ServiceException e) {
			throw new SeltaToException(e.getMessage(), e);
		}
	}

	// ----------------------------------------------------------------------------- the app protocol

	/** Per org: the challenges sent to the apps, by challenge key, until the signed answer comes. */
	final OrgCache<Map<ByteKey, PendingChallenge>> challengeCache = new OrgCache<>() {
		@Override
		public synchronized Map<ByteKey, PendingChallenge> getByOrgId(Long orgId) {
			return getOrCreate(orgId, id -> new ConcurrentHashMap<>());
		}
	};

	/** Per org: the lock under which an app takes over an authentication session. */
	final OrgCache<Object> sessionCache = new OrgCache<>() {
		@Override
		public synchronized Object getByOrgId(Long orgId) {
			return getOrCreate(orgId, id -> new Object());
		}
	};

	/** The device of the SecSign ID with the index; error code 2 if there is none. */
	public MobileDevice findMobileDevice(SecSignID secSignId, long deviceIndex, Connection con) throws SeltaToException {
		MobileDevice pattern = new MobileDevice();
		pattern.setSecSignIdKey(secSignId.getSecSignIdId());
		pattern.setDeviceIndex(deviceIndex);
		try {
			MobileDevice device = new MobileDeviceDao(RequestContext.getInstance(), null).findFirst(pattern, con);
			if (device == null)
				throw new SeltaToException("SecSign ID '" + secSignId.getName() + "' has no device with index " + deviceIndex + ".", 2);
			return device;
		} catch (SQLException e) {
			throw new SeltaToException("Cannot look up the device: " + e.getMessage(), e);
		}
	}

	/** The devices of the SecSign ID in the order of their index, only those of the type if one is given. */
	public MobileDevice[] getMobileDevices(SecSignID secSignId, Long typeId, Connection con) throws SeltaToException {
		MobileDevice pattern = new MobileDevice();
		pattern.setSecSignIdKey(secSignId.getSecSignIdId());
		if (typeId != null)
			pattern.setTypeId(typeId.intValue());
		try {
			List<MobileDevice> devices = new MobileDeviceDao(RequestContext.getInstance(), null).findByExample(pattern, con);
			devices.sort(java.util.Comparator.comparing(MobileDevice::getDeviceIndex));
			return devices.toArray(new MobileDevice[0]);
		} catch (SQLException e) {
			throw new SeltaToException("Cannot look up the devices: " + e.getMessage(), e);
		}
	}

	/** Stores the token with which the app proves itself in its next message without challenge. */
	public void updateDeviceKey(MobileDevice device, byte[] authToken, Connection con) throws SeltaToException {
		device.setAuthToken(authToken);
		saveDevice(device, con);
	}

	/** Whether the token is the one last handed to the device. */
	public static boolean verifyAuthToken(MobileDevice device, byte[] authToken) {
		return device != null && device.getAuthToken() != null && authToken != null
				&& java.security.MessageDigest.isEqual(device.getAuthToken(), authToken);
	}

	/** Counts a failed authentication of the device, in a row and overall. */
	public void updateFailedAttempts(SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) throws SeltaToException {
		device.setConsecAuthFails(count(device.getConsecAuthFails()) + 1);
		device.setOverallAuthFails(count(device.getOverallAuthFails()) + 1);
		saveDevice(device, con);
	}

	/** Counts a failed key exchange of the device. */
	public void updateKeyExchangeFailures(SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) throws SeltaToException {
		device.setKeyChangeAuthFails(count(device.getKeyChangeAuthFails()) + 1);
		saveDevice(device, con);
	}

	/** Clears the count of failed authentications in a row after a successful one. */
	public void resetConsecutiveFailures(SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) throws SeltaToException {
		device.setConsecAuthFails(0);
		saveDevice(device, con);
	}

	/** Clears all failure counts of the device. */
	public void resetFailures(SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) throws SeltaToException {
		device.setConsecAuthFails(0);
		device.setOverallAuthFails(0);
		device.setKeyChangeAuthFails(0);
		saveDevice(device, con);
	}

	private static int count(Integer failures) {
		return failures == null ? 0 : failures.intValue();
	}

	private static void saveDevice(MobileDevice device, Connection con) throws SeltaToException {
		try {
			new MobileDeviceDao(RequestContext.getInstance(), null).update(device, con);
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot store the device: " + e.getMessage(), e);
		}
	}

	/** The status type of the SecSign ID's user: 1 active, 2 locked, 3 irrecoverably locked; 1 when none is stored. */
	public int getUserStatus(SecSignID secSignId, Connection con) throws SeltaToException {
		try {
			UserStatus status = new UserStatusService(RequestContext.getInstance(), null).findStatus(con, secSignId.getUserIdId());
			return status == null || status.getUserStatusTypeId() == null ? 1 : status.getUserStatusTypeId().intValue();
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot read the status of SecSign ID '" + secSignId.getName() + "': " + e.getMessage(), e);
		}
	}

	/** Locks the SecSign ID (status 2) for the reason given. */
	public void lockSecSignId(SecSignID secSignId, Long modifiedBy, Long confirmedBy, InetAddress address, String reason,
			boolean automatic, Connection con) throws SeltaToException {
		setUserStatus(secSignId, 2, modifiedBy, confirmedBy, reason, con);
	}

	/** Unlocks the SecSign ID (status 1). */
	public void unlockSecSignId(SecSignID secSignId, Long modifiedBy, Long confirmedBy, InetAddress address, String reason,
			boolean automatic, Connection con) throws SeltaToException {
		setUserStatus(secSignId, 1, modifiedBy, confirmedBy, reason, con);
	}

	private void setUserStatus(SecSignID secSignId, long statusType, Long modifiedBy, Long confirmedBy, String reason, Connection con)
			throws SeltaToException {
		try {
			UserStatusService service = new UserStatusService(RequestContext.getInstance(), null);
			UserStatus status = service.findStatus(con, secSignId.getUserIdId());
			boolean isNew = status == null;
			if (isNew) {
				status = new UserStatus();
				status.setAttribute("userIdId", secSignId.getUserIdId());
			}
			status.setUserStatusTypeId(statusType);
			status.setAttribute("statusChangeDate", new Date());
			status.setAttribute("statusDescription", reason);
			status.setAttribute("modifiedBy", modifiedBy);
			status.setAttribute("confirmedBy", confirmedBy);
			if (isNew)
				service.insert(status, con);
			else
				service.update(status, con);
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot change the status of SecSign ID '" + secSignId.getName() + "': " + e.getMessage(), e);
		}
	}

	/** The password policy of the type for the org (see getPinTanAdmin). */
	public PinTanAdmin getPasswordPolicy(Long orgId, int policyType, Connection con) throws SeltaToException {
		return getPinTanAdmin(orgId, policyType, con);
	}

	/** The password and failure policy of the type for the org; the defaults, as none are stored. */
	public PinTanAdmin getPinTanAdmin(Long orgId, int policyType, Connection con) throws SeltaToException {
		return PinTanAdminFactory.createAdmin(policyType, orgId);
	}

	/**
	 * Adds the SecSign ID's e-mail address to the list if it is not confirmed yet, with its hash
	 * (emailHash) to the other list; error code 2 if the SecSign ID does not exist.
	 */
	public void findUnconfirmedEmails(String userName, Long orgId, long deviceIndex, List<String> emails, List<String> emailHashes,
			Connection con) throws SeltaToException {
		IdProfile profile = getIdProfile(getSecSignId(userName, orgId, con), con);
		if (profile != null && profile.getEmailAddress() != null && !Boolean.TRUE.equals(profile.getEmailAddressVerifd())) {
			emails.add(profile.getEmailAddress());
			emailHashes.add(emailHash(profile.getEmailAddress()));
		}
	}

	/** The hex SHA-256 hash of the lower-case e-mail address, by which the app names an address. */
	static String emailHash(String emailAddress) {
		try {
			return HexEncoder.encode(java.security.MessageDigest.getInstance("SHA-256")
					.digest(emailAddress.toLowerCase().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The SecSign ID of the user name in the org; error code 2 if there is none. */
	SecSignID getSecSignId(String userName, Long orgId, Connection con) throws SeltaToException {
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			if (secSignId == null)
				throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
			return secSignId;
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot look up SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/** The profile of the SecSign ID's user, or null. */
	public IdProfile getIdProfile(SecSignID secSignId, Connection con) throws SeltaToException {
		try {
			return new IdProfileDao(RequestContext.getInstance(), null).findBySecSignId(secSignId, con);
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot read the profile of SecSign ID '" + secSignId.getName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * The org's mail of the pattern type in the language (else in the first language stored), from
	 * the e-mail group or from all the org's groups if null; each %KEY% of subject and body replaced
	 * by its value. Error code 2 if the org has no such pattern.
	 */
	public welroren.bo.EMailPattern createMailPattern(int patternTypeId, int languageId, Map<String, String> replacements,
			Long emailGroupId, Long orgId, Connection con) throws ServiceException {
		EMailPatternManager manager = new EMailPatternManager(RequestContext.getInstance(), null);
		List<welroren.bo.EMailPattern> found;
		try {
			found = emailGroupId != null ? manager.getEmailPatternsByTypeAndGroup(patternTypeId, emailGroupId, orgId, con)
					: manager.getEmailPatternsByType(patternTypeId, orgId, con);
		} catch (SQLException e) {
			throw new ServiceException("Cannot read the e-mail patterns of type " + patternTypeId + ": " + e.getMessage(), e);
		}
		if (found.isEmpty())
			throw new ServiceException(2, "No e-mail pattern of type " + patternTypeId + " for org " + orgId + ".");
		welroren.bo.EMailPattern pattern = found.stream().filter(p -> Long.valueOf(languageId).equals(p.getLanguageId())).findFirst().orElse(found.get(0));
		Map<String, String> values = new java.util.HashMap<>();
		if (replacements != null)
			replacements.forEach((key, value) -> values.put('%' + key + '%', value));
		welroren.bo.EMailPattern mail = new welroren.bo.EMailPattern();
		mail.setSubject(StringUtils.replacePlaceholders(new StringBuilder(String.valueOf(pattern.getSubject())), values).toString());
		byte[] body = pattern.getBody() == null ? new byte[0] : pattern.getBody();
		mail.setText(StringUtils.replacePlaceholders(new StringBuilder(new String(body, java.nio.charset.StandardCharsets.UTF_8)), values).toString());
		return mail;
	}

	/**
	 * Sends the HTML mail through the SMTP relay of the configuration (mail.smtp.*), from the
	 * address given or else the configured sender (mail.sender.address); false if it was not sent.
	 */
	public boolean sendMail(String to, String from, String subject, byte[] body, boolean html) throws ServiceException {
		ConfigProperties config = RequestContext.getInstance().getConfig();
		String sender = StringUtils.isNullOrEmpty(from) ? config.getDefaultSenderAddress() : from;
		if (StringUtils.isNullOrEmpty(sender))
			sender = config.getAdministratorEmail();
		String text = body == null ? "" : new String(body, java.nio.charset.StandardCharsets.UTF_8);
		return MailSender.sendMail(html ? text : "<pre>" + StringUtils.escapeHtml(text) + "</pre>", subject, to, null, sender, null, null,
				config.getMailHostPort(), null, RequestContext.getInstance().getSmtpTimeout(), 0);
	}

	/**
	 * Sends the org's mail of the pattern type in the language (see createMailPattern) to the
	 * address; the values are keyed by their %KEY% placeholders. Error code 2 if it was not sent.
	 */
	public void sendMail(String to, String from, int patternTypeId, int languageId, Map<String, String> values, Long orgId,
			Connection con) throws SeltaToException {
		Map<String, String> replacements = new java.util.HashMap<>();
		values.forEach((key, value) -> replacements.put(key.replaceAll("^%|%$", ""), value));
		try {
			if (!sendEmail(to, from, patternTypeId, languageId, replacements, orgId, con))
				throw new SeltaToException("The mail of pattern " + patternTypeId + " was not sent to '" + to + "'.", 2);
		} catch (ServiceException e) {
			throw new SeltaToException("Cannot send the mail of pattern " + patternTypeId + " to '" + to + "': " + e.getMessage(), e);
		}
	}

	/** The user ID that the SecSign ID belongs to; error code 2 if there is none. */
	public welroren.user.bo.UserId getUserId(SecSignID secSignId, Connection con) throws SeltaToException {
		try {
			welroren.user.bo.UserId userId = new AbstractDao<welroren.user.bo.UserId>(RequestContext.getInstance(), null) {
				@Override
				protected welroren.user.bo.UserId create() {
					return new welroren.user.bo.UserId();
				}
			}.findById(secSignId.getUserIdId(), con);
			if (userId == null)
				throw new SeltaToException("SecSign ID '" + secSignId.getUserName() + "' has no user ID.", 2);
			return userId;
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot read the user ID of SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Marks the e-mail address in the SecSign ID's profile as confirmed (or not); the caller's and
	 * the server's addresses go to the log.
	 */
	public void confirmEmailAddress(SecSignID secSignId, boolean confirmed, InetAddress callerAddress, String callerHost,
			InetAddress serverAddress, boolean byAdmin, Connection con) throws SeltaToException {
		IdProfile values = new IdProfile();
		values.setEmailAddressVerifd(confirmed);
		IdProfile match = new IdProfile();
		match.setUserIdId(secSignId.getUserIdId());
		try {
			if (new IdProfileDao(RequestContext.getInstance(), null).updateProfile(values, match, con) != 1)
				throw new SeltaToException("SecSign ID '" + secSignId.getUserName() + "' has no profile.", 2);
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot confirm the e-mail address of SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), e);
		}
		Log.notice("E-mail address of SecSign ID '" + secSignId.getUserName() + "' " + (confirmed ? "confirmed" : "unconfirmed")
				+ (byAdmin ? " by an administrator" : "") + " from " + callerHost + " (" + callerAddress + ") at " + serverAddress + ".");
	}

	/** Sends the org's mail of the pattern type to the profile's e-mail address, in the profile's language. */
	public void sendNotification(SecSignID secSignId, IdProfile profile, String from, int patternTypeId, Map<String, String> replacements,
			Long orgId, Connection con) throws SeltaToException {
		if (profile == null || StringUtils.isNullOrEmpty(profile.getEmailAddress()))
			throw new SeltaToException("SecSign ID '" + secSignId.getUserName() + "' has no e-mail address.", 2);
		try {
			if (!sendEmail(profile.getEmailAddress(), from, patternTypeId, LanguageHandler.getId(profile.getLanguage()), replacements, orgId, con))
				throw new SeltaToException("The e-mail to SecSign ID '" + secSignId.getUserName() + "' was not sent.", 10);
		} catch (ServiceException e) {
			throw new SeltaToException("Cannot send the e-mail to SecSign ID '" + secSignId.getUserName() + "': " + e.getMessage(), e);
		}
	}

	/** Sends the org's mail of the pattern type in the server's default language to the address. */
	public boolean sendEmail(String to, String from, int patternTypeId, Map<String, String> replacements, Long orgId, Connection con)
			throws ServiceException, SQLException {
		int languageId = LanguageHandler.getId(RequestContext.getInstance().getConfig().getLanguage());
		return sendEmail(to, from, patternTypeId, languageId, replacements, orgId, con);
	}

	/** Sends the org's mail of the pattern type in the language to the address. */
	public boolean sendEmail(String to, String from, int patternTypeId, int languageId, Map<String, String> replacements, Long orgId,
			Connection con) throws ServiceException {
		welroren.bo.EMailPattern mail = createMailPattern(patternTypeId, languageId, replacements, null, orgId, con);
		return sendMail(to, from, mail.getSubject(), mail.getBody(), true);
	}

	/**
	 * The org's mail of the pattern type in the language (see createMailPattern) for the workflow
	 * mails: the fields, the portfolio's request values where no field gives one, and each
	 * placeholder to be removed replaced by nothing (keys with or without their %).
	 */
	public welroren.bo.EMailPattern createEmailPattern(Long initiatorId, int patternTypeId, int languageId, Map<String, String> fields,
			java.util.Set<String> removePlaceholders, Long orgId, Map<String, String> requestMap, Connection con) throws ServiceException {
		Map<String, String> values = new java.util.HashMap<>();
		if (requestMap != null)
			values.putAll(requestMap);
		if (fields != null)
			fields.forEach((key, value) -> values.put(key.replaceAll("^%|%$", ""), value));
		if (removePlaceholders != null)
			removePlaceholders.forEach(key -> values.put(key.replaceAll("^%|%$", ""), ""));
		return createMailPattern(patternTypeId, languageId, values, null, orgId, con);
	}

	/** Sends the mail that createEmailPattern built, with the attachments, from the configured sender. */
	public boolean sendMail(String to, String subject, NamedPayload[] attachments, welroren.bo.EMailPattern mail, int languageId) throws SeltaToException {
		ConfigProperties config = RequestContext.getInstance().getConfig();
		String sender = StringUtils.isNullOrEmpty(config.getDefaultSenderAddress()) ? config.getAdministratorEmail() : config.getDefaultSenderAddress();
		String body = mail.getBody() == null ? "" : new String(mail.getBody(), java.nio.charset.StandardCharsets.UTF_8);
		try {
			return MailSender.sendMail(body, subject, to, null, sender, null, attachments, config.getMailHostPort(), null,
					RequestContext.getInstance().getSmtpTimeout(), 0);
		} catch (ServiceException e) {
			throw new SeltaToException("Cannot send the mail to '" + to + "': " + e.getMessage(), e);
		}
	}

	/** Whether the text is an e-mail address (name@domain.tld); with dnsCheck its domain must also resolve. */
	public static boolean isEmailAddress(String text, boolean dnsCheck, boolean option) {
		if (text == null || !text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return false;
		try {
			return !dnsCheck || InetAddress.getByName(text.substring(text.indexOf('@') + 1)) != null;
		} catch (java.net.UnknownHostException e) {
			return false;
		}
	}

	/** The server's placeholders of the workflow mails: its service name and the org's base URL. */
	public static Map<String, String> getSupportPlaceholders(String languageCode, Long orgId, boolean option, RequestContext context) {
		Map<String, String> values = new java.util.HashMap<>();
		values.put("ID_SERVER_SERVICE_NAME", context.getConfig().get("service.name", ""));
		values.put("ID_SERVER_URL", OrgConfigService.getBaseUrl(orgId));
		return values;
	}

	/** The name under which the app shows this server: the org's name, else the server's base URL. */
	public String getServerName(Long orgId, Connection con) throws SeltaToException {
		try {
			String name = orgId == null ? null : RequestContext.getInstance().getOrgName(orgId, con);
			return name != null ? name : RequestContext.getInstance().getConfig().getBaseUrl();
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot read the name of org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/** The configuration of the org that the server presents (the defaults if none is stored), for a reader of the language. */
	public welroren.bo.OrgConfig getServerConfig(Long orgId, String language, Connection con) throws SQLException, SamlException {
		try {
			return OrgConfigService.loadOrgConfig(orgId, RequestContext.getInstance(), con);
		} catch (ServiceException e) {
			throw new SamlException("Cannot read the configuration of org " + orgId + ": " + e.getMessage(), e);
		}
	}

	/** The DER encoding of the server's first TLS certificate, or null when none is configured. */
	public byte[] getServerCertificate(Long orgId, Connection con) throws SeltaToException {
		String file = RequestContext.getInstance().getConfig().getTlsCertFile(0);
		if (file == null)
			return null;
		try {
			byte[] content = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file));
			if (!new String(content, java.nio.charset.StandardCharsets.US_ASCII).trim().startsWith("-----BEGIN"))
				return content;
			for (HttpResponse block : Base64Util.decodePem(content))
				if ("CERTIFICATE".equals(block.getFileName()))
					return block.getData();
			return null;
		} catch (java.io.IOException | java.text.ParseException e) {
			throw new SeltaToException("Cannot read the server certificate " + file + ": " + e.getMessage(), e);
		}
	}

	/** The client of the external OAuth server that checks the onboarding passwords, or null when none is configured. */
	public OAuthClient getOAuthClient() {
		RequestContext context = RequestContext.getInstance();
		return context.getConfig().getTokenEndpointUrl() == null ? null : new OAuthClient(context);
	}

	/** An authentication session that a service asks for through the app protocol; as {@link #createAccount}. */
	public AuthSession createApiAuthSession(String userId, Long orgId, String deviceId, InetAddress ipAddress, String clientName,
			String clientVersion, InetAddress otherAddress, String appName, String appVersion, boolean confirmImage,
			boolean confirmTAN, boolean requireAppIcon, AuthOptions authOptions, int authLevel, List<String> allowedTypes,
			List<TwoFactorAction> twoFactorActions, Connection connection) throws SeltaToException {
		return createAccount(userId, orgId, deviceId, ipAddress, clientName, clientVersion, otherAddress, appName, appVersion,
				confirmImage, confirmTAN, requireAppIcon, authOptions, authLevel, allowedTypes, twoFactorActions, connection);
	}

	/** The state of the authentication session; see {@link #loadRecord}. */
	public SessionState querySessionState(long authSessionId, Long orgId) throws SeltaToException {
		return loadRecord(authSessionId, orgId);
	}

	/** Cancels the authentication session; error code 22 if it is unknown or already ended. */
	public void releaseAuthSession(long authSessionId, InetAddress address, String deviceId, Long orgId, Connection con)
			throws SeltaToException {
		if (!validateSession(authSessionId, address, deviceId, orgId, con))
			throw new SeltaToException("The authentication session " + authSessionId + " is unknown or has ended.", 22);
	}

	/** The authentication session of the org, or null if there is none. */
	public SessionData getSessionData(long authSessionId, Long orgId) {
		SessionData data = authSessions.get(authSessionId);
		return data == null || (orgId != null && data.getOrgId() != null && !orgId.equals(data.getOrgId())) ? null : data;
	}

	/** The newest authentication session of the SecSign ID in the org, or null. */
	public SessionData getSessionStatus(String userName, Long orgId) {
		SessionData newest = null;
		for (SessionData data : authSessions.values())
			if (userName.equalsIgnoreCase(data.getUserName()) && getSessionData(data.getAuthSessionId(), orgId) != null
					&& (newest == null || data.getCreationDate().after(newest.getCreationDate())))
				newest = data;
		return newest;
	}

	/** The SecSign ID's newest session that waits for its app and has not expired; no session data if there is none. */
	public AuthSession getPendingSession(String userName, Long orgId, Connection con) {
		SessionData data = getSessionStatus(userName, orgId);
		boolean pending = data != null && (data.getState() == 1 || data.getState() == 7)
				&& data.getExpirationTime() >= System.currentTimeMillis();
		return new AuthSession(pending ? data : null, false, null, null);
	}

	/** The ID of the SecSign ID's pending session, or null. */
	public String getPendingSessionId(String userName, long deviceIndex, Long orgId, Connection con) {
		SessionData data = getPendingSession(userName, orgId, con).getSessionData();
		return data == null ? null : String.valueOf(data.getAuthSessionId());
	}

	/** The app confirms the session: false if it no longer waits for the app. */
	public boolean authenticateSession(long authSessionId, InetAddress address, SecSignID secSignId, MobileDevice device, Connection con) {
		SessionData data = authSessions.get(authSessionId);
		if (data != null)
			data.setMobileDeviceAddress(address);
		return data != null && data.getExpirationTime() >= System.currentTimeMillis() && (data.changeState(7, 3) || data.changeState(1, 3));
	}

	/** The app denies the session: false if it no longer waits for the app. */
	public boolean denySession(long authSessionId, SecSignID secSignId, MobileDevice device, InetAddress address, Connection con) {
		SessionData data = authSessions.get(authSessionId);
		if (data != null)
			data.setMobileDeviceAddress(address);
		return data != null && (data.changeState(7, 4) || data.changeState(1, 4));
	}

	/** Throws unless the user name is free for a new SecSign ID of the org: error code 35 if it is taken or empty. */
	public void checkUserName(String userName, Long orgId, Connection con) throws SeltaToException {
		if (userName == null || userName.trim().isEmpty())
			throw new SeltaToException("The SecSign ID name is empty.", 35);
		try {
			if (findSecSignId(userName, orgId, true, con) != null)
				throw new SeltaToException("The SecSign ID '" + userName + "' already exists.", 35);
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot look up SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Takes the names, e-mail address and department that the profile sets into the stored profile
	 * of the SecSign ID's user, which is created if there is none.
	 */
	public void updateIdProfile(SecSignID secSignId, InetAddress clientAddress, InetAddress proxyAddress, String locale,
			InetAddress serverAddress, String appName, IdProfile profile, boolean multiUseForSessionKey, boolean confirmed,
			byte[] picture, boolean modifyUseCount, Connection con) throws SeltaToException {
		IdProfile stored = getIdProfile(secSignId, con);
		boolean isNew = stored == null;
		if (isNew) {
			stored = new IdProfile();
			stored.setUserIdId(secSignId.getUserIdId());
			stored.setSecSignId(secSignId.getName());
		}
		if (profile.getFirstName() != null)
			stored.setFirstName(profile.getFirstName());
		if (profile.getLastName() != null)
			stored.setLastName(profile.getLastName());
		if (profile.getEmailAddress() != null)
			stored.setEmailAddress(profile.getEmailAddress());
		if (profile.getDepartment() != null)
			stored.setDepartment(profile.getDepartment());
		try {
			IdProfileDao dao = new IdProfileDao(RequestContext.getInstance(), null);
			if (isNew)
				dao.insert(stored, con);
			else
				dao.update(stored, con);
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot store the profile of SecSign ID '" + secSignId.getName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Switches the restoration of the SecSign ID on, with a new restoration code that is returned,
	 * or off (null); error code 2 if there is no such SecSign ID.
	 */
	public String setRestorationEnabled(String userName, Long orgId, boolean enable, boolean viaOAuth, String reason,
			InetAddress clientAddress, boolean modifyUseCount, Connection con) throws SeltaToException {
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			if (secSignId == null)
				throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
			String code = null;
			if (enable) {
				PinTanAdmin form = PinTanAdminFactory.createAdmin(0, orgId);
				form.setPinLength(16);
				form.setAllowedCharacters("ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
				code = generatePin(form);
			}
			secSignId.setRestoreCode(code);
			if (code == null)
				secSignId.setNullFields(new String[] { "restoreCode" });
			new SecSignIdDao(RequestContext.getInstance(), null).update(secSignId, con);
			return code;
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot change the restoration of SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Checks the restoration code of the SecSign ID and, with the e-mail address if one is given,
	 * the address of its profile; answers with a new TAN with which the app adds a device to the
	 * SecSign ID ({@link #createAccount}). Error codes: 2 no such SecSign ID, 31 restoration not
	 * enabled, 17 wrong code, 36 another e-mail address.
	 */
	public RestorationCodeMessage validateRestorationCode(String userName, Long orgId, String restorationCode, String emailAddress,
			InetAddress clientAddress, Connection con) throws SeltaToException {
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			if (secSignId == null)
				throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
			if (secSignId.getRestoreCode() == null)
				throw new SeltaToException("The restoration of SecSign ID '" + userName + "' is not enabled.", 31);
			if (restorationCode == null || !java.security.MessageDigest.isEqual(restorationCode.getBytes(java.nio.charset.StandardCharsets.UTF_8),
					secSignId.getRestoreCode().getBytes(java.nio.charset.StandardCharsets.UTF_8)))
				throw new SeltaToException("The restoration code of SecSign ID '" + userName + "' is wrong.", 17);
			if (emailAddress != null && !emailAddress.equalsIgnoreCase(getRestorationEmail(userName, orgId, emailAddress, con)))
				throw new SeltaToException("The e-mail address is not the one of SecSign ID '" + userName + "'.", 36);
			PinTanAdmin form = PinTanAdminFactory.createAdmin(0, orgId);
			form.setPinLength(16);
			form.setAllowedCharacters("ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
			String tan = generatePin(form);
			secSignId.setEphemrlRestoreCode(tan);
			secSignId.setRestoreStartDate(new Date());
			new SecSignIdDao(RequestContext.getInstance(), null).update(secSignId, con);
			return new RestorationCodeMessage(0, tan);
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot check the restoration code of SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/** The e-mail address in the profile of the SecSign ID, to which its restoration belongs; null if there is none. */
	public String getRestorationEmail(String userName, Long orgId, String emailAddress, Connection con) throws SeltaToException {
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			IdProfile profile = secSignId == null ? null : getIdProfile(secSignId, con);
			return profile == null ? null : profile.getEmailAddress();
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot look up SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * A random secret of the form the settings give: pinLength characters (8 if unset) of the
	 * allowed characters (digits and letters if unset), with at least minDigits digits,
	 * minUpperCaseLetters upper-case and minLowerCaseLetters lower-case letters.
	 */
	public static String generatePin(PinTanAdmin form) {
		int length = intAttribute(form, "pinLength", 8);
		String allowed = form.getAttribute("allowedCharacters") instanceof String ? (String) form.getAttribute("allowedCharacters")
				: "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		int[] minimum = { intAttribute(form, "minDigits", 0), intAttribute(form, "minUpperCaseLetters", 0),
				intAttribute(form, "minLowerCaseLetters", 0) };
		java.security.SecureRandom random = RequestContext.getSecureRandom();
		char[] pin = new char[length];
		while (true) {
			int[] counts = new int[3];
			for (int i = 0; i < length; i++) {
				pin[i] = allowed.charAt(random.nextInt(allowed.length()));
				counts[Character.isDigit(pin[i]) ? 0 : Character.isUpperCase(pin[i]) ? 1 : Character.isLowerCase(pin[i]) ? 2 : 0]
						+= Character.isLetterOrDigit(pin[i]) ? 1 : 0;
			}
			if (counts[0] >= minimum[0] && counts[1] >= minimum[1] && counts[2] >= minimum[2])
				return new String(pin);
		}
	}

	private static int intAttribute(PinTanAdmin form, String name, int unset) {
		Object value = form.getAttribute(name);
		return value instanceof Integer ? (Integer) value : unset;
	}

	/**
	 * Registers the app's device for the SecSign ID and returns the device's index. Without a TAN
	 * the SecSign ID is created for a new user (error code 35 if the name is taken); with the TAN
	 * that a restoration handed out, the device is added to the existing SecSign ID (error code 2
	 * if there is none, 17 if the TAN is wrong), and replaces its other devices when one device per
	 * user is the rule.
	 */
	public long createAccount(String userName, String mobilePhoneNumber, String oneMobileDeviceTan, byte[] deviceIdHash,
			InetAddress clientAddress, int keyId, long publicKeyType, String deviceModel, byte[] deviceToken, int languageId,
			String osVersion, Long captchaId, IdProfile idProfile, boolean multiUseForSessionKey, byte[] publicKey,
			byte[] signedPublicKey, byte[] eccPublicKey, Boolean savedInTee, byte[] attestationData, byte[] attestationSignature,
			boolean activateRecovery, boolean restoreLogin, boolean oneDevicePerUser, String reason, String onboardingToken,
			boolean modifyUseCount, String clientInfo, String createdBy, Long orgId, Connection con) throws SeltaToException {
		RequestContext context = RequestContext.getInstance();
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			MobileDeviceDao devices = new MobileDeviceDao(context, null);
			if (oneMobileDeviceTan != null) {
				if (secSignId == null)
					throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
				if (!oneMobileDeviceTan.equals(secSignId.getEphemrlRestoreCode()))
					throw new SeltaToException("The TAN for a new device of SecSign ID '" + userName + "' is wrong.", 17);
				secSignId.setEphemrlRestoreCode(null);
				secSignId.setNullFields(new String[] { "ephemrlRestoreCode" });
				new SecSignIdDao(context, null).update(secSignId, con);
				if (oneDevicePerUser)
					for (MobileDevice old : getMobileDevices(secSignId, null, con))
						devices.deleteById(old.getId(), con);
			} else {
				createSecSignId(userName, orgId, idProfile, false, null, false, clientInfo, true, null, con);
				secSignId = findSecSignId(userName, orgId, true, con);
			}
			long deviceIndex = 1;
			for (MobileDevice other : getMobileDevices(secSignId, null, con))
				deviceIndex = Math.max(deviceIndex, other.getDeviceIndex() + 1);
			MobileDevice device = new MobileDevice();
			device.setSecSignIdKey(secSignId.getSecSignIdId());
			device.setDeviceIndex(deviceIndex);
			device.setDeviceModel(deviceModel);
			device.setOsVersion(osVersion);
			device.setLanguageId(Long.valueOf(languageId));
			device.setCreatedByApp(clientInfo);
			device.setCreationDate(new Date());
			device.setActive(true);
			device.setBlocked(false);
			device.setKeyId(keyId);
			device.setPublicKeyTypeId(publicKeyType);
			if (publicKeyType == 1L) {
				AsnSequence rsaKey = (AsnSequence) Asn1Parser.parse(publicKey);
				device.setPublicKeyModulus(((Asn1Integer) rsaKey.get(0)).getValue().toByteArray());
				device.setPublicKeyExponent(((Asn1Integer) rsaKey.get(1)).getValue().toByteArray());
			}
			device.setEccPublicKey(eccPublicKey);
			device.setSavedInTee(savedInTee);
			device.setDeviceIdHash(deviceIdHash);
			if (deviceToken != null) {
				device.setDeviceToken(new String(deviceToken, java.nio.charset.StandardCharsets.UTF_8));
				device.setTokenUpdateDate(new Date());
			}
			device.setPhoneNumber(mobilePhoneNumber);
			device.setConsecAuthFails(0);
			device.setOverallAuthFails(0);
			device.setKeyChangeAuthFails(0);
			devices.insert(device, con);
			return deviceIndex;
		} catch (SQLException | ServiceException | FieldValidationException | java.text.ParseException | ClassCastException e) {
			throw new SeltaToException("Cannot register the device for SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/** Removes the device of the SecSign ID; error code 2 if the ID or the device does not exist. */
	public void deleteMobileDevice(String userName, long deviceIndex, Long orgId, InetAddress clientAddress, boolean byUser,
			Connection con) throws SeltaToException {
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			if (secSignId == null)
				throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
			MobileDevice device = findMobileDevice(secSignId, deviceIndex, con);
			new MobileDeviceDao(RequestContext.getInstance(), null).deleteById(device.getId(), con);
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot delete the device of SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/** Deletes the SecSign ID with its devices; error code 2 if there is no such SecSign ID. */
	public void deleteSecSignIdData(String userName, Long orgId, boolean byUser, boolean withDevices, String reason, Connection con)
			throws SeltaToException {
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			if (secSignId == null)
				throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
			MobileDeviceDao devices = new MobileDeviceDao(RequestContext.getInstance(), null);
			for (MobileDevice device : getMobileDevices(secSignId, null, con))
				devices.deleteById(device.getId(), con);
			new SecSignIdDao(RequestContext.getInstance(), null).deleteById(secSignId.getId(), con);
			Log.info("SecSign ID '" + userName + "' deleted: " + reason);
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot delete SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the push token of the devices with the device ID hash: those of the SecSign ID, or of
	 * every SecSign ID of the org when no user name is given (the message names only the device).
	 */
	public void updateDeviceToken(Long orgId, String userName, byte[] deviceIdHash, byte[] deviceToken, InetAddress clientAddress,
			boolean byUser, Connection con) throws SeltaToException {
		try {
			SecSignID secSignId = userName == null ? null : findSecSignId(userName, orgId, true, con);
			if (userName != null && secSignId == null)
				throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
			MobileDevice pattern = new MobileDevice();
			pattern.setDeviceIdHash(deviceIdHash);
			if (secSignId != null)
				pattern.setSecSignIdKey(secSignId.getSecSignIdId());
			SecSignIdDao ids = new SecSignIdDao(RequestContext.getInstance(), null);
			for (MobileDevice device : new MobileDeviceDao(RequestContext.getInstance(), null).findByExample(pattern, con)) {
				SecSignID owner = secSignId != null ? secSignId : ids.findById(device.getSecSignIdKey(), con);
				if (owner == null || (orgId != null && !orgId.equals(owner.getOrgId())))
					continue;
				device.setDeviceToken(deviceToken == null ? null : new String(deviceToken, java.nio.charset.StandardCharsets.UTF_8));
				device.setTokenUpdateDate(new Date());
				saveDevice(device, con);
			}
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot update the push token: " + e.getMessage(), e);
		}
	}

	/** Replaces the device ID hash of the SecSign ID's device if it is the old one; error code 2 if it is not. */
	public void updateDeviceHash(String userName, Long orgId, long deviceIndex, byte[] oldDeviceHash, byte[] newDeviceHash,
			Connection con) throws SeltaToException {
		try {
			SecSignID secSignId = findSecSignId(userName, orgId, true, con);
			if (secSignId == null)
				throw new SeltaToException("SecSign ID '" + userName + "' does not exist.", 2);
			MobileDevice device = findMobileDevice(secSignId, deviceIndex, con);
			if (!java.util.Arrays.equals(oldDeviceHash, device.getDeviceIdHash()))
				throw new SeltaToException("The device " + deviceIndex + " of SecSign ID '" + userName + "' has another device hash.", 2);
			device.setDeviceIdHash(newDeviceHash);
			saveDevice(device, con);
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot look up SecSign ID '" + userName + "': " + e.getMessage(), e);
		}
	}

	/** Stores the new key of the device after a key exchange, with the device's new details where they are given. */
	public void updateDevicePublicKey(MobileDevice device, InetAddress clientAddress, byte[] modulus, byte[] exponent,
			byte[] eccPublicKey, int publicKeyType, int keyId, byte[] deviceIdHash, byte[] deviceToken, String deviceModel,
			long osVersion, Boolean savedInTee, boolean byUser, Connection con) throws SeltaToException {
		device.setPublicKeyTypeId(Long.valueOf(publicKeyType));
		device.setPublicKeyModulus(modulus);
		device.setPublicKeyExponent(exponent);
		device.setEccPublicKey(eccPublicKey);
		device.setKeyId(keyId);
		if (deviceIdHash != null)
			device.setDeviceIdHash(deviceIdHash);
		if (deviceToken != null) {
			device.setDeviceToken(new String(deviceToken, java.nio.charset.StandardCharsets.UTF_8));
			device.setTokenUpdateDate(new Date());
		}
		if (deviceModel != null)
			device.setDeviceModel(deviceModel);
		if (osVersion > 0)
			device.setOsVersion(AppUpdateMsgDao.formatOsVersion((int) osVersion));
		if (savedInTee != null)
			device.setSavedInTee(savedInTee);
		saveDevice(device, con);
	}

	/** A new numeric OTP of the policy's password length (six digits when it names none). */
	public static String generateOtp(PinTanAdmin policy) {
		int length = policy.getPasswordLength() == null ? 6 : policy.getPasswordLength();
		StringBuilder otp = new StringBuilder();
		while (otp.length() < length)
			otp.append(RequestContext.getSecureRandom().nextInt(10));
		return otp.toString();
	}

	/** Whether the licence allows logins by e-mail OTP. */
	public static boolean isMailOtpAllowed(SecSignID secSignId) {
		return RequestContext.getInstance().getLicence().isMailOtpEnabled();
	}

	/** Whether the user may log in by e-mail OTP: the licence allows it and an e-mail address is stored. */
	public boolean isMailOtpAllowed(SecSignID secSignId, Long userIdId, Long orgId, Connection con) {
		return isMailOtpAllowed(secSignId) && hasOtpSetup(secSignId, con);
	}

	/** Whether an e-mail OTP can reach the user: an e-mail address is stored. */
	public boolean hasOtpSetup(SecSignID secSignId, Connection con) {
		try {
			return StringUtils.isNotEmpty(new SecSignIdDao(RequestContext.getInstance(), null).getEmailAddress(secSignId, con));
		} catch (SQLException | ServiceException e) {
			Log.error(e);
			return false;
		}
	}

	/**
	 * Whether the user can log in by the method (LoginMethod.fromId): FIDO needs a registered FIDO
	 * credential (of any relying party), the password methods need a password.
	 */
	public boolean isMethodSupported(SecSignID secSignId, int methodId, Connection con) {
		LoginMethod method = LoginMethod.fromId((long) methodId);
		if (method == LoginMethod.FIDO) {
			try {
				return !new FidoCredentialStore(RequestContext.getInstance(), null).findCredentials(secSignId.getUserName(), null, con).isEmpty();
			} catch (SQLException | ServiceException e) {
				Log.error(e);
				return false;
			}
		}
		if (method == LoginMethod.MAIL_OTP_WITH_PW && !isMailOtpAllowed(secSignId, secSignId.getUserIdId(), secSignId.getOrgId(), con))
			return false;
		return method != null && secSignId.getPassword() != null;
	}

	/** Whether an OTP mailed to the user waits to be entered. */
	public boolean hasMailOtp(SecSignID secSignId, Long userIdId, Long orgId, Connection con) {
		Object[] otp = addressOtps.get("user:" + secSignId.getUserIdId());
		return otp != null && (Long) otp[1] > System.currentTimeMillis();
	}

	/** Drops the OTP mailed to the user, if any. */
	public void clearMailOtp(SecSignID secSignId) {
		addressOtps.remove("user:" + secSignId.getUserIdId());
	}

	/**
	 * Mails the user a new six-digit OTP, valid for passwordreset.timeout.seconds: pattern 10, or
	 * with the url as confirmation link pattern 17. It replaces an OTP sent before.
	 */
	public void sendMailOtp(SecSignID secSignId, String emailAddress, String url, String clientIp, String userAgent, Long userIdId,
			Long orgId, Connection con) throws SeltaToException {
		Map<String, String> values = new java.util.HashMap<>();
		values.put("%OTP%", issueAddressOtp("user:" + secSignId.getUserIdId()));
		values.put("%CONFIRMATION_LINK%", url == null ? "" : url);
		values.put("%SECSIGNID%", secSignId.getUserName());
		sendMail(emailAddress, null, url == null ? 10 : 17, LanguageHandler.getId("en"), values, orgId, con);
	}

	/** Whether the OTP is the one last mailed to the user and not expired; a correct OTP is used up. */
	public boolean verifyMailOtp(SecSignID secSignId, String otp, String clientIp, String userAgent, Long userIdId, Long orgId,
			Connection con) throws SeltaToException {
		return verifyAddressOtp("user:" + secSignId.getUserIdId(), otp);
	}

	/** The OTPs sent to the signers of workflow steps and not used yet, by "mail:" address or "sms:" number: the OTP and when it expires (ms). */
	private final Map<String, Object[]> addressOtps = new ConcurrentHashMap<>();

	private String issueAddressOtp(String address) {
		String otp = String.format("%06d", RequestContext.getSecureRandom().nextInt(1000000));
		addressOtps.put(address, new Object[] { otp,
				System.currentTimeMillis() + 1000L * RequestContext.getInstance().getConfig().getInt("passwordreset.timeout.seconds", 900) });
		return otp;
	}

	/** Whether the OTP is the one last sent to the address and not expired; a correct OTP is used up. */
	private boolean verifyAddressOtp(String address, String otp) {
		Object[] sent = addressOtps.get(address);
		if (sent == null || (Long) sent[1] < System.currentTimeMillis() || !sent[0].equals(otp))
			return false;
		addressOtps.remove(address);
		return true;
	}

	/** Mails a new six-digit OTP (%OTP%) with the org's mail of the pattern type, the values filling its other placeholders; returns the OTP. */
	public String sendEmailOtp(String emailAddress, int patternTypeId, Map<String, Object> values, Long orgId, Connection con)
			throws SeltaToException {
		Map<String, String> texts = new java.util.HashMap<>();
		values.forEach((key, value) -> texts.put(key, value == null ? "" : value.toString()));
		String otp = issueAddressOtp("mail:" + emailAddress);
		texts.put("OTP", otp);
		sendMail(emailAddress, null, patternTypeId, LanguageHandler.getId(RequestContext.getInstance().getConfig().getLanguage()), texts, orgId, con);
		return otp;
	}

	public boolean verifyEmailOtp(String emailAddress, String otp, Long orgId, Connection con) throws SeltaToException {
		return verifyAddressOtp("mail:" + emailAddress, otp);
	}

	/**
	 * Sends the message by SMS with a new OTP in place of the placeholder, through the websms API
	 * (sms.websms.url) with the org's access token; returns the OTP.
	 */
	public String sendSmsOtp(String number, String message, String placeholder, Long secSignId, String externalId,
			welroren.workflow.bo.WorkflPortfolio portfolio, welroren.workflow.bo.WorkflPfStep step, Long orgId, Connection con)
			throws SeltaToException {
		String otp = issueAddressOtp("sms:" + number);
		try {
			welroren.user.bo.SmsProvConfig provider = new SmsProvConfigDao(RequestContext.getInstance(), null).getConfigByOrgId(orgId, con);
			if (provider == null || StringUtils.isEmpty(provider.getWebSmsAccessToken()))
				throw new SeltaToException("No SMS provider is set up for org " + orgId + ".", 2);
			String body = JsonUtil.mapToJson(Map.of("recipientAddressList", List.of(number), "messageContent", message.replace(placeholder, otp)));
			HttpClient client = new HttpClient(RequestContext.getInstance().getConfig().get("sms.websms.url", "https://api.websms.com/rest/smsmessaging/text"),
					"POST", null, null, null, 0, null, 0, Integer.MAX_VALUE, null, false, 10000, java.time.Duration.ofSeconds(60),
					Map.of("Authorization", "Bearer " + provider.getWebSmsAccessToken()), body.getBytes(java.nio.charset.StandardCharsets.UTF_8),
					"application/json", true);
			client.getResponse(false);
			if (client.getStatusCode() / 100 != 2)
				throw new SeltaToException("The SMS provider answered with status " + client.getStatusCode() + ".", 2);
		} catch (SQLException | ServiceException | java.io.IOException e) {
			throw new SeltaToException("Cannot send the SMS to " + number + ": " + e.getMessage(), e);
		}
		return otp;
	}

	public boolean verifySmsOtp(String number, String otp, Long orgId, Connection con) throws SeltaToException {
		return verifyAddressOtp("sms:" + number, otp);
	}

	/**
	 * Sends a new OTP by SMS to the (new) number of the SecSign ID, in the org's message of the
	 * pattern type (its tags left out); checkSmsOtp takes it for the SecSign ID.
	 */
	public String sendSmsOtp(SecSignID secSignId, boolean newNumber, String number, String clientIp, String userAgent, Long orgId,
			Integer patternTypeId, Connection con) throws SeltaToException {
		IdProfile profile = getIdProfile(secSignId, con);
		Map<String, String> values = new java.util.HashMap<>();
		values.put("FIRSTNAME", profile == null ? "" : profile.getFirstName());
		values.put("LASTNAME", profile == null ? "" : profile.getLastName());
		values.put("MOBILE_PHONE_NUMBER", number);
		values.put("ID_SERVER_SERVICE_NAME", RequestContext.getInstance().getConfig().get("service.name", ""));
		String text;
		try {
			text = new String(createMailPattern(patternTypeId, LanguageHandler.getId(profile == null ? null : profile.getLanguage()), values, null, orgId, con).getMessage(),
					java.nio.charset.StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		} catch (ServiceException e) {
			throw new SeltaToException("Cannot build the SMS of pattern " + patternTypeId + ": " + e.getMessage(), e);
		}
		String otp = sendSmsOtp(number, text, "%OTP%", secSignId.getUserIdId(), null, null, null, orgId, con);
		addressOtps.put("sms:" + orgId + ":" + secSignId.getUserName(), addressOtps.remove("sms:" + number));
		return otp;
	}

	/** Whether the OTP is the one last sent by SMS for the SecSign ID (see sendSmsOtp) and not expired. */
	public boolean checkSmsOtp(SecSignID secSignId, String otp, String clientIp, String userAgent, Long orgId, Connection con) throws SeltaToException {
		return verifyAddressOtp("sms:" + orgId + ":" + secSignId.getUserName(), otp);
	}

	/** Mails a new OTP with the org's mail of the pattern type (see sendEmailOtp); returns the OTP. */
	public String sendOtpEmail(String emailAddress, int patternTypeId, Map<String, String> values, Long orgId, Connection con)
			throws SeltaToException {
		return sendEmailOtp(emailAddress, patternTypeId, new java.util.HashMap<>(values), orgId, con);
	}

	/** Whether the SecSign ID has a mobile device registered. */
	public boolean hasRegisteredDevice(SecSignID secSignId, Connection con) throws ServiceException {
		try {
			return getMobileDevices(secSignId, null, con).length > 0;
		} catch (SeltaToException e) {
			throw new ServiceException("Cannot read the mobile devices of '" + secSignId.getUserName() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * The login types (LoginType) the SecSign ID has set up: the app (1) with a mobile device, the
	 * password (2), both (3), the e-mail OTP (4) with a password and an e-mail address, TOTP (5)
	 * with a TOTP secret.
	 */
	public java.util.Set<Integer> getEnabledMethods(SecSignID secSignId, boolean unused, Connection con) {
		java.util.Set<Integer> methods = new java.util.HashSet<>();
		boolean device = false;
		try {
			device = hasRegisteredDevice(secSignId, con);
		} catch (ServiceException e) {
			Log.error(e);
		}
		boolean password = secSignId.getPassword() != null;
		if (device)
			methods.add(1);
		if (password)
			methods.add(2);
		if (device && password)
			methods.add(3);
		if (password && hasOtpSetup(secSignId, con))
			methods.add(4);
		if (secSignId.getAttribute("totpSecret") != null)
			methods.add(5);
		return methods;
	}

	/** Stores the login type as the SecSign ID's own; whether the SecSign ID has it set up already (see getEnabledMethods). */
	public boolean updateLoginMethod(SecSignID secSignId, int loginTypeId, Connection con) {
		SecSignID match = new SecSignID();
		match.setUserName(secSignId.getUserName());
		match.setOrgId(secSignId.getOrgId());
		SecSignID values = new SecSignID();
		values.setLoginTypeId((long) loginTypeId);
		try {
			new SecSignIdDao(RequestContext.getInstance(), null).update(values, match, con);
		} catch (SQLException | ServiceException | DatabaseException e) {
			Log.error(e);
			return false;
		}
		return getEnabledMethods(secSignId, false, con).contains(loginTypeId);
	}

	/** Whether the password is that of the SecSign ID. */
	public boolean verifyUserLogin(SecSignID secSignId, String password, String serviceName, String clientInfo, boolean a, boolean b,
			boolean c, boolean d, Connection con) throws SeltaToException {
		try {
			return SecSignIdDao.isPasswordCorrect(secSignId, password);
		} catch (ServiceException e) {
			throw new SeltaToException("Cannot check the password of '" + secSignId.getUserName() + "': " + e.getMessage(), e);
		}
	}
}
