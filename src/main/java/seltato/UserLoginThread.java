/*
 * Runs the work that follows a user's login on a separate daemon thread: it refreshes the stored
 * id profile from an LDAP directory, registers the certificates of the user's soft sign units,
 * records a session error when a required fixed signature image is missing, and can create a user
 * certificate automatically when the license and organization allow it. Every step uses the one
 * connection taken from the current RequestContext, and all of them are committed together at the
 * end of run(), so an exception in any step rolls back every earlier one. The session supplies the
 * LDAP directory, login identifier, remote address and the target for session errors. The signing
 * service supplies the certificate request id and creates and stores the new certificate.
 * Exceptions do not leave run(); they are logged and, when the session allows it, added to the
 * session as errors.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.mobile.bo.ExtLdapDir;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.UserGroupIpRange;
import welroren.workflow.bo.WorkflowConf;

/**
 * This class allows you run all user login related activities in a thread.
 */
public class UserLoginThread extends Thread {



    /**
     * Session of the user who logged in; it is read for directory settings and group checks, and
     * it receives error messages and attribute changes.
     */
    private final AbstractServerSession session;
    /**
     * Service that yields the certificate request id, creates soft keys and stores the resulting
     * soft sign unit.
     */
    private final SecPkiService signService;
    /**
     * User whose profile and certificates are processed; getId() is used as the database key and
     * getUserIdId() for group membership and log text.
     */
    private final UserId userId;
    /**
     * Organization that scopes every lookup, such as the directory services, sign units,
     * certificate profile, CSMs and workflow configuration.
     */
    private final Long orgId;



    /**
     * Constructs a new daemon thread for the login of the given user.
     */
    public UserLoginThread(UserId userId, Long orgId, AbstractServerSession session, SecPkiService signService) {
        // The constructor only stores its arguments; all database and directory work is deferred
        // to run(), so nothing happens until start() is called.
        this.session = session;
        this.signService = signService;
        this.userId = userId;
        this.orgId = orgId;
        // The thread name combines this thread's id with the id of the thread that created it, so
        // log lines can be traced back to the originating request thread.
        setName("SecSignID-DashBoard-LoginThread-" + ThreadIds.idOf(this) + ">" + ThreadIds.currentId());
        // As a daemon, this thread does not keep the JVM alive, so a shutdown can cut the work
        // short before commit, and the transaction then never completes.
        setDaemon(true);
    }



    /**
     * Runs the login activities.
     */
    @Override
    public void run() {
        // The context is looked up inside run(), that is, on this new thread, and it supplies the
        // connection, license, message bundles and transaction control used below.
        final RequestContext ctx = RequestContext.current();
        Connection conn = null;
        String certRequestID = null;
        // content, addresses, sendMailOnly and mobilPin stay null or false throughout; they exist
        // to be passed positionally to createSoftKey and addSoftSignUnit.
        final byte[] content = null;
        List<String> addresses = null;
        final boolean sendMailOnly = false;
        String mobilPin = null;

        try {
            // This single connection is used for every read and write below, which is what lets
            // the final commit or rollback cover all steps at once.
            conn = ctx.getConnection();

            // Fetch the users profile from AD
            final ExtLdapDir ced = session.getProfileLdapDir();
            LdapConnector ldapConnector = null;
            // Without a profile LDAP directory on the session, the connector stays null and the
            // profile refresh is skipped with a log message instead of an error.
            if(null != ced) {
                // Directory services are set up for this session and organization with the LDAP
                // type activated, and they reuse the session's directory cache.
                final DirectoryServices ldapCfg = DirectoryServices.forContext(session, orgId)
                    .activateTypeFor(DirectoryType.LDAP, 5);
                ldapCfg.setCache(session.getDirectoryCache());
                final ExtLdapDirDirectoryService ldapDir = ldapCfg.findLdapService(ced.getDirId());
                if (ldapDir != null) {
                    ldapConnector = ldapDir.getConnector();
                } else {
                    // A configured directory id with no matching service is treated as a
                    // configuration error; it aborts the whole run and rolls back, unlike a
                    // directory that is merely disabled.
                    throw new ServiceException("The LDAP/AD connector for ID " + ced.getDirId()
                        + " to get the user's profile does not exist.");
                }
                final LdapProfileChecker ldapChecker = new LdapProfileChecker(ctx, null);
                // When the profile checker reports the directory as not enabled, the connector is
                // dropped, so the refresh is skipped quietly further down.
                if(!ldapChecker.isEnabledFor(ced.getDirId(), 5, conn)) {
                    ldapConnector = null;
                }
            }
            final String secSignIdLdap = session.getLoginIdentifier();

            // The refresh needs both a usable connector and the session's login identifier,
            // because that identifier is the key for fetching the LDAP profile.
            if(ldapConnector != null && secSignIdLdap != null) {
            	Log.info("Update IdProfile for existing SecSign ID  '" + secSignIdLdap
                    + "' with data from the LDAP server at " + ldapConnector.getLdapUrl() + ".");

                // Connect happens before the try block, so a failed connect skips disconnect; once
                // connected, the finally block disconnects even when the update throws.
                ldapConnector.connect();
                try {
                final String[] usergroup =  ldapConnector.getGroupDnFilters();
                // Profile data is copied only for users inside the connector's configured group
                // filters; other users just get a log entry and nothing is written.
                if (session.isInLdapUserGroups(ldapConnector, usergroup)) {
                    final IdProfileDao idProfileHomeDAO = new IdProfileDao(ctx, null);
                    // This object carries nothing but the user's id, and it is passed to update
                    // alongside the LDAP data, which ties the write to this user's profile.
                    final IdProfile updIdProfile = new IdProfile();
                    updIdProfile.setUserIdId(userId.getId());
                    final ActiveDirectoryUserProfile profile = ldapConnector.fetchUserProfile(secSignIdLdap, conn);
                    final IdProfile idProfileFromLdap = profile == null ? null : profile.getIdProfile();
                    if (idProfileFromLdap != null) {
                        // Mark the Mail and Mobilephone nr. as verified
                        if (StringUtils.isNotEmpty(idProfileFromLdap.getEmailAddress())) {
                            // Only non-empty values are marked verified, so an LDAP entry with no
                            // email address leaves the verification flag as it was.
                            idProfileFromLdap.setEmailAddressVerifd(Boolean.TRUE);
                        }
                        if (StringUtils.isNotEmpty(idProfileFromLdap.getMobilPhoneNr())) {
                            idProfileFromLdap.setMobilPhoneNrVerifd(Boolean.TRUE);
                        }
                        try {
                            idProfileHomeDAO.update(idProfileFromLdap, updIdProfile, conn);
                        } catch (Exception e) {
                            Log.exception(e);
                            // A failed update becomes a RestException with status 500, which the
                            // outer catch turns into a rollback of the whole run.
                            throw new RestException("Cannot update id profile of SecSignID '" + secSignIdLdap + "' with data from LDAP: "
                                + e.getMessage(), 500, e);
                        }
                    } else {
                        Log.info("Cannot update id profile of SecSignID '" + secSignIdLdap + "' with data from LDAP because data from LDAP is null");
                    }
                } else {
                    Log.info("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(ldapConnector.getGroupDnFilters()));
                }
                } finally {
                    ldapConnector.disconnect();
                }
            } else {
            	Log.info("Cannot update idprofile for existing secsignid '" + secSignIdLdap + "' with data from LDAP because no ldap directory specified for usecase GET_PROFILE_DATA.");
            }
            // Add user's certificates to the list of trusted ones
            final SigningUnitFactory signUnitHomeDAO = new SigningUnitFactory(ctx, null);
            // The user's soft sign units within this organization are gathered so that each one's
            // certificate can be recorded as belonging to the user.
            final List<SoftSignUnit> softSignUnits = signUnitHomeDAO.findSoftSignUnits(false,
                userId.getId(), null, orgId, true, true, null, conn);
            if (CollectionHelpers.isNotEmpty(softSignUnits)) {
                final UserCrtBelongsToDao usrCertHomeDao = new UserCrtBelongsToDao(ctx, null);
                for (final SoftSignUnit ssu : softSignUnits) {
                    final byte[] certBytes = ssu.getCertificateBytes();
                    // Units without certificate bytes are skipped, since there is nothing to hash
                    // or register.
                    if (certBytes != null) {
                        final UserCertificate usrCert = new UserCertificate();
                        usrCert.setCertificate(certBytes);
                        usrCert.setCertificateTypeId(1L);
                        // The hash is computed from the certificate bytes and type id set just
                        // above, so those setters must run before this call.
                        final Long crtHash = Base64Util.hashCertificate(usrCert);
                        final UserCrtBelongsTo filterUsrCrtBeh
                            = new UserCrtBelongsTo();
                        filterUsrCrtBeh.setOrgId(orgId);
                        filterUsrCrtBeh.setUserIdId(userId.getId());
                        filterUsrCrtBeh.setHashCertificate(crtHash);
                        // Registration happens only when no record for this organization, user and
                        // certificate hash exists yet, so repeated logins do not create duplicate
                        // entries.
                        if (usrCertHomeDao.count(filterUsrCrtBeh, conn) < 1) {
                            signUnitHomeDAO.registerUserCertificate(
                                ssu.getSignUnitId(), orgId, false, conn);
                        }
                    }
                }
            }
            final IdProfileDao idProfileDao = new IdProfileDao(ctx, null);
            // This profile is used later for the message language, the email address and the
            // subject fields of a new certificate.
            final IdProfile idProfile  = idProfileDao.findByUserId(userId.getId(), conn);

            // The signature image check runs only when the license has the signature image option
            // and the organization's workflow configuration sets the fixed_signature_image_enabled
            // flag.
            if (ctx.getLicense().hasSignatureImageOption()) {
                final WorkflowConfLoader wfConfLoader =
                    new WorkflowConfLoader(ctx, null);
                final WorkflowConf workflowConf = wfConfLoader.loadForOrg(orgId, conn);
                if (workflowConf != null
                    && workflowConf.isFlagSet("fixed_signature_image_enabled")) {
                    final SignatureImageService signatureImageService =
                        new SignatureImageService(ctx, null);
                    final boolean signatureImageAvailable =
                        signatureImageService.hasFixedSignatureImage(userId.getId(), conn);
                    if (!signatureImageAvailable) {
                        // A missing image does not abort the login work; it only adds a localized
                        // message, in the profile's language, to the session errors.
                        String con = ctx.getMessageBundle(orgId).getMessage("70004530", idProfile.getLanguage());
                        SecSignWebHandler.addSessionError(session, con);
                    }
                }
            }

            // If the option for automatic certificate generation at login is configured and the
            // license contains the options that allows to create at least one of the two kinds
            // of certificates (i.e. root signing certificates directly in the SecPKI Server or the
            // possibilty to use the D-Trust CSM), then the user being logged in must be checked
            boolean isTrial = ctx.getLicense().allowsSoftKeyCreation();
            boolean csmAvailable = ctx.getLicense().hasCsmOption();
            final String userEmail = idProfile.getEmailAddress();
            AutoGenCertCondDao autoGenCertCondDao = new AutoGenCertCondDao(ctx, null);
            // The certificate profile id is looked up from the organization and the user's email
            // address before the license check, and a null result means no automatic certificate
            // is configured for this user.
            final Long certProfileId = autoGenCertCondDao.findCertProfileId(orgId, userEmail, conn);
            // At least one creation path must be licensed. For example, with soft key creation
            // allowed but no CSM option, only the soft key branch below can produce a certificate.
            if(isTrial || csmAvailable) {
                if(null == certProfileId) {
                    Log.info("Will not check if the user '" + session.getUserName() + "' has a suitable "
                        + "signunit since no certificate profile to generate user certificates has been selected in the "
                        + "server configuration.");
                } else {
                    // Check if user group has to be checked
                    boolean generateUserCertificateForGroup = false;
                    final UserGroupDao userGroupDao = new UserGroupDao(ctx, null);
                    final UserGroup userGroup =
                        userGroupDao.findByName("Autogenerate User Certificate", orgId, conn);
                    if(userGroup == null) {
                        Log.warn("No default user group with name Autogenerate User Certificate found. User certificate will not be "
                            + "created for user " + userId.getUserIdId());
                    } else {
                        // Organization configuration is reloaded when it is missing for this org,
                        // so the directory services built next can read it.
                        if(ctx.getOrgConfig(orgId) == null) {
                            ctx.reloadOrgConfigs();
                        }
                        final DirectoryServices ds = DirectoryServices.forContext(session, orgId)
                            .activateAll();
                        final UserGroupIpRangeDao ugIpRrangeDao = new UserGroupIpRangeDao(ctx, null);
                        final UserGroupIpRange ugIpRangeRef = new UserGroupIpRange();
                        // The example object has no fields set when it is passed to findByExample,
                        // and the ranges it returns feed the IP-based part of the group membership
                        // check.
                        final List<UserGroupIpRange> ipRanges = ugIpRrangeDao.findByExample(ugIpRangeRef, conn);
                        // The certificate is generated only for members of the group named
                        // Autogenerate User Certificate; a missing group was logged above and
                        // leaves this flag false.
                        generateUserCertificateForGroup = ds.isMemberOfUserGroup(userId.getUserIdId(),
                            userGroup, session.getRemoteAddress(), ipRanges, conn, false);
                    }
                    if(generateUserCertificateForGroup) {
                        Log.info("Will check if user '" + session.getUserName() + "' has suitable "
                            + "signunit.");
                        final boolean hasSuitableSignUnit =
                            session.hasSuitableSignUnit(ctx, conn);
                        // A user who already has a suitable sign unit is left alone, so a
                        // certificate is created at most when none is found.
                        if(!hasSuitableSignUnit) {
                            Log.info("Did not find suitable signunit for user '" + session.getUserName()
                                + "'. Will create a new one.");
                            final String title = idProfile.getTitle();
                            final String firstName = idProfile.getFirstName();
                            final String lastName = idProfile.getLastName();
                            final String company = idProfile.getCompanyName();
                            final String division = idProfile.getDepartment();
                            final String streetAndNumber = idProfile.getAddress1();
                            final String zipCode = idProfile.getZipCode();
                            final String location = idProfile.getCity();
                            final String state = idProfile.getState();
                            final String country = idProfile.getCountry();
                            final String[] altNames = null;
                            String fullName;
                            // The full name comes from the names that are present and is trimmed,
                            // so firstName "Ana" with lastName null gives "Ana". With both empty,
                            // the login identifier is used instead.
                            if (!StringUtils.isEmpty(firstName)
                                    || !StringUtils.isEmpty(lastName)) {
                                fullName = ((firstName == null ? "" : firstName) + " "
                                    + (lastName == null ? "" : lastName)).trim();
                            } else {
                                fullName = session.getLoginIdentifier();
                            }
                            // use one of the CSMs
                            final CertServiceMgrDao certServiceMgrDao = new CertServiceMgrDao(ctx, null);
                            final List<CertServiceMgr> certServiceMgrs = certServiceMgrDao.findByOrg(orgId, true, conn);
                            final int csmCount = certServiceMgrs.size();
                            // More than one active CSM aborts the request; zero is still allowed
                            // at this point and only fails later if the profile requires the CSM.
                            if(csmCount > 1) {
                                throw new RestException("Found " + csmCount + " active certificate service "
                                    + "managers in the database instead of 0 or 1. Cannot request a "
                                    + "certificate.", 500);
                            }

                            // Determine the certRequestId
                            final int useSecSignID = 3;
                            // The request id is fetched before the certificate profile is checked,
                            // so it exists for both creation branches and ends up in the stored
                            // result.
                            certRequestID = signService.loginId(secSignIdLdap, useSecSignID, orgId, conn);

                            GeneratedCertResult certResult = null;
                            final CertProfileDao certProfileDao = new CertProfileDao(ctx, null);
                            CertProfile certProfile;
                            // Lookup failures surface as SeltaToException with code 14.
                            try {
                                certProfile = certProfileDao.findById(certProfileId, conn);
                            } catch (Exception e) {
                                Log.exception(e);
                                throw new SeltaToException("CertProfile with ID " + certProfileId
                                    + " could not be found. Hence, no certificate can be created with it using CSM.",
                                    14);
                            }
                            // Issuer type 6 selects the CSM branch. Any other type falls to the
                            // soft key branch, but only when soft key creation is licensed;
                            // otherwise certResult stays null and no certificate is created.
                            if(certProfile.getIssuerType().intValue() == 6) {
                                if(!csmAvailable) {
                                    throw new SeltaToException("The selected certificate profile with ID "
                                        + certProfileId + " to create user certificates at login "
                                        + "specifies that the D-Trust CSM shall be used. However, the option to use the D-Trust CSM is missing in the "
                                        + "SecPKI Server's license file. Please call WelroRen for an extension.", 14);
                                }
                                // With a CSM license and more than one CSM already rejected, this
                                // check leaves exactly one CSM, so index 0 below is that CSM.
                                if(csmCount < 1) {
                                    throw new SeltaToException("The selected certificate profile with ID "
                                        + certProfileId + " to create user certificates at login "
                                        + "specifies that the D-Trust CSM shall be used. However, no CSM has been configured yet.", 14);
                                }
                                final CertServiceMgr activeCsm = certServiceMgrs.get(0);
                                final Long signUnitIdFromCSM = activeCsm.getSignUnitId();
                                final SoftSignUnit signUnitForCsm = new SoftSignUnit();
                                signUnitForCsm.setSignUnitId(signUnitIdFromCSM);
                                final List<SoftSignUnit> list =
                                    signUnitHomeDAO.findByExample(signUnitForCsm, conn);
                                final int laenge = list.size();
                                // The CSM's sign unit id must match exactly one soft sign unit,
                                // because that unit is opened to authenticate the certificate
                                // request.
                                if (laenge != 1) {
                                    throw new RestException("Cannot connect to D-Trust CSM since " + laenge
                                        + " system tokens with the configured signUnitID " + signUnitIdFromCSM
                                        + " were found.", 500);
                                }
                                final SoftSignUnit softSignUnit = list.get(0);
                                // The opened sign unit is closed in the finally block below,
                                // whether the request succeeds or throws.
                                final SignUnit signingDev = ctx.getSignUnitFactory()
                                    .open(softSignUnit, false, conn);
                                try {
                                    final DTrustCertRequester dTrustCertRequester =
                                        new DTrustCertRequester(activeCsm.getServiceUrl(), signingDev);
                                    // The subject is derived from the certificate profile and the
                                    // user's profile fields; each distinguished name attribute
                                    // below is set only when the subject yields a non-null value,
                                    // and it is passed through sanitize first.
                                    final CertSubject certSubject = new CertSubject(certProfile, firstName,
                                        lastName, title, company, division, country, state, location,
                                        zipCode, streetAndNumber);
                                    final DistinguishedName dName = new DistinguishedName();
                                    if (null != certSubject.getCommonName()) {
                                        dName.setCommonName(
                                            DTrustCertRequester.sanitize(certSubject.getCommonName()));
                                    }
                                    if (null != certSubject.getGivenName()) {
                                        dName.setGivenName(
                                            DTrustCertRequester.sanitize(certSubject.getGivenName()));
                                    }
                                    if (null != certSubject.getSurname()) {
                                        dName.setSurname(
                                            DTrustCertRequester.sanitize(certSubject.getSurname()));
                                    }
                                    if (null != certSubject.getOrganization()) {
                                        dName.setOrganization(
                                            DTrustCertRequester.sanitize(certSubject.getOrganization()));
                                    }
                                    if (null != certSubject.getOrganizationalUnit()) {
                                        dName.setOrganizationalUnit(
                                            DTrustCertRequester.sanitize(certSubject.getOrganizationalUnit()));
                                    }
                                    if (null != certSubject.getCountry()) {
                                        dName.setCountry(
                                            DTrustCertRequester.sanitize(certSubject.getCountry()));
                                    }
                                    if (null != certSubject.getState()) {
                                        dName.setState(
                                            DTrustCertRequester.sanitize(certSubject.getState()));
                                    }
                                    if (null != certSubject.getLocality()) {
                                        dName.setLocality(
                                            DTrustCertRequester.sanitize(certSubject.getLocality()));
                                    }
                                    if (null != certSubject.getGivenName()) {
                                        dName.setGivenName(
                                            DTrustCertRequester.sanitize(certSubject.getGivenName()));
                                    }
                                    if (null != certSubject.getStreetAddress()) {
                                        dName.setStreet(
                                            DTrustCertRequester.sanitize(certSubject.getStreetAddress()));
                                    }
                                    final Integer rsaLength = certProfile.getRsaKeyLength();
                                    // A profile with no RSA key length cannot be used here; this
                                    // exception is caught below and rethrown with status 500.
                                    if(null == rsaLength) {
                                        throw new SeltaToException("CertProfile with ID "
                                            + certProfileId + " does not contain an RSA key lenght. Hence, no certificate can be created with it using CSM.",
                                            14);
                                    }
                                    // The request uses the key length, the request id, the CSM's
                                    // profile name and its stored login and password, together
                                    // with the user's email address.
                                    final byte[] newCert = dTrustCertRequester.requestCertificate(
                                        rsaLength.intValue(),
                                        certRequestID,
                                        activeCsm.getProfileName(),
                                        dName,
                                        userEmail,
                                        altNames,
                                        activeCsm.getLogin(),
                                        activeCsm.getPassword()
                                    );
                                    certResult = new GeneratedCertResult(certRequestID, newCert);
                                } catch( Exception e ) {
                                    // Every failure of the request, including the SeltaToException
                                    // above, is rethrown with status 500.
                                    final String errorMsg =
                                        "Could not create a certifcate at the D-Trust CSM: "
                                            + e.getMessage();
                                    Log.exception(e);
                                    Log.error(errorMsg);
                                    throw new RestException(errorMsg, 500, e);
                                } finally {
                                    Log.debug("Closing the sign unit " + signingDev
                                        + " since the D-Trust CSM request has been made.");
                                    signingDev.close();
                                }
                            } else if(isTrial) {
                                // create a software key signed by a CA on the fly
                                final ActiveSoftSignDao activeSoftSignDao = new ActiveSoftSignDao(ctx, null);
                                final ActiveSoftSign activeSoftSign = activeSoftSignDao.findActive(orgId, conn);
                                // Without an active root sign unit for the organization, only a
                                // log entry is written; certResult stays null and the rest of the
                                // login work still commits.
                                if(activeSoftSign == null || activeSoftSign.getSignUnitId() == null) {
                                    Log.info("Will not create a new softkey with user signing cert. No active " +
                                        "root signunit available.");
                                } else {
                                    // These fixed null and false values fill createSoftKey
                                    // parameters that do not apply to certificates created
                                    // automatically at login.
                                    final byte[] kdf2Seed = null;
                                    final boolean addSoftKey = false;
                                    byte[][] documents = null;
                                    final String cerPW = null;
                                    final Date cerValidTo = null;
                                    final String origin = null;
                                    final String webRegCode = null;
                                    final String webAuthCode = null;
                                    final String webIDLetterCode = null;
                                    final boolean sendCipherKeyByEmail = false;
                                    try {
                                        // The arguments are positional, and many of them are
                                        // Strings, so swapping two of them compiles but puts
                                        // values into the wrong certificate fields.
                                        certResult = signService.createSoftKey(certProfileId,
                                            cerPW, kdf2Seed, addSoftKey, fullName, firstName, lastName,
                                            title, company, division, userEmail, country, state, location, zipCode,
                                            streetAndNumber, null, altNames, documents, cerValidTo,
                                            webRegCode, webAuthCode, webIDLetterCode, certRequestID, content,
                                            origin, sendCipherKeyByEmail, orgId, conn);
                                    } catch (ParseException | CipherKeyException | SeltaToException e) {
                                        final String errorMsg = "Could not create a softkey: " + e.getMessage();
                                        Log.exception(e);
                                        Log.error(errorMsg);
                                        throw new RestException(errorMsg, 500, e);
                                    }
                                }
                            }
                            // A certificate from either branch is stored as a new soft sign unit
                            // for the user, on the same connection, so it is committed or rolled
                            // back with the other steps.
                            if(certResult != null) {
                                try {
                                    signService.addSoftSignUnit(certProfileId, certResult, orgId,
                                        userId.getId(), sendMailOnly, addresses, mobilPin, userEmail,
                                        null, conn);
                                } catch (ServiceException | IOException | ParseException | CipherKeyException e) {
                                    Log.exception(e, "Cannot add soft sign unit: " + e.getMessage());
                                    throw new RestException(e.getMessage(), 500, e);
                                }
                                // After the new unit is stored, this session attribute is removed
                                // so that no value stored before the new unit survives.
                                session.removeAttribute("suitableSignUnitAvailable");
                            }
                        }
                    }

                }
            } else {
                Log.info("Will not check if the user '" + session.getUserName() + "' has a suitable "
                    + "signunit since the license does not contain the option to create user certificates.");
            }
            // The commit is reached only after every step has succeeded, so profile updates,
            // certificate registrations and a new soft sign unit become visible together.
            ctx.commit(conn);
        } catch (Exception e) {
            // Whether the message reaches the session depends on the session's policy, while
            // logging and rollback happen for every exception caught here.
            if(session.shouldReportErrors(ctx, conn)) {
                SecSignWebHandler.addSessionError(session, e.getMessage());
            }
            Log.error(e.getMessage());
            Log.exception(e);
            ctx.rollback(conn, e);
        } finally {
            // The connection is released in every case, after either commit or rollback.
            ctx.release(conn);
        }

    }

}
