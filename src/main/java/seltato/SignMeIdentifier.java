/*
 * Keeps sign-me API sessions in one static cache keyed by user, org and environment, and builds
 * identity registration, identity verification, signer-status lookup and signer removal on top of
 * them. Each public operation gets a session through getSession, which takes any cached session
 * out of the cache, refreshes it or creates a new one, and puts the result back, and then calls
 * releaseSession in a finally block. Construction needs the sign-me license option and a non-null
 * org id. setAttributes must be called before registerShadowAccount, and before registerPerson
 * when the person has no identity yet. A verification process that comes back with neither URL nor
 * token is read again through checkVerificationProcessState.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SignMeIdentifier implements SignMeService {

    /**
     * Part of the session cache key, so instances with the same user and environment but different
     * orgs never share a session.
     */
    protected final Long orgId;
    protected String environment;
    protected String clientSecret;
    protected String signingKey;
    protected Map<String, Object> attributes;
    protected String username;
    protected String clientId;
    protected String apiKey;
    /**
     * Not final: when it is empty, the verification-start methods set it to "FT_E_ID", and that
     * value then stays for every later call on this instance.
     */
    protected String identityVerificationType;

    /**
     * True only for a non-null string of exactly 64 characters that StringUtils.isHexString
     * accepts. A 63-character hex string fails the length test. This check is not applied in the
     * constructor.
     */
    public static boolean isValidApiKey(final String apiKey) {
        if (apiKey == null)
        {
            return false;
        }
        return apiKey.length() == 64 && StringUtils.isHexString(apiKey);
    }

    public SignMeIdentifier(final String environment, final Long orgId,
            final String username, final String clientId, final String apiKey, final String clientSecret,
            final String signingKey, final String identityVerificationType) throws ServiceException {

        // The license check comes before any field is set, so a missing option fails with a
        // ServiceException before the org id is even looked at.
        if (!RequestContext.getInstance().getLicense().hasSignMeOption())
        {
            throw new ServiceException("Cannot create instance of SignMeRemoteSigner/" +
                    "SignMeIdentityVerifier. Licence option is missing.");
        }
        this.orgId = orgId;
        // Throws NullPointerException with this message when orgId is null, so the constructor
        // never completes without an org id.
        Objects.requireNonNull(orgId, "OrgID is null in sign-me identifier/signer class.");
        this.environment = environment;
        this.username = username;
        this.clientId = clientId;
        this.apiKey = apiKey;
        this.clientSecret = clientSecret;
        this.signingKey = signingKey;
        this.identityVerificationType = identityVerificationType;
    }

    /**
     * Set the attributes for the remote provider.
     *
     * @param attributes Map of key-value attributes.
     */
    public void setAttributes(Map<String, Object> attributes) {
        // Stores the caller's map reference as is, so later changes the caller makes to that map
        // are seen by registerPerson and registerShadowAccount.
        this.attributes = attributes;
    }

    /**
     * Return the attributes of the users (person/legal representative).
     *
     * @return attributes of the person.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getStartUrl() {
        // Picks the reference host only when the environment contains "cloud-ref" anywhere in it.
        // Every other value gets the other host. A null environment throws NullPointerException
        // here.
        if (environment.contains("cloud-ref")) {
            return "https://cloud-ref.sign-me.de/signature/start";
        } else {
            return "https://cloud.sign-me.de/signature/start";
        }

    }

    /**
     * Makes sure a usable session is in the cache for this user, org and environment without
     * returning it. Errors from creating or refreshing the session are passed on to the caller.
     */
    public void ensureSession() throws ProcessStateException, RestException {
        try
        {
            this.getSession();
        } finally
        {
            this.releaseSession();
        }
    }

    protected synchronized SignMeApiSession getSession() throws ProcessStateException, RestException {
        // The key joins user, org and environment, e.g. "u1", 7 and "cloud" give "u1@org-7@cloud".
        // It is the same for every instance with those values.
        final String sessionId = username + "@org-" + orgId + "@" + environment;

        SignMeApiSession sess;
        // The cache is static and shared by all instances, so its own lock is needed here besides
        // the instance lock held by the synchronized method.
        synchronized (SignMeIdentifier.sessionCache) {
            sess = SignMeIdentifier.sessionCache.get(sessionId);
            if (sess != null) {
                // The session stays out of the cache while it is refreshed. Another instance
                // asking for the same key meanwhile finds nothing and creates its own session, and
                // the one put back last replaces the other. If createOrRefreshSession throws,
                // nothing is put back, so the next call creates a new session.
                SignMeIdentifier.sessionCache.remove(sessionId);
            }
        }
        sess = createOrRefreshSession(sess);
        synchronized (SignMeIdentifier.sessionCache) {
            SignMeIdentifier.sessionCache.put(sessionId, sess);
        }
        return sess;
    }

    /**
     * Reuses the old session only when refresh returns true. A false result, a missing old session
     * or a ProcessStateException from refresh (logged as a warning) leads to a new session. Other
     * exceptions from refresh are not caught here and reach the caller.
     */
    private SignMeApiSession createOrRefreshSession(final SignMeApiSession oldSess) throws RestException, ProcessStateException
    {
        boolean create = true;
        if (oldSess != null) {
            Log.debug("Signme Api session exists for org '"+ oldSess.getOrgName() + "'. Check if it is not expired.");
            try
            {
                final boolean refreshed = oldSess.refresh();
                if (refreshed)
                {
                    Log.debug("Refreshed existing Signme Api session.");
                    create = false;
                } else
                {
                    Log.debug("Create new Signme Api session and discard the existing one");
                }
            } catch (ProcessStateException ex)
            {
                Log.warn("Cannot refresh sign-me api session: " + ex.getMessage());
            }
        }
        return create ? SignMeApiSession.create(
                this.environment, this.clientSecret, this.signingKey,
                this.username, this.clientId, this.apiKey, this.orgId) : oldSess;
    }

    /**
     * Has an empty body, so the session stays in the cache after every call that goes through the
     * finally blocks.
     */
    protected synchronized void releaseSession() {
    }

    /**
     * Register an identity for a person.
     *
     * @param personName username (userinformation/user id)
     * @param processId
     * @param callbacks
     * @param conn
     * @return the verification process.
     * @throws RestException
     * @throws ProcessStateException
     */
    public SignMeIdentProcess registerPerson(final String personName,
            final String processId, final ProcessCallbacks callbacks, final Connection conn) throws RestException, ProcessStateException {
        try
        {
            final SignMeApiSession sess = this.getSession();
            // An identity already found for this name skips registration, so the attributes and
            // processId are not used on that path.
            final SignerIdentity identity = sess.findIdentity(personName);
            if (identity != null)
            {
                Log.info("Found existing person/identity " + identity + ". Check identity state.");
                return this.startVerificationIfNeeded(sess, personName, callbacks,
                        conn);

            }
            final Map<String, Object> userAttributes = this.getAttributes();
            // Checked only for a new identity: a null or empty attribute map fails with a
            // RestException before anything is sent.
            if (userAttributes == null || userAttributes.isEmpty())
            {
                throw new RestException("The person cannot be registered due to missing "
                        + "values.");
            }
            Log.info("Will register person with '" + personName + "' and with values: "
                    + SignMeApiSession.formatAttributes(userAttributes));
            final SignMeIdentProcess process = sess.registerPerson(
                    this.identityVerificationType, personName, processId, userAttributes,
                    callbacks, conn);
            Log.info("Created identity verification process '" + process.getId() + "'.");
            Log.info("Sign-me user name '" + personName + "'.");
            if (process.getSignerIdentity() != null)
            {
                Log.info("Signer identity id '" + process.getSignerIdentity().getId() + "'.");
            } else
            {
                Log.info("No signer identity id in identity verification process.");
            }
            return process;
        } finally
        {
            this.releaseSession();
        }
    }

    /**
     * Start an identity verification process for the named user.
     *
     * @param personName
     * @param callbacks
     * @param conn
     * @return the verification process.
     * @throws RestException
     * @throws ProcessStateException
     */
    public SignMeIdentProcess startVerificationForUser(final String personName,
            final ProcessCallbacks callbacks, final Connection conn) throws RestException, ProcessStateException {
        try {
            // Always starts a new verification process, with no signer-status check first.
            return this.startVerificationProcess(this.getSession(), personName, callbacks, conn);
        } finally {
            this.releaseSession();
        }
    }

    private SignMeIdentProcess startVerificationProcess(final SignMeApiSession session,
                                                                final String personName,
                                                                final ProcessCallbacks callbacks,
                                                                final Connection conn) throws RestException, ProcessStateException {
        // Empty means null or blank, as StringUtils.isEmpty decides. The default written here
        // changes the field for every later call on this instance.
        if (StringUtils.isEmpty(this.identityVerificationType))
        {
            Log.info("Did not find identity verification type in properties. Use default"
                    + " FT_E_ID");
            this.identityVerificationType = "FT_E_ID";
        }
        Log.info("Create identity verification process for user '" + personName
                + "' with identity verification type '"
                + this.identityVerificationType);
        final SignMeIdentProcess process = session.startIdentityVerification(this.identityVerificationType,
                personName, callbacks, conn);
        Log.info("Identity verification process '" + process.getId() + "' valid until "
                + process.getValidUntil());
        Log.info("Identity verification process: " + ConfigValueChecker.format(process, false));
        // A URL or token means the caller can continue the verification right away. Without
        // either, the process is read again by id and that fresh object is returned in place of
        // the one just created.
        if (process.getVerificationUrl() != null || process.getVerificationToken() != null)
        {
            return process;
        }
        return this.checkVerificationProcessState(session, personName, process.getId());
    }

    /**
     * Register a shadow account and start its identity verification process.
     *
     * @param callbacks
     * @param conn
     * @return the verification process.
     * @throws RestException
     * @throws ProcessStateException
     */
    public SignMeIdentProcess registerShadowAccount(final ProcessCallbacks callbacks,
            final Connection conn) throws RestException, ProcessStateException {
        try
        {
            // Unlike registerPerson, there is no lookup of an existing identity here, and
            // identityVerificationType is passed on without the "FT_E_ID" default.
            final SignMeApiSession sess = this.getSession();

            final Map<String, Object> shadowAccountAttributes =
                    this.getAttributes();
            // A null or empty attribute map fails with a RestException before any request is made.
            if (shadowAccountAttributes == null || shadowAccountAttributes.isEmpty())
            {
                throw new RestException("The person cannot be registered due to missing "
                        + "values.");
            }
            Log.info("Will register person and start identity verification process for "
                    + "shadow account and with values: "
                    + SignMeApiSession.formatAttributes(shadowAccountAttributes));
            final SignMeIdentProcess process = sess.registerShadowAccount(
                    this.identityVerificationType, shadowAccountAttributes,
                    callbacks, conn);
            Log.info("Created identity verification process '" + process.getId() + "'.");
            Log.info("Sign-me identity id '" + process.getIdentityId() + "'.");
            if (process.getSignerIdentity() != null)
            {
                Log.info("Signer identity id '" + process.getSignerIdentity().getId() + "'.");
            } else
            {
                Log.info("No signer identity id in identity verification process.");
            }
            return process;
        } finally
        {
            this.releaseSession();
        }
    }

    public SignMeIdentProcess startSignerVerification(
            final String signerIdentityId, final ProcessCallbacks callbacks,
            final Connection conn) throws RestException, ProcessStateException {
        try {
            // The session is fetched before startSignerVerificationProcess runs and released after
            // it, even when it throws.
            return this.startSignerVerificationProcess(this.getSession(), signerIdentityId, callbacks, conn);
        } finally {
            this.releaseSession();
        }
    }
    private SignMeIdentProcess startSignerVerificationProcess(final SignMeApiSession session,
                                                                final String signerIdentityId,
                                                                final ProcessCallbacks callbacks,
                                                                final Connection conn) throws RestException, ProcessStateException {
        if (StringUtils.isEmpty(this.identityVerificationType))
        {
            Log.info("Did not find identity verification type in properties. Use default"
                    + " FT_E_ID");
            // The same default as in startVerificationProcess, and it also stays on the instance
            // for later calls.
            this.identityVerificationType = "FT_E_ID";
        }
        Log.info("Create identity verification process for signer idenity id '"
                + signerIdentityId + "' with identity verification type '"
                + this.identityVerificationType);
        final SignMeIdentProcess process = session.startSignerIdentityVerification(
                this.identityVerificationType, signerIdentityId, callbacks, conn);
        Log.info("Identity verification process '" + process.getId() + "' valid until "
                + process.getValidUntil());
        Log.info("Identity verification process: " + ConfigValueChecker.format(process, false));
        if (process.getVerificationUrl() != null || process.getVerificationToken() != null)
        {
            return process;
        }
        // The signer identity id goes in the name slot, which checkVerificationProcessState only
        // uses in its log line.
        return this.checkVerificationProcessState(session, signerIdentityId, process.getId());
    }

    /**
     * Get signer status defined by named user.
     *
     * @param personName
     * @return the signer status (members isSignerExisting and
     *         isSignerNeedsIdentificationAndTokenCreation are of interest).
     */
    public SignerStatus getSignerStatus(final String personName) {
        try
        {
            // Any exception is logged and turned into null, so null means either a failure or a
            // null status from the session.
            return SignMeIdentifier.fetchSignerStatus(this.getSession(), personName);
        } catch (Exception ex)
        {
            Log.error(ex, "Could not get signer status: " + ex.getMessage());
        } finally {
            this.releaseSession();
        }
        return null;
    }

    /**
     * Get the signer status by user name.
     */
    private static SignerStatus fetchSignerStatus(final SignMeApiSession session,
            final String personName) throws RestException, ProcessStateException {
        // Looks the status up by user name only; the identity id and the third argument are passed
        // as null.
        return session.getSignerStatus(personName, null, null);
    }

    public SignerStatus getSignerStatusByIdentityId(String signerIdentityId) {
        try {
            // Every exception, including any ProcessStateException whatever its error code, is
            // logged, and the method then returns null.
            return SignMeIdentifier.fetchSignerStatusByIdentityId(this.getSession(),
                    signerIdentityId);
        } catch (ProcessStateException ex) {
            // ok, let's go on
            if ("E001.000.04/040004".equals(ex.getErrorCode()))
            {
                // cannot do more about this.
            }
            Log.error(ex, "Could not get signer status with signer identity id: "
                    + ex.getMessage());
        } catch (Exception ex) {
            Log.error(ex, "Could not get signer status with signer identity id: "
                    + ex.getMessage());
        } finally {
            this.releaseSession();
        }
        return null;
    }

    private static SignerStatus fetchSignerStatusByIdentityId(final SignMeApiSession session,
            final String signerIdentityId) throws RestException, ProcessStateException {
        // The mirror of fetchSignerStatus: it asks by signer identity id, with the name passed as
        // null.
        return session.getSignerStatus(null, signerIdentityId, null);
    }

    private SignMeIdentProcess startVerificationIfNeeded(
            final SignMeApiSession session, String badMail, final ProcessCallbacks callbacks, final Connection conn)
            throws RestException, ProcessStateException {
        SignerStatus status = null;

        // Errors from this lookup reach the caller, unlike in getSignerStatus, where they are
        // logged and swallowed.
        status = SignMeIdentifier.fetchSignerStatus(session, badMail);
        if (status == null)
        {
            Log.info("Got no signerstatus for user name '" + badMail + "'. Start new "
                    + "identity verification process.");
        } else
        {
            Log.info("Got signerstatus for user name '" + badMail + "': "
                + ConfigValueChecker.format(status, true));
        }
        // Only a signer that exists and needs no identification or token creation skips
        // verification. A null status, a signer that does not exist, or one that still needs
        // identification all go on to start a new process.
        if (status != null && status.isSignerExisting() && !status.isSignerNeedsIdentificationAndTokenCreation())
        {
            // Signer ist vorhanden und verifiziert
            final SignMeIdentProcess process = new SignMeIdentProcess();
            process.setSignerStatus(status);
            return process;
        }
        // Hmm, der Signer ist nicht vorhanden, oder existiert nicht, muss also
        // ident. Werden
        if (status != null)
        {
            Log.info("Got signerstatus for user name '" + badMail + "' but isSignerExisting"
                    + " is " + status.isSignerExisting() + " and "
                    + "isSignerNeedsIdentificationAndTokenCreation is "
                    + status.isSignerNeedsIdentificationAndTokenCreation() + ". Start new identity verification process.");
        }
        // The name given to startVerificationIfNeeded is used as is as the person name for the new
        // verification process.
        return this.startVerificationProcess(session, badMail, callbacks, conn);
    }

    /**
     * Get the state of the identity verification process.
     *
     * @param personName
     * @param processId
     * @return the SignMeIdentProcess. Get the state from here and the process id
     * @throws RestException
     * @throws ProcessStateException
     */
    public SignMeIdentProcess checkVerificationProcess(
            final String personName, final String processId)
            throws RestException, ProcessStateException {
        try
        {
            // Reads the process by id with the current identityVerificationType, which may still
            // be unset if no verification has been started on this instance yet.
            return this.checkVerificationProcessState(this.getSession(), personName, processId);
        } finally
        {
            this.releaseSession();
        }
    }

    /**
     * Fetches the identity verification process and logs the state it reached.
     *
     * @param session
     * @param personName
     * @param processId
     * @return the verification process state.
     * @throws RestException
     * @throws ProcessStateException
     */
    private SignMeIdentProcess checkVerificationProcessState(
            final SignMeApiSession session, final String personName, final String processId) throws RestException,
            ProcessStateException {
        Log.info("Check identity verification process for '" + personName
                + "' and identity verification process id '" + processId + ".");
        // The lookup uses the instance's current verification type, which may have been set to the
        // default earlier. Errors from the session reach the caller.
        final SignMeIdentProcess process = session.getIdentityVerificationProcess(processId,
                    this.identityVerificationType);
        // Read only for the log line; the process itself is returned unchanged.
        final IdentityVerificationLevel verification = process.getVerificationLevel();
        Log.info("VerificationProcess "  + process.getId() + " reached state: "
                + verification);
        return process;
    }

    /**
     * Remove a signer by it's signer identity id.
     * @param signerIdentityId
     * @return always null.
     * @throws RestException
     * @throws ProcessStateException
     */
    public SignMeIdentProcess removeSigner(String signerIdentityId) throws RestException, ProcessStateException {
        try {
            final SignMeApiSession session = this.getSession();
            // Errors from the removal reach the caller after the session is released; on success
            // the method has nothing else to return.
            session.removeSigner(signerIdentityId);
            return null;
        } finally {
            this.releaseSession();
        }
    }

    /**
     * A plain HashMap shared by all instances and subclasses. It is only touched inside blocks
     * that synchronize on the map itself. Entries are replaced by key and never cleared here.
     */
    private static final HashMap<String, SignMeApiSession> sessionCache = new HashMap<>();
}
