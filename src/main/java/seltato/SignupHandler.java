package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * The Class SignupHandler to handle the sign up process
 */
public class SignupHandler extends RestRequestHandler2 implements RequestMarker
{
    /** The signup path. */
    public static String signupPath = "/rest/onboarding/v1/Signup";

    /** {@inheritDoc} */
    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_1345;
    }

    /** {@inheritDoc} */
    @Override
    protected void handleGet(RequestContext requestContext, Connection connection) throws SQLException,
            ServiceException, RestException
    {
        /* If there is a valid Admin session the handler redirect the admin to the main page */
        final AbstractServerSession serverSession = this.isLoggedIn() ? this.session : null;
        if (serverSession != null && serverSession.isValid())
        {
            this.data.clear();
            this.data.put("sendredirect", "/");
            return;
        }

        /**
         * Removes base session, if the session is not type of sign up
         */
        if (this.session instanceof BaseSession && !(this.session instanceof SignUpSession))
        {
            this.session.invalidate();
            this.session = null;
        }

        /* check if signup is active allowed for the organization from the given SignUpConfig */
        final Long orgId = this.getDefaultOrgId();
        final SignUpConfigService signupConfigService = new SignUpConfigService(requestContext, this.getDataAccess());
        final SignUpConf signUpConf = signupConfigService.loadConfig(orgId, connection);
        EidAttributeReader eidAttributeReader = null;
        if (this.session == null && signUpConf != null && BooleanUtils.isTrue(signUpConf.geteIdIdentActive()) && this.isSignupAllowed(signUpConf))
        {
            if (hasParameter("eidSessionId"))
            {
                final String sessionId = getParameter("eidSessionId");

                final EidServerSession eidSession = (EidServerSession) RequestContext.getInstance().getSessionManager()
                        .getSession(sessionId, this.getEffectiveOrgId());
                if (eidSession.getState() != EidSessionState.SUCCESSFUL)
                {
                    /**
                     * Identification not successful, redirect back to the signup page
                     */
                    String signupEndpoint = SignupHandler.signupPath;
                    final String secret = getParameter("secret");
                    if (StringUtils.isNotEmpty(secret))
                    {
                        signupEndpoint = signupEndpoint + "?secret=" + StringUtils.urlEncode(secret);
                    }
                    this.data.put("sendredirect", signupEndpoint);
                    return;
                }
                else
                {
                    eidAttributeReader = eidSession.getAttributeReader();
                }
            }
            else
            {
                String redirectUri = SignupHandler.signupPath;
                final String secret = getParameter("secret");
                if (StringUtils.isNotEmpty(secret))
                {
                    redirectUri = redirectUri + "?secret=" + StringUtils.urlEncode(secret);
                }

                /** Start identification session */
                final AttributeRequestBuilder request = SignUpItemDao.createFromConf(signUpConf);
                final EidServerSession idSvc = EidSessionResource.startIdentificationSession(this.serviceContext,
                        null, request, redirectUri, connection);

                /**
                 * Send redirect to start identification session
                 */
                this.data.put("sendredirect", idSvc.getStatusUrl());
                return;
            }
        }

        if (hasParameter("secret"))
        {
            this.validateSignupInvite(orgId, requestContext, connection);
        }
        else
        {
            if (signUpConf == null)
            {
                Log.debug("Signup: No signup config found.");
                throw new RestException("This request is not allowed! Error code: LOGIN-RTL-S1");
            }

            SignUpSession signupSession = null;
            if (this.session != null && this.session.isValid())
            {
                signupSession = (SignUpSession) this.session;
            }

            if (signupSession != null)
            {
                Log.debug("A valid signup session was found. Return known account values.");
                final String email = signupSession.getEmail();
                this.data.put("email", email);
                this.data.put("showpwd", isLoginTypeAllowed(signUpConf, email));

                /* If the signup config contains signup items, return these */
                if (signUpConf.getSignUpItems() != null)
                {
                    final List<SignUpItem> items = signUpConf.getSignUpItems();
                    if (!items.isEmpty())
                    {
                        final List<Map<String, Object>> itemsAsMaps = new LinkedList<>();
                        final EidAttributeReader eidAttributes = signupSession.getPendingAction();
                        if (eidAttributes != null)
                        {
                            /*
                             * Apply attributes received via eID identification service.
                             */
                            SignUpItemDao.applyPresetValues(eidAttributes, items);
                        }
                        for (SignUpItem item : items)
                        {
                            SignUpItemDao.applyFallbackAlias(item, requestContext, connection);
                            if (item.getColumnName().equals("email"))
                            {
                                item.setPresetValue(email);

                                if (StringUtils.isNotEmpty(email) && BooleanUtils.isNotTrue(signUpConf.getEnableDiffMail()))
                                {
                                    item.setImmutable(true);
                                }
                            }
                            itemsAsMaps.add(toMap(item));
                        }
                        this.data.put("signupitems", itemsAsMaps.toArray());
                    }
                }
            }
            else
            {
                if (BooleanUtils.isTrue(signUpConf.getPubSignUpPage()))
                {
                    if (signUpConf.getTwoStepSignUp())
                    {
                        Log.debug("Signup: No signup session for request, public page and two step signup are active. Request an email adress to send an invite to.");

                        /* Request email-address */
                        this.data.put("sendemail", true);
                    }
                    else
                    {
                        Log.debug("Signup: No signup session for requst, public page is active but not two step signup. Will show the view for the user to set up a Keyline account.");

                        /* Create a new sign up session */
                        final SignUpSession signupSessionNew = (SignUpSession) this.serviceContext.createSession(
                                null, null, 11, false);
                        signupSessionNew.setupSignUp(null, null, null, orgId, null);
                        this.session = signupSessionNew;

                        /* Store the newly created session */
                        this.serviceContext.addCookie(signupSessionNew.getSessionCookie());
                    }

                }
                else
                {
                    Log.debug("Signup: No signup session found. And public signup is disabled.");
                    throw new RestException("This request is not allowed! Error code: LOGIN-RTL-S2");
                }
            }
        }

        /**
         * Stores the identification attributes into the signup session
         */
        if (this.session != null && this.session instanceof SignUpSession && eidAttributeReader != null)
        {
            ((SignUpSession) this.session).setPendingAction(eidAttributeReader);
        }
    }

    /**
     * Performs checks to decide if signup is allowed for the user.
     *
     * @param signupConfig
     *             The config to check signup restrictions on.
     *
     * @return <code>true</code> if signup is allowed, <code>false</code> if given config constraints denies signup
     */
    private final boolean isSignupAllowed(final SignUpConf signupConfig)
    {
        if (hasParameter("secret"))
        {
            /* Secret is present so signup is allowed. */
            return true;
        }

        if (signupConfig.getPubSignUpPage())
        {
            if (signupConfig.getTwoStepSignUp())
            {
                /*
                 * Two step signup is enabled and secret is not present.
                 * That's why signup is not allowed.
                 */
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void handlePostOrPut(final RequestContext requestContext, Connection connection) throws SQLException,
            ServiceException, RestException
    {
        final Long orgId = this.getEffectiveOrgId();
        if (getPathParamCount() > 0 && getPathParam(0).equalsIgnoreCase("email"))
        {
            /* Got email for the first part of the signup. */
            final String email = getParameter("email");

            /* Load signup config. */
            final SignUpConfigService signupConfigService = new SignUpConfigService(requestContext,
                    this.getDataAccess());
            final SignUpConf signUpConf = signupConfigService.loadConfig(orgId, connection);

            /* Get public signup state and check whether the server is allowed to send out invites */
            if (BooleanUtils.isTrue(signUpConf.getPubSignUpPage()))
            {
                /* Public signup enabled. Send invite mail. */
                if (StringUtils.isNotEmpty(email))
                {
                    final SignUpResource signupResource = new SignUpResource(this.serviceContext);
                    signupResource.inviteEmails(Collections.singletonList(email), orgId, requestContext,
                            connection);
                }
            }
            else
            {
                Log.debug("Signup: Server will not start a two step signup process. Public signup isn't active.");
                throw new RestException("This request is not allowed! Error code: LOGIN-RTL-S3");
            }
        }
        else
        {
            if (this.isLoggedIn() && this.session.isValid())
            {
                /* The sign-up is complete and its user logged in: lead on to the main page, as GET does */
                this.data.put("sendredirect", "/");
                return;
            }
            final SignUpSession signupSession = this.session instanceof SignUpSession ? (SignUpSession) this.session : null;
            if (signupSession == null)
            {
                Log.debug("Signup: No signup session provided.");
                this.data.put(
                        "errormsg",
                        "Please try reloading the page or follow your invitiation link again. If the error persists, contact your admin!");
                throw new RestException("This request is not allowed! Error code: LOGIN-RTL-S4");
            }

            final String email = getParameter("email");
            final String pwd = getParameter("pw");

            /* Load signup config to validate input */
            final SignUpConfigService signupConfigService = new SignUpConfigService(requestContext,
                    this.getDataAccess());
            final SignUpConf signUpConf = signupConfigService.loadConfig(orgId, connection);
            final String[] mandatorySignupItems = signUpConf.getMandatorySignUpItems();

            /* 1. Check if mandatory items and password are set */
            final boolean isLoginTypeAllowed = isLoginTypeAllowed(signUpConf, email);
            if ((mandatorySignupItems != null && !this.hasParameters(mandatorySignupItems))
                    || (StringUtils.isEmpty(pwd) && isLoginTypeAllowed))
            {
                this.data.put("errormsg",
                        "Not all values set! The values " + Arrays.toString(mandatorySignupItems)
                                + " and password MUST be provided!");
                return;
            }

            /*
             * If an e-mail was invited and a different e-mail was received,
             * proceed only if the config allows a different e-mail.
             */
            if (StringUtils.isNotEmpty(signupSession.getEmail())
                    && !StringUtils.isEqual(email, signupSession.getEmail()))
            {
                Log.info("Signup: The user that got invited using the e-mail '" + signupSession.getEmail()
                        + "' is using the e-mail '" + email + "' instead to signup.");

                /* Check if the server rejects a different mail */
                if (!signUpConf.getEnableDiffMail())
                {
                    throw new RestException("The provided e-mail is not identical to the e-mail that got invited!");
                }
                else
                {
                    if (StringUtils.isEmpty(email))
                    {

                    }
                }
            }

            /* 2. Build the username from the configured signup items */
            final String[] usernameSignupItems = signUpConf.getValueNamesOfSignUpItemsForUsername();
            final StringBuilder userNameBld = new StringBuilder();
            for (String usernameItem : usernameSignupItems)
            {
                final String usernamePart = getParameter(usernameItem);
                if (usernamePart != null)
                {
                    userNameBld.append(usernamePart);
                }
            }

            /* Final user name */
            final String username = userNameBld.toString();

            /* 2.2 Check if secsignid already exists and reuse the secsignid is allowed */
            if (this.getSecSignId(username, false, requestContext, connection) != null
                    && !signUpConf.getEnableIdReuse())
            {
                Log.error("Signup: The user tried to create a SecSignID that already exists!");
                this.data.put("errormsg", "This username is not available!");
                return;
            }

            /* 2.3 Check if SecSignID is a valid name */
            try
            {
                /* Validate SecSignID for invalid format */
                getSignMeService().checkUserName(username, orgId, connection);
            }
            catch (SeltaToException | RestException ex)
            {
                Log.error("Signup: The user tried to create a SecSignID with a name that is not allowed! Name: "
                        + username);
                this.data.put("errormsg", "This username is not available!");
                return;
            }

            /* 3. Create the new SecSignID */
            this.createSecSignId(username, orgId, null, null, requestContext, connection);

            /* Reload new SecSignID. */
            final SecSignID createdSecSignID = this.loadSecSignId(username, orgId, true, requestContext,
                    connection);

            /*
             * If this was triggered via an invitation, mark the signup invite as in onboarding
             */
            if (signupSession.getInviteId() != null && createdSecSignID != null)
            {
                final SignUpInviteService signupService = new SignUpInviteService(requestContext,
                        this.getDataAccess());
                final Long invitationId = signupSession.getInviteId();

                try
                {
                    signupService.markInOnboarding(invitationId, orgId, connection);
                    Log.debug("SignUp: The SignUpInvite state was changed to 'IN_ONBOARDING'. Now the link of the invitation can be used as an onboarding link for the user: "
                            + username);
                }
                catch (DatabaseException ex)
                {
                    Log.error(ex);
                    throw serverErrorWithCauseException("Failed to convert otp!", ex);
                }
            }

            /*
             * If a contingent was found it was admin defined in the sign up invite
             */
            if (createdSecSignID != null && signupSession.getUserContingent() != null)
            {
                Log.debug("Signup: Assigning user contingent that was set by the admin in the invitation");
                this.assignUserContingent(createdSecSignID, signupSession.getUserContingent(), requestContext, connection);
            }

            if (createdSecSignID == null)
            {
                this.data.put("error", "Couldn't create the SecSignID!");
                throw serverErrorException("Failed to create the new SecSignID!");
            }

            /* Load user settings for initial status of this secsignid */
            final SignUpUserContingentUtils userContingentUtils = new SignUpUserContingentUtils(requestContext,
                    this.getDataAccess());
            final UserConfig userSettings = userContingentUtils.loadUserConfig(orgId, connection);

            /* Pass the ID to the session to complete the signup procedure */
            final Map<String, Object> completeSignUpData = signupSession.completeSignUp(createdSecSignID,
                    this.serviceContext, requestContext, connection);

            /*
             * If new users are inactive initially, report that instead of the signup data.
             */
            final Integer userInactivePreference = userSettings.getInitSecSignStatus();
            if (userInactivePreference != null && userInactivePreference == 0)
            {
                this.data.put("userinactive", true);
            }
            else
            {
                this.data.putAll(completeSignUpData);
            }
        }
    }

    /**
     * Verifies whether a password login is required by the given SignUpConf. Returns <code>false</code> only if login
     * types are configured, none of them is a password login type and an email is given.
     *
     * @param signUpConf
     *             to verify with SignUpConf constraints on login types.
     *
     * @param email
     *             the email what will be used to sign up a user.
     *
     * @return <code>true</code> if the login type is allowed or <code>false</code> otherwise
     */

    private static boolean isLoginTypeAllowed(SignUpConf signUpConf, String email)
    {
        String loginTypeIds = signUpConf.getLoginTypeIds();
        return !StringUtils.isNotEmpty(loginTypeIds)
                || Arrays.stream(loginTypeIds.split(",")).filter(Objects::nonNull)
                .anyMatch(loginTypeId -> LoginType.isPasswordLogin(Integer.valueOf(loginTypeId))) ||
                !StringUtils.isNotEmpty(email);
    }

    /**
     * Assigns a user contingent to a new user that just finished the onboarding via sign up
     *
     * @param secSignID
     *             via this secsignid
     * @param userContingentTemplate
     *             as template
     * @param requestContext
     *             the request context
     * @param connection
     *             the connection for the insertion
     */
    private final void assignUserContingent(final SecSignID secSignID, final UserContingent userContingentTemplate,
            final RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, RestException
    {
        /*
         * Before we can assign we have to create a contingent.
         */
        final UserContingentDao userContingentDao = new UserContingentDao(RequestContext.getInstance(), this.getDataAccess());
        final UserContingent createContingentSetting = new UserContingent();
        createContingentSetting.setAdmin(secSignID.getUserIdId());
        createContingentSetting.setOrgId(userContingentTemplate.getOrgId());
        createContingentSetting.setDateCreated(new Date());
        createContingentSetting.setCreatedBy(userContingentTemplate.getCreatedBy());
        createContingentSetting.setConfirmRequired(true);
        createContingentSetting.setInvitecode(userContingentDao.createInviteCode(connection));
        createContingentSetting.setSimpleSig(userContingentTemplate.getSimpleSig());
        createContingentSetting.setAdvancedSig(userContingentTemplate.getAdvancedSig());
        createContingentSetting.setAdvancedSeal(userContingentTemplate.getAdvancedSeal());
        createContingentSetting.setQualifiedSealId(userContingentTemplate.getQualifiedSealId());
        createContingentSetting.setQualifiedSig(userContingentTemplate.getQualifiedSig());
        createContingentSetting.setQualifiedSeal(userContingentTemplate.getQualifiedSeal());
        createContingentSetting.setSimpleRmtSig(userContingentTemplate.getSimpleRmtSig());
        createContingentSetting.setAdvancedRmtSig(userContingentTemplate.getAdvancedRmtSig());
        createContingentSetting.setQualifiedRmtSig(userContingentTemplate.getQualifiedRmtSig());
        createContingentSetting.setQualifiedRmtSeal(userContingentTemplate.getQualifiedRmtSeal());
        createContingentSetting.setIdentification(userContingentTemplate.getIdentification());

        try
        {
            userContingentDao.insert(createContingentSetting, connection);
        }
        catch (Exception ex)
        {
            Log.error(ex);
            throw new RestException("Can't create new contingent: " + ex.getMessage());
        }

        /*
         * Now this new contingent needs an assignment to this new user
         */
        final UsrCntngntAssignDao userContingentAssignDao = new UsrCntngntAssignDao(requestContext,
                this.getDataAccess());
        final UsrCntngntAssign userContingentAssign = new UsrCntngntAssign();
        userContingentAssign.setUserIdID(secSignID.getUserIdId());
        userContingentAssign.setUserContingentId(createContingentSetting.getUserContingentId());
        userContingentAssign.setConfirmed(true);
        try
        {
            userContingentAssignDao.insert(userContingentAssign, connection, false);
        }
        catch (Exception ex)
        {
            Log.error(ex);
            throw new RestException("Can't insert user into new contingent: " + ex.getMessage());
        }

        /*
         * Now lets add a history entry
         */
        final UserContingent contingent = userContingentDao.findBySecSignId(secSignID, connection);
        final UsrCntngntHistryDao historyDao = new UsrCntngntHistryDao(RequestContext.getInstance(), null);
        final UsrCntngntHistry historyEntry = new UsrCntngntHistry();
        historyEntry.setUserContingentId(contingent.getUserContingentId());
        historyEntry.setDateCreated(new Date());
        historyEntry.setUserIdID(userContingentTemplate.getCreatedBy());
        historyEntry.setUsername(this.getSecSignIdByUserIdId(userContingentTemplate.getCreatedBy(), requestContext,
                connection).getUserName());
        historyEntry.setSimpleSig(userContingentTemplate.getSimpleSig());
        historyEntry.setAdvancedSig(userContingentTemplate.getAdvancedSig());
        historyEntry.setAdvancedSeal(userContingentTemplate.getAdvancedSeal());
        historyEntry.setQualifiedSealId(userContingentTemplate.getQualifiedSealId());
        historyEntry.setQualifiedSig(userContingentTemplate.getQualifiedSig());
        historyEntry.setQualifiedSeal(userContingentTemplate.getQualifiedSeal());
        historyEntry.setSimpleRmtSig(userContingentTemplate.getSimpleRmtSig());
        historyEntry.setAdvancedRmtSig(userContingentTemplate.getAdvancedRmtSig());
        historyEntry.setQualifiedRmtSig(userContingentTemplate.getQualifiedRmtSig());
        historyEntry.setQualifiedRmtSeal(userContingentTemplate.getQualifiedRmtSeal());
        historyEntry.setIdentification(userContingentTemplate.getIdentification());
        try
        {
            historyDao.insert(historyEntry, connection);
        }
        catch (Exception ex)
        {
            Log.error(ex);
            throw new RestException("Can't insert entry into user contingent history: " + ex.getMessage());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException
    {
        throw methodNotAllowedException();
    }

    /** {@inheritDoc} */
    @Override
    public StringBuilder getIndexPage()
    {
        return null;
    }

    /**
     * Validates secret for provided sign up invite.
     *
     * @param orgId
     *             for the invite to retrieve
     *
     * @param requestContext
     *             current request context to resolve objects from
     *
     * @param connection
     *             the connection to perform data acces on
     *
     * @exception RestException
     *                 to be thrown in an error scenario
     */
    private final void validateSignupInvite(final Long orgId, RequestContext requestContext, Connection connection)
            throws RestException
    {
        final String secret = getParameter("secret");
        if (secret == null)
        {
            throw new RestException("No secret provided!", 400);
        }

        try
        {
            Log.debug("Will check if there is any signup invite for this otp");

            /* Now check if there is any signup invite for this otp */
            final SignUpInviteService signupService = new SignUpInviteService(requestContext, this.getDataAccess());
            final SignUpInvite signupInvite = signupService.findBySecret(secret, orgId, connection);
            if (signupInvite == null)
            {
                throw new RestException("Failed to find the invite belonging to this code!");
            }
            else
            {
                Log.debug("Found signup invite for provided secret");

                /*
                 * Create a new session based on the found invite
                 */
                final BaseSession inviteSession = (BaseSession) SignUpSessionFactory.createFromInvite(signupInvite,
                        this.serviceContext, requestContext, connection);
                this.session = inviteSession;
                if (inviteSession != null)
                {
                    this.serviceContext.addCookie(inviteSession.getSessionCookie());
                }
                else
                {
                    this.data.put("errormsg", "This invite expired, please try again.");
                }

                if (inviteSession instanceof EnrollmentSession)
                {
                    final Map<String, Object> resultMap = inviteSession.dispatchCommand(null, null, null, this.serviceContext,
                            requestContext, connection);
                    this.data.putAll(resultMap);
                }
            }
        }
        catch (Exception cause)
        {
            Log.error(cause);
            throw new RestException("Failed to validate signup invite!", 500);
        }
    }

    /**
     * Creates new SecSignId for SignUp component.
     *
     * @param secSignId
     *             value of SecSignID to be created.
     *
     * @param orgId
     *             as id of the organization the SecSignId belongs to
     *
     * @param pushToken
     *             value of push token of this SecSignId.
     *
     * @param deviceInfo
     *             value of device information of this SecSignId.
     *
     * @param requestContext
     *             context for current request
     *
     * @param connection
     *             to perform DB operations
     *
     * @return map containing the created secsignid
     *
     * @throws RestException
     *              to be thrown in an error scenario
     */
    private final Map<String, Object> createSecSignId(final String secSignId, final Long orgId, final byte[] pushToken,
            final String deviceInfo, final RequestContext requestContext, Connection connection) throws RestException
    {
        try
        {
            final String secsignid = secSignId.toLowerCase();
            if (StringUtils.isEmpty(secsignid))
            {
                throw new RestException("Cannot create a SecSignID with empty username.", 400);
            }

            final SignUpConfigService signupConfigService = new SignUpConfigService(requestContext,
                    this.getDataAccess());
            final SignUpConf signUpConfig = signupConfigService.loadConfig(orgId, connection);

            if (signUpConfig == null)
            {
                throw new RestException("Failed to load signup config!", 500);
            }
            else
            {
                Log.info("Create Keyline account with new name '" + secsignid + "'.");

                /* 1. Build the profile */
                IdProfile profile = this.buildIdProfile((Collection) null);

                /* 1.1 If the profile has no email address set it to the one of the invite */
                if (StringUtils.isEmpty(profile.getEmailAddress()))
                {
                    profile.setEmailAddress(((SignUpSession) this.session).getEmail());
                }

                final SignUpSession signUpSession = (SignUpSession) this.session;
                if (signUpSession != null && signUpSession.getPendingAction() != null)
                {
                    SignUpItemDao.fillProfileFromEid(profile, signUpSession.getPendingAction());
                }

                /* 1.2 Check if the SecSignID already exists */
                final SecSignID secSignID = this.getSecSignId(secsignid, false, requestContext, connection);

                /*
                 * The email counts as verified if it equals the invited email.
                 */
                final SecPkiService pkiService = requestContext.getService();
                boolean pushtokenWasVerified = true;
                boolean emailWasVerified = Objects.equals(profile.getEmailAddress(), ((SignUpSession) this.session).getEmail());

                if (secSignID == null)
                {
                    /* Save SecSignId profile to database */
                    new ProfileService(requestContext, this.getDataAccess()).storeProfile(profile, null, orgId, connection);

                    /* 1.3 If user does not exist create it */
                    pkiService.createSecSignId(secsignid, orgId, profile, emailWasVerified, pushToken, false,
                            deviceInfo, pushtokenWasVerified, this.getRequestParams(), connection);

                    Log.info("Created Keyline account with username '" + secsignid + "'.");
                }
                else
                {
                    /* 1.3a In case SecSignID already exists update it */
                    pkiService.updateIdProfile(secSignID, null, null, this.serviceContext.getLanguage(), null,
                            "SignUp", profile, emailWasVerified, false, null, pushtokenWasVerified, connection);
                }

                final Map<String, Object> returnData = new HashMap<>();
                returnData.put("secsignid", secsignid);

                /*
                 * Load the created secsignid from DB
                 */
                final SecSignID dbSecSignID = this.loadSecSignId(secsignid, orgId, true, requestContext,
                        connection);

                /*
                 * Save SecSignId profile to database
                 */
                final IdProfileDao idProfileDao = new IdProfileDao(requestContext, this.getDataAccess());
                final IdProfile profileFromDb = new IdProfile();
                profileFromDb.setUserIdId(dbSecSignID.getUserIdId()); // set user id manually
                idProfileDao.update(profile, profileFromDb, connection);

                /*
                 * Save external attributes to secsignid
                 */
                final List<SignUpItem> extAttributes = signUpConfig.getSignUpItems().stream()
                        .filter(signItem -> signItem.getColumnName().startsWith("ext_"))
                        .collect(Collectors.toList());
                if (extAttributes != null && !extAttributes.isEmpty())
                {
                    for (SignUpItem extAttribute : extAttributes)
                    {
                        final String columnName = extAttribute.getColumnName();
                        if (hasParameter(columnName))
                        {
                            final int attrCategoryId = Integer.parseInt(columnName.substring(4));
                            final String attrValue = getParameter(columnName);

                            /* Save attribute value to database */
                            final SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, this.getDataAccess());
                            secSignIdDao.setAttribute(dbSecSignID.getUserName(), this.getEffectiveOrgId(), attrCategoryId,
                                    new String[]
                                            {attrValue}, connection);
                        }
                    }
                }

                /* Add SecSignId to UserGroups in config */
                final String usergroupIds = signUpConfig.getUserGroupIds();
                if (StringUtils.isNotEmpty(usergroupIds))
                {
                    final List<String> usergroupNames = this.getUserGroupNames(usergroupIds.split(","), requestContext,
                            connection);
                    if (!usergroupNames.isEmpty())
                    {
                        this.updateUserGroups(dbSecSignID.getUserIdId().longValue(), usergroupNames, true, requestContext, connection);
                    }
                }

                final String loginTypeIds = signUpConfig.getLoginTypeIds();
                if (StringUtils.isNotEmpty(loginTypeIds))
                {
                    final List<String> userGroupNames = new LinkedList<>();
                    final String[] split = loginTypeIds.split(",");
                    final UserGroupQuery userGroupSearch = new UserGroupQuery(requestContext);

                    for (String loginTypeIdString : split)
                    {
                        for (UserGroup userGroup : userGroupSearch.findUserGroups(this.getDataAccess(), getEffectiveOrgId(), connection, Long.valueOf(loginTypeIdString)))
                        {
                            userGroupNames.add(userGroup.getName());
                        }
                    }

                    if (!userGroupNames.isEmpty()) 
                    {
                        this.updateUserGroups(dbSecSignID.getUserIdId().longValue(), userGroupNames, true, requestContext, connection);
                    }
                }

                /*
                 * Set the provided password
                 */
                this.setUserPassword(dbSecSignID, getParameter("pw"), false, 2,
                        requestContext, connection);

                /*
                 * Set the login type of this secsignid to 2 = pwd
                 */
                this.setLoginType(dbSecSignID, 2, requestContext, connection);

                Log.info("Successfully created the Keyline account '" + secsignid + "'.");

                return returnData;
            }
        }
        catch (Exception cause)
        {
            Log.error(cause);
            throw new RestException("Keyline account cannot be created: " + cause.getMessage(), cause instanceof SeltaToException ? 400 : 500);
        }
    }

    /**
     * Fetches names of user groups from DB by ids.
     *
     * @param userGroupIds
     *             of user groups that will be fetched by DB for their name.
     *
     * @param requestContext
     *             context for current request.
     *
     * @param connection
     *             to perform db operation with.
     *
     * @return user group names of the groups with the given ids.
     *
     * @throws SQLException
     *              to be thrown in an error scenario
     *
     * @throws ServiceException
     *              to be thrown in an error scenario
     */
    private final List<String> getUserGroupNames(String[] userGroupIds, RequestContext requestContext,
            Connection connection) throws SQLException, ServiceException
    {
        final UserGroupDao dao = new UserGroupDao(requestContext, this.getDataAccess());
        final List<UserGroup> allUserGroups = dao.listByOrgId(getEffectiveOrgId(), false, connection);
        final Set<Long> userGroupIdSet = Arrays.stream(userGroupIds).map(Long::valueOf).collect(Collectors.toSet());

        return allUserGroups.stream().filter(userGroup -> userGroupIdSet.contains(userGroup.getId()))
                .map(UserGroup::getName).collect(Collectors.toCollection(LinkedList::new));
    }

    protected void updateUserGroups(long userId, List<String> newGroupList, boolean keepPreviousGroupMember,
            final RequestContext requestContext, final Connection connection) throws RestException, SQLException
    {
        final Set<String> usergroupSet = new HashSet<>(newGroupList);
        if (keepPreviousGroupMember)
        {
            /*
             * Get previous usergroups of user
             */
            final UserGroupDao userGroupDao = new UserGroupDao(requestContext, this.getDataAccess());
            List<UserGroup> userGroups;
            try
            {
                userGroups = userGroupDao.findByUser(userId, false, false, connection);

                for (UserGroup userGroup : userGroups)
                {
                    /*
                     * The user must never stay in the "Anonymous" user group
                     */
                    final String ANONYMOUS_GROUP = "Anonymous";

                    if (userGroup.getName() != null && !userGroup.getName().equalsIgnoreCase(ANONYMOUS_GROUP))
                    {
                        usergroupSet.add(userGroup.getName());
                    }
                    else
                    {
                        Log.warn("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
                    }
                }
            }
            catch (ServiceException cause)
            {
                Log.error(cause, "Cannot get usergroups of user with id '" + userId + "' :" + cause.getMessage());
                throw new RestException("User groups of user cannot be updated: " + cause.getMessage(), 500);
            }

        }

        final String[] updatedUserGroups = usergroupSet.toArray(new String[0]);
        final UpdateUserRolesRequest updateRequest = new UpdateUserRolesRequest();
        updateRequest.setUserId(userId);
        updateRequest.setUserGroups(updatedUserGroups);
        updateRequest.setOrgId(getEffectiveOrgId());
        final UserGroupMemberManager userGroupMemberManager = new UserGroupMemberManager(requestContext,
                this.getDataAccess());
        UpdateUserRolesResponse response;
        try
        {
            response = userGroupMemberManager.updateUserRoles(connection, updateRequest);
        }
        catch (Exception ex)
        {
            Log.error(ex);
            throw new RestException("User groups of user cannot be updated: " + ex.getMessage(), 500);
        }
        checkResponse(response);

        this.reloadSessionPermissions(new Long[]
                {userId});
    }

    /**
     * Sets password for the user
     *
     * @param secSignID
     *             for the account to set password for
     *
     * @param userPassword
     *             password to set
     *
     * @param poolUser
     *             unused flag
     *
     * @param loginType
     *             the login type
     *
     * @param requestContext
     *             the request context
     *
     * @param connection
     *             the connection to perform data acces on
     *
     * @exception RestException
     *                 thrown if the password cannot be updated
     */
    private final void setUserPassword(final SecSignID secSignID, final String userPassword,
            final boolean poolUser, final int loginType, final RequestContext requestContext, Connection connection)
            throws RestException, ServiceException
    {
        Log.info("Set user password for secsignid  '" + secSignID.getUserName() + "'.");
        final SecPkiService pkiService = requestContext.getService();
        if (pkiService.setPassword(userPassword, null, secSignID.getUserName(), null, loginType, getEffectiveOrgId(), connection))
        {
            try
            {
                final SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, this.getDataAccess());
                secSignIdDao.updatePassword(secSignID, userPassword, false, connection);
            }
            catch (Exception cause)
            {
                Log.error(cause);
                throw new RestException(
                        "The password cannot be updated for '" + secSignID.getUserName() + "': " + cause.getMessage(), 500);
            }
        }
    }

    /**
     * Sets the login type for this secsignid.
     *
     * @param secSignID
     *             the secsignid
     *
     * @param loginType
     *             login type.
     *
     * @param requestContext
     *             the request context
     *
     * @param connection
     *             the connection to perform data acces on
     *
     * @exception RestException
     *                 thrown if the login type cannot be updated
     */
    private final void setLoginType(final SecSignID secSignID, final Integer loginType,
            final RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException
    {
        final SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, this.getDataAccess());
        final String secsignid = secSignID.getUserName();
        final Long orgId = secSignID.getOrgId();

        final SecSignID secSignIDFilter = new SecSignID();
        secSignIDFilter.setUserName(secsignid);
        secSignIDFilter.setOrgId(orgId);

        final SecSignID secSignIDPatch = new SecSignID();
        secSignIDPatch.setLoginTypeId(loginType.longValue());

        try
        {
            secSignIdDao.update(secSignIDPatch, secSignIDFilter, connection);
        }
        catch (DatabaseException ex)
        {
            throw this.serverErrorWithCauseException("Cannot update login type of SecSignID '" + secsignid + "'", ex);
        }
    }
}
