/*
 * Serves the REST calls for identity verification at remote signature providers. GET builds an
 * overview of the session user's providers, accounts and verification states. POST or PUT adds an
 * account, checks an identity or starts a registration. DELETE clears caches or remote accounts,
 * or cancels a process. Each path resolves a provider, asks the sign-me or Swisscom API for state,
 * and merges that state with the flag maps built by createDefaultIdentityState and the status-flag
 * helpers. The session is shared state: it caches provider lists, account lists and per-identifier
 * sign-me states as attributes, and keeps one remote account per provider type, which is why most
 * changing paths end with session.resetUserCaches.
 */
package seltato;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

/**
 * Implements a session handler for the identity verification process.
 */
public class IdentityVerificationHandler extends WorkflowSessionHandler
{

	/**
	 * Gets the set of allowed actions.
	 *
	 * @return allowed actions
	 */
	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		// Returns the inherited set unchanged, so the request types this handler accepts are
		// whatever that field holds.
		return allowedRequestTypes;
	}

	/**
	 * Processes a GET request.
	 *
	 * @param dataAccess   data service to get database connection
	 * @param dbCon        database connection to use
	 *
	 * @throws ServiceException if an error occurs during processing
	 * @throws RestException if an handled error occurs during processing
	 */
	@Override
	protected void handleGet(final RequestContext dataAccess,
		final Connection dbCon) throws SQLException,
		ServiceException, RestException
	{
		// GET takes no path segment; any segment is rejected instead of being ignored.
		if (getPathParamCount() == 0)
		{
			// Results go into the inherited data field, not a return value; the other handle
			// methods follow the same pattern.
			data = getIdentityOverview(dataAccess, dbCon);
		}
		else
		{
			throw wrongParameterCountException();
		}
	}

	/**
	 * Handles an identity action.
	 *
	 * @param dataAccess   data service to get database connection
	 * @param dbCon        database connection to use
	 *
	 * @throws ServiceException if an error occurs during processing
	 * @throws RestException if an handled error occurs during processing
	 */
	@Override
	protected void handlePostOrPut(final RequestContext dataAccess,
		final Connection dbCon) throws SQLException,
		ServiceException, RestException
	{
		// The parameters are tested in a fixed order, so a request carrying both AddIdentity and
		// CheckIdentity only runs addIdentity.
		if (hasRequestParams(new String[] {"AddIdentity"}))
		{
			data = addIdentity(dataAccess, dbCon);
		}
		else if (hasRequestParams(new String[] {"CheckIdentity"}))
		{
			data = checkIdentity(dataAccess, dbCon);
		}
		else if (hasRequestParams(new String[] {"RegisterIdentity"}))
		{
			data = registerIdentity(dataAccess, dbCon);
		}
		else
		{
			throw unknownParameterException();
		}
	}

	/**
	 * Handles cache and session actions and the cancellation of an identity verification process.
	 *
	 * @param dataAccess   data service to get database connection
	 * @param dbCon        database connection to use
	 *
	 * @throws ServiceException if an error occurs during processing
	 * @throws RestException if an handled error occurs during processing
	 */
	@Override
	protected void handleDelete(final RequestContext dataAccess,
		final Connection dbCon) throws SQLException,
		ServiceException, RestException
	{
		// The Cache and Session tests must come before the generic branch below; otherwise a
		// DELETE with one segment and a Cache parameter would be taken as a cancel with that
		// segment as process id.
		if ((getPathParamCount() == 1) && hasRequestParams(new String[] {"Cache"}))
		{
			session.resetUserCaches();
		}
		else if ((getPathParamCount() == 1) && hasRequestParams(new String[] {"Session"}))
		{
			// Drops the remote accounts held per provider type in the session, without touching
			// stored accounts.
			session.clearRemoteAccounts();
		}
		else if (getPathParamCount() >= 1)
		{
			// The first path segment is the process id; RemoteSigProvider and Account come from
			// query parameters and may be null, and a null provider id is rejected inside
			// cancelIdentityVerification.
			cancelIdentityVerification(getPathParam(0), //
				getLongParam("RemoteSigProvider"), //
				getLongParam("Account"), //
				dataAccess, dbCon);
		}
		else
		{
			throw unknownParameterException();
		}
	}

	/**
	 * Starts a verification process for the session user. The licence is checked before any remote
	 * call, a history record is prepared, the provider-specific registration runs, and only when
	 * it yields an identification id is the history saved and one licence unit consumed.
	 */
	private final Map<String, Object> registerIdentity(final RequestContext dataAccess,
		final Connection dbCon) throws ServiceException, RestException, SQLException
	{
		// Sessions that are ExternHashHolder instances belong to external users, who are
		// identified by an external username instead of a logged-in user id.
		final boolean external = session instanceof ExternHashHolder;
		final RemoteSigProv prov = getRemoteSigProvFromRequest(dataAccess, dbCon);
		// getOrgId() is the value used as remoteSigProviderId for the licence check, the history
		// and the licence consumption alike.
		final Long remoteSigProviderId = getOrgId();
		final Long userId;
		String externalUsername = null;
		if (external)
		{
			// The external user record is loaded only to obtain a user id for the licence check;
			// the external username is also kept for consumeLicence.
			final ExternalUser user = new ExternalUserService(dataAccess, getDataAccess()).findByUsername(((ExternHashHolder) session).getExternalUsername(), getOrgId(), dbCon);
			userId = user.getUserId();
			externalUsername = ((ExternHashHolder) session).getExternalUsername();
		}
		else
		{
			userId = getLoggedInUserIdId();
		}

		try
		{
			// Checking one unit before contacting the provider means an exhausted licence fails
			// fast with status 400 and no remote process is started.
			LicenceManager.getInstance().checkLicence(1, userId, remoteSigProviderId, dbCon);
		}
		catch (final ServiceException ex)
		{
			Log.error(ex);
			throw new RestException(
				"Licence is exhausted for identity verification. Please contact the support to increase your licence limits", 400,
				ex);
		}

		final IdentVerifyHistoryService identVerifyHstryService = //
			new IdentVerifyHistoryService(dataAccess, getDataAccess());
		final IdentVerifyHstry identVerifyHstry;
		// External history entries carry no user id and hold the external username instead.
		if (external)
		{
			identVerifyHstry = identVerifyHstryService.createHistory(remoteSigProviderId, null, dbCon);
			identVerifyHstry.setExternalUsername(((ExternHashHolder) session).getExternalUsername());
		}
		else
		{
			identVerifyHstry = identVerifyHstryService.createHistory(remoteSigProviderId, userId, dbCon);
		}
		identVerifyHstry.setProviderType(prov.getType());
		identVerifyHstry.setStartDate(new Date());

		final Map<String, Object> result;
		// The provider type selects the registration; the casts expect the result map to hold a
		// String id and type and, for sign-me, a Date under datevalid.
		if (RemSigProvTypes.isSignMe(prov.getType()))
		{
			result = registerSignMeIdentity(prov, dataAccess, dbCon);
			identVerifyHstry.setIdentificationId((String) result.get("identificationid"));
			identVerifyHstry.setIdentificationType((String) result.get("identificationtype"));
			identVerifyHstry.setValidUntil((Date) result.get("datevalid"));
		}
		else if (RemSigProvTypes.isSwisscom(prov.getType()))
		{
			// Swisscom sets no validity date here; registerSwisscomIdentity returns the level as
			// the identification type.
			result = registerSwisscomIdentity(prov, dataAccess, dbCon);
			identVerifyHstry.setIdentificationId((String) result.get("identificationid"));
			identVerifyHstry.setIdentificationType((String) result.get("identificationtype"));
		}
		else
		{
			// Unknown remote signature provider
			throw new RestException("Cannot start identity verification process because an unknown "
				+ "remote signature provider is configured.", HttpURLConnection.HTTP_NOT_IMPLEMENTED);
		}

		// Client address and user agent are recorded on the history; a missing address is stored
		// as null rather than failing.
		final InetAddress remoteIpAddr = serviceContext.getRemoteAddress();
		final String useragent = serviceContext.getRequest().getUserAgent();
		identVerifyHstry.setIpAddress(remoteIpAddr == null ? null : remoteIpAddr.getHostAddress());
		identVerifyHstry.setUserAgent(useragent);

		// A missing type is replaced by "default" before the history can be saved.
		if (identVerifyHstry.getIdentificationType() == null)
		{
			identVerifyHstry.setIdentificationType("default");
		}


		// When the result map has no identificationid, nothing is stored and no licence is used,
		// but the result is still returned to the client.
		if (identVerifyHstry.getIdentificationId() == null)
		{
			Log.info("No identification process was started: " + toMap(identVerifyHstry));
		}
		else
		{
			// Save identity verification process history
			try
			{
				// Saving comes before consuming, so a failed save leaves the licence untouched and
				// reaches the client as status 500.
				identVerifyHstryService.saveHistory(identVerifyHstry, dbCon);
			}
			catch (final DatabaseException dbEx)
			{
				Log.error(dbEx);
				throw new RestException("Cannot store identity verification history entry in database: " + dbEx.getMessage(),HttpURLConnection.HTTP_INTERNAL_ERROR,
					dbEx);
			}

			try
			{
				// The external username is null for internal users, so the licence is then tied to
				// the user id alone.
				LicenceManager.getInstance().consumeLicence(1, userId, remoteSigProviderId, externalUsername);
			}
			catch (final ServiceException ex)
			{
				Log.error(ex);
				throw new RestException(
					"Licence is exhausted for identity verification. Please contact the support to increase your licence limits",
					400,
					ex);
			}
		}
		// Clears the cached lists so the next overview reloads accounts and states.
		session.resetUserCaches();
		return result;
	}

	/**
	 * Links a remote signature account to the session user. Swisscom accounts are keyed by the
	 * mobile number of a profile built from the request; other types need an account name
	 * parameter. The account is only persisted or kept in the session when the fetched state
	 * reports signerexisting; the response is the account map merged with that state.
	 */
	private final Map<String, Object> addIdentity(final RequestContext dataAccess,
		final Connection dbCon) throws ServiceException, RestException, SQLException
	{
		final RemoteSigProv prov = getRemoteSigProvFromRequest(dataAccess, dbCon);
		if (prov == null)
		{
			throw new RestException("Cannot add identity. "//
				+ "Wrong remote signature provider id. Remote signature provider was not found.",
				HttpURLConnection.HTTP_BAD_REQUEST);
		}
		RemSigProvAccnt account = new RemSigProvAccnt();
		account.setProviderType(prov.getType());

		final IdProfile profile;
		String usernameFromProv = null;
		String phoneNrFromProv = null;
		if (RemSigProvTypes.isSwisscom(prov.getType()))
		{
			// The profile comes from buildIdProfile instead of the stored profile, and its mobile
			// number is both the account phone number and the Swisscom identity id.
			profile = buildIdProfile((Collection<String>) null);
			account.setPhoneNumber(profile.getMobilPhoneNr());
			phoneNrFromProv = profile.getMobilPhoneNr();
		}
		else
		{
			profile = getUserProfile(dataAccess, dbCon);
			// The account name may arrive under either of the two parameter names.
			usernameFromProv = getParameter("remsigusername", "remsigaccountname");
			if (StringUtils.isEmpty(usernameFromProv))
			{
				throw new RestException("Cannot add identity. Remote signature account name is null.",
					HttpURLConnection.HTTP_BAD_REQUEST);
			}
			account.setUsername(usernameFromProv);
		}
		// After the branch above a username is always set for non-Swisscom types, so in practice
		// this only fires for Swisscom when the profile has no mobile number.
		if (StringUtils.isEmpty(usernameFromProv) && StringUtils.isEmpty(phoneNrFromProv))
		{
			throw new RestException("Cannot add identity. Remote signature account name and remote signature "// 
				+ "signer identity id is null.",
				HttpURLConnection.HTTP_BAD_REQUEST);
		}
		// The account has no id yet, so for sign-me getAccountIdentityState writes the fetched
		// state onto this object instead of the database.
		final Map<String, Object> state = getAccountIdentityState(prov, account, profile, dataAccess, dbCon);
		final boolean external = session instanceof ExternHashHolder;
		if (getBooleanNotNull("signerexisting", state))
		{
			// Internal users always save; external users save only when the saveaccount parameter
			// is true. For example, an external request without saveaccount gives false and the
			// account is only kept in the session.
			final boolean saveAccount = external && !BooleanUtils.isTrue(getBoolean(new String[] {"saveaccount"})) ? //
				false : true;
			if (saveAccount)
			{
				final RemSigAccountService service = new RemSigAccountService(dataAccess, getDataAccess());
				final WorkflowConf config = getWorkflowConf(getOrgId(), dataAccess, dbCon);
				if (external)
				{
					// For external sessions the workflow configuration must also allow saving; if
					// it does not, nothing is stored or put in the session, but the caches are
					// still reset and the unsaved account is returned.
					if (config.isSaveAccountExternal())
					{
						final WorkflStepSigner externalUser = ((ExternHashHolder) session).getSigner();
						final ExternalUserService externService = new ExternalUserService(dataAccess, getDataAccess());
						// The external user record is saved first, under the signer's user id,
						// which the account creation below reuses.
						final ExternalUser externUser = externService.saveExternalUser(externalUser.getUserId(), //
							externalUser.getMobilePhoneNr(), //
							externalUser.getTitle(), //
							externalUser.getFirstName(), //
							externalUser.getLastName(), //
							config.isSaveAccountExternalAllowed(), //
							getOrgId(),
							dbCon);
						Log.debug("Created external user " + externUser);
						// Only one of username and phone number is set, depending on the provider
						// type, so at most one account is created.
						if (usernameFromProv != null)
						{
							account = service.createAccountByExternalUsername(externalUser.getUserId(), //
								usernameFromProv, //
								prov.getType(), //
								getOrgId(), //
								dbCon);
						}
						else if (phoneNrFromProv != null)
						{
							account = service.createAccountByExternalIdentityId(externalUser.getUserId(), //
								phoneNrFromProv, //
								prov.getType(), //
								getOrgId(), //
								dbCon);
						}
					}
				}
				else
				{
					if (usernameFromProv != null)
					{
						account = service.createAccountByUsername(getLoggedInUserIdId(), //
							usernameFromProv, //
							prov.getType(), //
							getOrgId(), //
							dbCon);
					}
					else if (phoneNrFromProv != null)
					{
						account = service.createAccountByIdentityId(getLoggedInUserIdId(), //
							phoneNrFromProv, //
							prov.getType(), //
							getOrgId(), //
							dbCon);
					}
				}
				// Persisted accounts change the cached account list, so the caches are cleared.
				session.resetUserCaches();
			}
			else
			{
				// The unsaved account is held per provider type in the session;
				// getIdentityOverview later shows it as sessionaccount.
				session.putRemoteAccount(prov.getType(), account);
			}
		}
		// State keys are merged after the account fields, so a key present in both takes the state
		// value.
		final Map<String, Object> remSigProvAccountMap = toMap(account);
		if (state != null)
		{
			remSigProvAccountMap.putAll(state);
		}
		return remSigProvAccountMap;
	}

	/**
	 * Queries the verification state for the requested provider without needing a stored account.
	 * It starts from the default flags, overlays the provider state and its derived flags, then
	 * saves profile data from the request and clears the caches.
	 */
	private final Map<String, Object> checkIdentity(final RequestContext dataAccess,
		final Connection dbCon) throws ServiceException, RestException, SQLException
	{
		final RemoteSigProv prov = getRemoteSigProvFromRequest(dataAccess, dbCon);
		final Map<String, Object> result;

		result = createDefaultIdentityState();
		if (RemSigProvTypes.isSignMe(prov.getType()))
		{
			final String username = getParameter("remsigusername", "remsigaccountname");
			if (StringUtils.isEmpty(username))
			{
				throw new RestException("Cannot check identity for " + RemSigProvTypes.getTypeName(prov.getType()) + ". "// 
					+ "Remote signature account name is null.",
					HttpURLConnection.HTTP_BAD_REQUEST);
			}
			// refresh is false, so a cached state for this name is returned as is and no running
			// process is rechecked.
			final Map<String, Object> state = getSignMeIdentityState(prov, username, false);
			copyIdentityState(state, result, prov);
		}
		else if (RemSigProvTypes.isSwisscom(prov.getType()))
		{
			// The Swisscom state is looked up with a profile built from the request, not the
			// stored one.
			final IdProfile profile = buildIdProfile((Collection<String>) null);
			final Map<String, Object> state = getSwisscomIdentityState(prov, profile, dataAccess, dbCon);
			copyIdentityState(state, result, prov);
		}
		else
		{
			// Unknown remote signature provider
			throw new RestException("Cannot check identity because an unknown "//
				+ "remote signature provider is configured.", HttpURLConnection.HTTP_NOT_IMPLEMENTED);
		}
		// Runs after the state check; for internal users it writes only when saveinprofile is
		// true.
		saveProfileData(getOrgId(), dataAccess, dbCon);
		session.resetUserCaches();
		return result;
	}

	/**
	 * Gets an overview of the remote signature providers, accounts and identity states of the session user.
	 *
	 * @param dataAccess
	 *           data services access
	 * @param dbCon
	 *           database connection to use
	 *
	 * @return overview of identity verification for the session user
	 *
	 * @throws SQLException
	 *            if a database error occurred
	 * @throws ServiceException
	 *            if a service error occurred during processing
	 * @throws RestException
	 * 			if another error occurred
	 */
	private final Map<String, Object> getIdentityOverview(final RequestContext dataAccess,
		final Connection dbCon) throws SQLException, ServiceException, RestException
	{
		final List<RemoteSigProv> providerList = getProviderList(dataAccess, dbCon);
		// Chooses the providers shown: with no workflowAction all providers, with a non-ordered
		// action none, otherwise only those isProviderAllowed accepts for that action.
		final Integer workflowAction = getInteger(new String[] {"workflowAction"});
		final List<RemoteSigProv> authProviders;
		if (workflowAction == null)
		{
			authProviders = providerList;
		}
		else if (!ActionTypeRules.isOrdered(workflowAction))
		{
			authProviders = Collections.emptyList();
		}
		else
		{
			authProviders = providerList.stream()
				.filter(prov -> RemoteSigProvDao.isProviderAllowed(prov, workflowAction))
				.collect(Collectors.toList());
		}
		// Comes from the session cache when present, so accounts saved since the last reset are
		// missing until resetUserCaches runs.
		final List<RemSigProvAccnt> accounts = getSessionAccounts(dataAccess, dbCon);
		final IdProfile profile = getUserProfile(dataAccess, dbCon);
		// buildEntries pairs each provider with the matching accounts and the profile; the loop
		// below reads those pairs back.
		final List<UserRemSigProvEntry> userProvList = UserRemSigProvEntry.buildEntries(authProviders, accounts, profile);
		// Mutates the entries: states are attached, and sign-me entries with an invalid identity
		// id are removed from the list and their stored accounts deleted.
		updateAccountIdentityStates(userProvList, dataAccess, dbCon);

		final Map<String, Object> result = new HashMap<>();

		final List<Map<String, Object>> userProvMapList = new ArrayList<>(userProvList.size());

		for (final UserRemSigProvEntry userProviderEntry : userProvList)
		{
			final List<Map<String, Object>> accountMapList = new ArrayList<>();
			// Each entry pairs an account with its state map; the state is merged over the account
			// fields, so shared keys take the state value.
			for (final CipherParams<RemSigProvAccnt, Map<String, Object>> accountEntry : userProviderEntry.getAccountEntries())
			{
				final Map<String, Object> map = toMap(accountEntry.getFirst());
				final Map<String, Object> state = accountEntry.getSecond();
				if (state != null)
				{
					map.putAll(state);
				}
				accountMapList.add(map);
			}

			final Map<String, Object> userProvMap = toMap(userProviderEntry.getProvider());
			userProvMap.put("accounts", accountMapList);
			// The session account for this provider type gets a freshly fetched state, although a
			// sign-me state may still come from the session cache.
			final RemSigProvAccnt sessionAccount = session.getRemoteAccount(userProviderEntry.getProvider().getType());
			if (sessionAccount != null)
			{
				final Map<String, Object> state = getAccountIdentityState(userProviderEntry.getProvider(), //
					sessionAccount, //
					profile, //
					dataAccess, dbCon);
				final Map<String, Object> sessionAccountMap = toMap(sessionAccount);
				if (state != null)
				{
					sessionAccountMap.putAll(state);
				}
				userProvMap.put("sessionaccount", sessionAccountMap);
			}
			else
			{
				// The key is put even when empty so the client always finds sessionaccount.
				userProvMap.put("sessionaccount", null);
			}
			userProvMapList.add(userProvMap);
		}
		result.put("userremsigprovlist", userProvMapList);

		final List<Map<String, Object>> provMapList = new ArrayList<>(userProvList.size());
		for (final RemoteSigProv prov : authProviders)
		{
			// The sealing list holds the shown providers that isProviderAllowed accepts for the
			// fixed action code 17.
			if (RemoteSigProvDao.isProviderAllowed(prov, 17))
			{
				provMapList.add(toMap(prov));
			}
		}
		result.put("sealingremsigprovlist", provMapList);
		// Adds the configuration flags the client needs for rendering, taken from the workflow
		// configuration of the session type.
		result.put("config", getConfigFlags(dataAccess, dbCon));
		return result;
	}

	/**
	 * Attaches a state map to every account of every provider entry. For sign-me providers, a
	 * sign-me account whose identity id fails isValidApiKey is deleted if stored, its whole
	 * provider entry is removed from the list, and no state is fetched for it.
	 */
	private final void updateAccountIdentityStates(final List<UserRemSigProvEntry> userProvList, //
		final RequestContext dataAccess, //
		final Connection dbCon) throws RestException, ServiceException, SQLException
	{
		// Returns without work when CollectionHelpers.isEmpty reports the list empty.
		if (CollectionHelpers.isEmpty(userProvList))
		{
			return;
		}
		final RemSigAccountService service = new RemSigAccountService(dataAccess, getDataAccess());
		// An explicit iterator is needed so entries can be removed during the loop without a
		// ConcurrentModificationException.
		for (final Iterator<UserRemSigProvEntry> iter = userProvList.iterator(); iter.hasNext();)
		{
			final UserRemSigProvEntry userProviderEntry = iter.next();
			final RemoteSigProv prov = userProviderEntry.getProvider();
			for (final RemSigProvAccnt account : userProviderEntry.getAccounts())
			{
				if (RemSigProvTypes.isSignMe(prov.getType()))
				{
					Log.info("Get remote identity verification state for remote signature account '" //
						+ account //
						+ "' for remote signature provider '" + RemSigProvTypes.getTypeName(account.getProviderType()) + "'");
					final String identityIdFromAccount = RemSigAccountService.getIdentityId(account);
					final boolean accountIsSignMeAccount = RemSigAccountService.isSignMeAccount(account);
					final boolean sigMeIdIsValid = SignMeIdentifier.isValidApiKey(identityIdFromAccount);
					if (accountIsSignMeAccount && !sigMeIdIsValid)
					{
						// Accounts with no id exist only in the session, so there is nothing to
						// delete.
						if (account.getAccountId() != null)
						{
							service.deleteAccount(account.getAccountId(), getOrgId(), dbCon);
						}
						iter.remove();
						continue;
					}
				}
				final Map<String, Object> state = getAccountIdentityState(prov, account, userProviderEntry.getProfile(), //
					dataAccess, dbCon);
				userProviderEntry.putAccountState(account, state);
			}
		}
	}

	/**
	 * Builds the state of one account, starting from the default flags. For sign-me it fetches the
	 * signer status by the account's identity id and stores the levels, validity and flags on the
	 * account; for Swisscom it verifies evidence from the profile and stores the serial number;
	 * other known types count as identified without a remote call; unknown types fail with 501.
	 */
	private final Map<String, Object> getAccountIdentityState(final RemoteSigProv prov, //
		final RemSigProvAccnt account, //
		final IdProfile profile, //
		final RequestContext dataAccess, //
		final Connection dbCon) throws RestException, ServiceException, SQLException
	{
		final Map<String, Object> state = createDefaultIdentityState();
		if (RemSigProvTypes.isSignMe(prov.getType()))
		{
			Log.info("Get remote identity verification state for remote signature account '" //
				+ account //
				+ "' for remote signature provider '" + RemSigProvTypes.getTypeName(account.getProviderType()) + "'");
			final String identityIdFromAccount = RemSigAccountService.getIdentityId(account);
			// refresh is true, so an identity below the highest level gets its running process
			// checked and its status fetched again.
			final Map<String, Object> stateFromProv = getSignMeIdentityState(prov, identityIdFromAccount, true);
			copyIdentityState(stateFromProv, state, prov);

			// Objects.toString with a null default keeps a missing key as null rather than the
			// text "null".
			final String currentState = Objects.toString(stateFromProv.get("currentidentityverificationstate"), null);
			final String minState = Objects.toString(stateFromProv.get("minimumidentityverificationstate"), null);
			Date validUntil = null;
			// The validity end date is only taken when the value is a Date; any other type is
			// ignored.
			if (stateFromProv.containsKey("identificationvalidityenddate"))
			{
				final Object date = stateFromProv.get("identificationvalidityenddate");
				if (date instanceof Date)
				{
					validUntil = (Date) date;
				}
			}
			final boolean signingPossible = getBooleanNotNull("signingpossible", stateFromProv);
			final boolean identitySufficient = getBooleanNotNull("identityverificationstatesufficient", stateFromProv);
			// Nothing is written unless a current state or validity date came back; an empty
			// state, as returned for a missing identifier, leaves the account untouched.
			if ((currentState != null) || (validUntil != null))
			{
				if (account.getAccountId() != null)
				{
					final RemSigAccountService service = new RemSigAccountService(dataAccess, getDataAccess());
					try
					{
						// Update failures are only logged, so the response still carries the
						// fetched state even if the stored account was not updated.
						service.updateIdentityState(account.getAccountId(), //
							validUntil, //
							currentState, //
							minState,
							identitySufficient, //
							signingPossible, //
							getOrgId(), //
							dbCon);
					}
					catch (final Exception ex)
					{
						Log.error(ex);
					}
				}
				else
				{
					// Unsaved accounts are updated in memory, which is how session accounts keep
					// their latest state.
					account.setValidUntil(validUntil);
					account.setIdentityState(currentState);
					account.setMinimumIdentityState(minState);
					account.setIdentityStateSufficient(identitySufficient);
					account.setSigningPossible(signingPossible);
				}
			}
		}
		else if (RemSigProvTypes.isSwisscom(prov.getType()))
		{
			Log.info("Get remote identity verification state for profile '" //
				+ profile 
				+ "' for remote signature provider '" 
				+ RemSigProvTypes.getTypeName(prov.getType()) + "'");
			final Map<String, Object> stateFromProv = getSwisscomIdentityState(prov, profile, dataAccess, dbCon);
			copyIdentityState(stateFromProv, state, prov);
			final String serialNumberFromVerifyCall = Objects.toString(stateFromProv.get("serialnumberfromverifycall"), null);
			// The serial number is only stored when it is non-empty and an account was given.
			if (StringUtils.isNotEmpty(serialNumberFromVerifyCall) && (account != null))
			{
				if (account.getAccountId() != null)
				{
					final RemSigAccountService service = new RemSigAccountService(dataAccess, getDataAccess());
					try
					{
						// The serial number is written as both the current and the minimum state,
						// and the account is marked sufficient and able to sign.
						service.updateIdentityState(account.getAccountId(), //
							null, //
							serialNumberFromVerifyCall,
							serialNumberFromVerifyCall,
							true, //
							true, //
							getOrgId(), //
							dbCon);
					}
					catch (final Exception ex)
					{
						Log.error(ex);
					}
				}
				else
				{
					account.setIdentityState(serialNumberFromVerifyCall);
					account.setMinimumIdentityState(serialNumberFromVerifyCall);
					account.setIdentityStateSufficient(true);
					account.setSigningPossible(true);
				}
			}
		}
		else if (RemSigProvTypes.isKnownType(prov.getType()))
		{
			// Other known types are treated as identified without any remote check; ___hasaccount
			// stays false.
			state.put("___isidentified", Boolean.TRUE);
		}
		else
		{
			// Unknown remote signature provider
			throw new RestException("Cannot check identity verification state because an unknown "//
				+ "remote signature provider (type " + prov.getType() + ") is configured.", HttpURLConnection.HTTP_NOT_IMPLEMENTED);
		}
		return state;
	}

	/**
	 * Gets the remote signature provider accounts of the session user.
	 * Uses the cache if possible.
	 *
	 * @param dataAccess
	 *           data services access
	 * @param dbCon
	 *           database connection to use
	 *
	 * @return accounts found for the session user
	 *
	 * @throws ServiceException
	 *            if an service error occurred
	 * @throws SQLException
	 *            if an database error occurred
	 */
	private final List<RemSigProvAccnt> getSessionAccounts(final RequestContext dataAccess,
		final Connection dbCon) throws ServiceException, SQLException
	{
		// The list is cached in the session under a fixed attribute name; only the first call
		// after a cache reset reads the database.
		Log.info("Get remote signature provider account list for session user '" + session.getUserName() + "'");
		if (session.hasAttribute("RemoteSignatureAccountListForSessionUser"))
		{
			return (List<RemSigProvAccnt>) session.getAttribute("RemoteSignatureAccountListForSessionUser");
		}

		final RemSigAccountService service = new RemSigAccountService(dataAccess, getDataAccess());
		final List<RemSigProvAccnt> accounts;
		// External sessions are looked up by external username, internal ones by user id, both
		// within getOrgId().
		if (session instanceof ExternHashHolder)
		{
			final ExternHashHolder externalUser = (ExternHashHolder) session;
			accounts = service.findAccountsByExternalUser(externalUser.getExternalUsername(), getOrgId(), dbCon);
		}
		else
		{
			accounts = service.findAccountsByUserId(session.getUserId().getId(), getOrgId(), dbCon);
		}
		session.putAttribute("RemoteSignatureAccountListForSessionUser", accounts);
		return accounts;
	}

	/**
	 * Gets the identity verification providers for the session user.
	 * Uses the cache if possible.
	 *
	 * @param dataAccess
	 *           data services access
	 * @param dbCon
	 *           database connection to use
	 *
	 * @return identity verification providers found for the session user; empty if none was found
	 *
	 * @throws SQLException
	 *            if an database error occurred
	 * @throws ServiceException
	 *            if an service error occurred
	 */

	private final List<RemoteSigProv> getProviderList(final RequestContext dataAccess,
		final Connection dbCon) throws SQLException, ServiceException
	{
		// The filtered list is cached in the session, so the configuration check below runs once
		// per cache lifetime.
		Log.info("Get remote signature provider list for session user '" + session.getUserName() + "'");
		if (session.hasAttribute("RemoteSignatureProviderListForSessionUser"))
		{
			return (List<RemoteSigProv>) session.getAttribute("RemoteSignatureProviderListForSessionUser");
		}

		// The argument true is passed to findProviders together with the organisation id.
		List<RemoteSigProv> providers = new RemoteSigProvDao(dataAccess, getDataAccess()).findProviders(true, getOrgId(), dbCon);

		if (providers == null)
		{
			// A null result becomes an empty list, which is then cached like any other result.
			providers = Collections.emptyList();
		}
		else
		{
			final ConfigProperties servAppCtx = dataAccess.getSettings();
			// Filtering happens only when the settings are enabled and a workflow configuration
			// exists; otherwise every provider found is kept.
			if (servAppCtx.isEnabled())
			{
				final WorkflowConf config = getWorkflowConf(getOrgId(), dataAccess, dbCon);
				if (config != null)
				{
					for (final Iterator<RemoteSigProv> iter = providers.iterator(); iter.hasNext();)
					{
						final RemoteSigProv prov = iter.next();

						// Keep the provider only if one of its kinds is enabled in the workflow configuration
						if ((prov.isEidas() && config.isRemSigProvEnabled(9)) ||
							(prov.isQes() && config.isRemSigProvEnabled(8)) ||
							(prov.isRealtime() && config.isRemSigProvEnabled(17)) ||
							(prov.isWebflow() && config.isRemSigProvEnabled(18)))
						{
							continue;
						}
						// Removes in place through the iterator, so the list returned by
						// findProviders must support Iterator.remove. For example, a provider that
						// is only QES stays only when isRemSigProvEnabled(8) is true.
						iter.remove();
					}
				}
			}
		}

		session.putAttribute("RemoteSignatureProviderListForSessionUser", providers);
		return providers;
	}


	/**
	 * Starts an identity verification process at sign-me and returns the process data. <br>
	 * If the user is already identified, the signer status is returned instead.
	 * If the request parameter {@code reidentify} is set, an existing account is re-identified.
	 */
	private final Map<String, Object> registerSignMeIdentity(final RemoteSigProv prov, //
		final RequestContext dataAccess,
		final Connection dbCon) throws RestException, ServiceException, SQLException
	{
		Log.info("Register identity for sign-me " + prov);

		// Guards direct calls, since only the sign-me branch of registerIdentity reaches this
		// method.
		if (!RemSigProvTypes.isSignMe(prov.getType()))
		{
			throw new RestException("Cannot register identity for signme. " //
				+ "The remote signature provider is of type " + RemSigProvTypes.getTypeName(prov.getType()));
		}

		// The identifier client is built from the provider's stored credentials and verification
		// type settings; the same construction appears in getSignMeIdentityState and
		// cancelIdentityVerification.
		final SignMeIdentifier identifier = new SignMeIdentifier(//
			prov.getEnvironment(), //
			prov.getClientId(), //
			prov.getClientSecret(), //
			prov.getSigningKey(), //
			prov.getApiKey(), //
			prov.getUsername(), //
			prov.getIdentityVerificationType(), //
			prov.getIdentityVerificationTypeOther());
		final Long remoteSigProviderId = getOrgId();
		final WorkflowConf config = getWorkflowConf(remoteSigProviderId, dataAccess, dbCon);
		final RemSigAccountService service = new RemSigAccountService(dataAccess, getDataAccess());

		SignMeIdentProcess result = null;
		final boolean external = session instanceof ExternHashHolder;
		String username = null;
		final Long userId;
		final String externalUsername;
		final boolean shadowAccount;
		final boolean saveAccount;
		final boolean allowUserAccount;
		// External sessions take the shadow and save flags from the external settings, and may
		// create user accounts only when external saving is allowed; internal users always save
		// and always may create accounts.
		if (external)
		{
			userId = null;
			externalUsername = ((ExternHashHolder) session).getExternalUsername();
			shadowAccount = config.isShadowAccountExternal();
			saveAccount = config.isSaveAccountExternal();
			allowUserAccount = config.isSaveAccountExternal();
		}
		else
		{
			userId = getLoggedInUserIdId();
			externalUsername = null;
			shadowAccount = config.isShadowAccount();
			saveAccount = true;
			allowUserAccount = true;
		}

		// The redirect URL comes from the request, else from the service context, else the server
		// base URL; only a null parameter triggers the fallback, so an empty one is used as sent.
		String redirectUrl = getParameter(new String[] {"redirecturl"});
		if (redirectUrl == null) {
			redirectUrl = serviceContext.getRedirectUrl();
			if (StringUtils.isEmpty(redirectUrl))
				redirectUrl = getServerBaseUrl();
		}

		// The start URL is the fallback for each of the three callback URLs below.
		final String startRedirectUrl = redirectUrl;
		String successRedirectUrl = startRedirectUrl;
		String errorRedirectUrl = startRedirectUrl;
		String cancelRedirectUrl = startRedirectUrl;

		// Each dialog id is appended as a query; when the result is longer than 254 characters,
		// such as a 250-character start URL plus a 10-character dialog id, the plain start URL is
		// used instead.
		final String successDialogId = getParameter(new String[] {"successdlg"});
		if (StringUtils.isNotEmpty(successDialogId))
		{
			successRedirectUrl = ConfigLookup.appendQuery(successRedirectUrl, successDialogId);
			if (successRedirectUrl.length() > 254) successRedirectUrl = startRedirectUrl;
		}
		final String errorDialogId = getParameter(new String[] {"errordlg"});
		if (StringUtils.isNotEmpty(errorDialogId))
		{
			errorRedirectUrl = ConfigLookup.appendQuery(errorRedirectUrl, errorDialogId);
			if (errorRedirectUrl.length() > 254) errorRedirectUrl = startRedirectUrl;
		}
		final String cancelDialogId = getParameter(new String[] {"canceldlg"});
		if (StringUtils.isNotEmpty(cancelDialogId))
		{
			cancelRedirectUrl = ConfigLookup.appendQuery(cancelRedirectUrl, cancelDialogId);
			if (cancelRedirectUrl.length() > 254) cancelRedirectUrl = startRedirectUrl;
		}

		final ProcessCallbacks callbacks = new ProcessCallbacks(successRedirectUrl, errorRedirectUrl, cancelRedirectUrl);

		final String reidentifyFlag = getParameter(new String[] {"reidentify"});
		// Boolean.parseBoolean is true only for the text "true" in any case; a missing parameter
		// means a new registration.
		final boolean reidentify = Boolean.parseBoolean(reidentifyFlag);
		if (reidentify)
		{
			Log.debug("Identity must be re-identified.");

			RemSigProvAccnt account = null;
			// An explicit account id is used only if that account is among the session user's
			// accounts; otherwise account stays null and the request parameters below are tried.
			final Long accountId = getLong(new String[] {"remsigaccountid"});
			if (accountId != null)
			{
				final RemSigProvAccnt found = service.findAccount(accountId, remoteSigProviderId, dbCon);
				if ((found != null) && containsAccount(getSessionAccounts(dataAccess, dbCon), found.getAccountId()))
				{
					account = found;
				}
			}
			else
			{
				// Without an account id, the first stored account of this provider type is used,
				// falling back to the account held in the session.
				final List<RemSigProvAccnt> accounts;
				if (userId != null)
				{
					accounts = service.findAccountsByUserAndType(userId, prov.getType(), remoteSigProviderId, dbCon);
				}
				else if (externalUsername != null)
				{
					accounts = service.findAccountsByExternalUserAndType(externalUsername, prov.getType(), remoteSigProviderId, dbCon);
				}
				else
				{
					throw new RestException("Cannot start reidentification for user. "// 
						+ "Neither UsyerId nor external username was given.",
						HttpURLConnection.HTTP_BAD_REQUEST);
				}
				if (!accounts.isEmpty())
				{
					account = accounts.get(0);
				}
				else
				{
					account = session.getRemoteAccount(prov.getType());
				}
			}

			// With no account found, a transient account is built from the username parameter, or
			// else from identifierid; such accounts have no provider type set.
			if (account == null)
			{
				final String requestedUsername = getParameter(new String[] {"username"});
				if (StringUtils.isNotEmpty(requestedUsername))
				{
					account = new RemSigProvAccnt();
					account.setUsername(requestedUsername);
				}
				else
				{
					final String identifierId = getParameter(new String[] {"identifierid"});
					if (StringUtils.isNotEmpty(identifierId))
					{
						account = new RemSigProvAccnt();
						account.setIdentifierId(identifierId);
					}
				}
			}

			else if (!RemSigProvTypes.isSignMe(account.getProviderType()))
			{
				throw new RestException("Cannot re-identity userfor signme. "//
					+ "The remote signature account belongs to remote signature provider of type " //
					+ RemSigProvTypes.getTypeName(account.getProviderType()));
			}

			// Verification needs either a username or a signer identity id; without one the
			// request fails with status 500.
			if ((account == null) || ((account.getUsername() == null) && (account.getIdentifierId() == null)))
			{
				throw new RestException("Could not re-identify account and start identity verification process. "// 
					+ "Username and signer identity id is null.",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			try
			{
				// Sign-me accounts verify by signer identity id; others verify by username, which
				// is remembered so it can be added to the process URL.
				if (RemSigAccountService.isSignMeAccount(account))
				{
					result = identifier.startSignerVerification(account.getIdentifierId(), callbacks, dbCon);
				}
				else
				{
					result = identifier.startVerificationForUser(account.getUsername(), callbacks, dbCon);
					username = account.getUsername();
				}
			}
			catch (final ProcessStateException ex)
			{
				Log.error(ex);
				// One specific error code is tolerated: the result becomes an empty process with
				// the default signer status and the account is kept in the session; any other code
				// is rethrown.
				if (!"E002.000.27/08001b".equals(ex.getErrorCode()))
				{
					throw new RestException(ex.getLocalizedMessage(), ex);
				}
				result = new SignMeIdentProcess();
				result.setSignerStatus(SignerStatus.DEFAULT);

				session.putRemoteAccount(prov.getType(), account);
			}
		}
		else
		{
			Log.debug("New identity verification process is created for identity.");
			final PhoneNumber mobilePhoneNr = getPhoneNumber("mobilephonenr");
			final PhoneNumber landlinePhoneNr = getPhoneNumber("landlinenr");

			// A new registration needs at least one phone number.
			if ((mobilePhoneNr == null) && (landlinePhoneNr == null))
			{
				throw new RestException("At least one phone number must be specified.", HttpURLConnection.HTTP_BAD_REQUEST);
			}
			try
			{
				// All request parameters are passed on as attributes, with the phone numbers
				// replaced by their number strings, or an empty string when absent.
				final Map<String, Object> attr = new HashMap<>(getRequestParamMap());
				attr.put("mobilephonenr", mobilePhoneNr != null ? mobilePhoneNr.getNumber() : "");
				attr.put("landlinenr", landlinePhoneNr != null ? landlinePhoneNr.getNumber() : "");
				identifier.setAttributes(attr);
			}
			catch (final Exception ex)
			{
				throw new RestException("Cannot parse additional values for person identification: " + ex.getMessage(), //
					HttpURLConnection.HTTP_BAD_REQUEST, ex);
			}

			// Profile data is saved before the remote registration, so it is kept even when
			// registration fails.
			saveProfileData(remoteSigProviderId, dataAccess, dbCon);

			RemSigProvAccnt account = null;
			// In shadow mode the provider assigns the identity id, and the account is keyed by
			// that id instead of a username.
			if (shadowAccount)
			{
				try
				{
					result = identifier.registerShadowAccount(callbacks, dbCon);
					final String identityId = result.getIdentityId();
					// When saving is off, the account is only built in memory and later put in the
					// session.
					if (saveAccount)
					{
						if (userId != null)
						{
							account = service.createAccountByIdentityId(userId, identityId, prov.getType(), remoteSigProviderId, dbCon);
						}
						else if (externalUsername != null)
						{
							account = service.createAccountByExternalIdentityId(externalUsername, identityId, prov.getType(), remoteSigProviderId,
								dbCon);
						}
					}
					else
					{
						account = new RemSigProvAccnt();
						account.setIdentifierId(identityId);
						account.setProviderType(prov.getType());
					}
				}
				catch (final ProcessStateException ex)
				{
					Log.error(ex);
					// For the tolerated code the result and account stay null; the method then
					// returns an empty map and null is passed to the session as the account.
					if (!"E002.000.27/08001b".equals(ex.getErrorCode()))
					{
						throw new RestException(ex.getLocalizedMessage(), ex);
					}
				}
			}
			else
			{
				// Without shadow mode the request must name a username; the password may be null.
				username = getParameter(new String[] {"username"});
				if (StringUtils.isEmpty(username))
				{
					throw new RestException("Could not create account and start identity verification process. "// 
						+ "Given username is null",
						HttpURLConnection.HTTP_BAD_REQUEST);
				}
				final String password = getParameter(new String[] {"password"});
				try
				{
					result = identifier.registerPerson(username, password, callbacks, dbCon);
					if (allowUserAccount)
					{
						if (userId != null)
						{
							account = service.createAccountByUsername(userId, username, prov.getType(), remoteSigProviderId, dbCon);
						}
						else
						{
							account = service.createAccountByExternalUsername(externalUsername, username, prov.getType(), remoteSigProviderId,
								dbCon);
						}
					}
					else
					{
						account = new RemSigProvAccnt();
						account.setUsername(username);
						account.setProviderType(prov.getType());
					}
				}
				catch (final ProcessStateException ex)
				{
					Log.error(ex);
					if (!"E002.000.27/08001b".equals(ex.getErrorCode()))
					{
						throw new RestException(ex.getLocalizedMessage(), ex);
					}

					// Even for the tolerated code an account is created with the requested
					// username, while the result stays null.
					if (allowUserAccount)
					{
						if (userId != null)
						{
							account = service.createAccountByUsername(userId, username, prov.getType(), getOrgId(), dbCon);
						}
						else
						{
							account = service.createAccountByExternalUsername(externalUsername, username, prov.getType(), getOrgId(), dbCon);
						}
					}
					else
					{
						account = new RemSigProvAccnt();
						account.setUsername(username);
					}
				}
			}

			// The new or transient account becomes the session account for this provider type.
			session.putRemoteAccount(prov.getType(), account);
		}
		// The caches are cleared before the result map is built, so later lookups see the new
		// account.
		session.resetUserCaches();

		final Map<String, Object> map = new HashMap<>();
		// With no result an empty map is returned, and registerIdentity then finds no
		// identificationid.
		if (result == null)
		{
			Log.info("Neither an identity verification process nor a registration process was created for SecSign ID '" 
				+ session.getSecSignId() + "'.");
		}
		else if (result.isAlreadyIdentified() && (result.getSignerStatus() != null))
		{
			Log.info("No identity verification process was started as the user is already identified and has a signer status.");

			// Map SignerStatus to Identification status
			final Map<String, Object> registrationStatus = BooleanUtils.toSignerStatusMap(result.getSignerStatus(), false);
			final Map<String, Object> state = getSignMeStatusFlags(registrationStatus);
			map.putAll(registrationStatus);
			map.putAll(state);
		}
		else
		{
			map.putAll(BooleanUtils.toSignerStatusMap(result, false));
			final String identityVerificationProcessUrl = result.getProcessUrl();
			if (StringUtils.isNotEmpty(identityVerificationProcessUrl))
			{
				// The process URL always gets LO=M, and also USERNAME when a username is known
				// outside shadow mode.
				if (!shadowAccount && StringUtils.isNotEmpty(username))
				{
					map.put("identityverificationprocessurl",
						ConfigLookup.addQueryParams(ConfigLookup.addQueryParams(identityVerificationProcessUrl,
							CipherParams.buildParam("USERNAME", username)), // 
							CipherParams.buildParam("LO", "M")));
				}
				else
				{
					map.put("identityverificationprocessurl", //
						ConfigLookup.addQueryParams(identityVerificationProcessUrl, CipherParams.buildParam("LO", "M")));
				}
			}
			map.put("identificationid", result.getProcessId());
			try
			{
				// A parse failure is only logged, so datevalid is missing and registerIdentity
				// stores a null validity date.
				map.put("datevalid", DateParser.parse(result.getValidUntil()));
			}
			catch (final ParseException ex)
			{
				Log.error(ex);
			}
		}
		return map;
	}

	/**
	 * Starts an identity verification process at Swisscom and returns the process data.
	 */
	private final Map<String, Object> registerSwisscomIdentity(final RemoteSigProv prov,
		final RequestContext dataAccess, //
		final Connection dbCon) throws RestException
	{
		Log.info("Register identity for swisscom " + prov);
		final Long remoteSigProviderId = getOrgId();
		try
		{
			final String providerName;
			// An empty display name falls back to the type name.
			if (StringUtils.isEmpty(prov.getDisplayName()))
			{
				providerName = RemSigProvTypes.getTypeName(prov.getType());
			}
			else
			{
				providerName = prov.getDisplayName();
			}
			final SwisscomRemoteSigApi api;

			// The sign unit is created for this call and closed once the identification request
			// has been made.
			final SignUnit signUnit = new SoftSignUnitDao(dataAccess, null).createSignUnit(prov, dbCon);
			api = new SwisscomRemoteSigApi(signUnit, prov.getPendingUrl(), prov.getVerifyUrl(), prov.getLoginUrl(),
				prov.getProvidersUrl(), prov.getIdentificationUrl(), prov.getServiceUrl(), prov.getIdentificationUrl());

			// The access token from this login is reused for both the provider lookup and the
			// identification start.
			final String accessToken = api.login(prov.getLoginUsername(), prov.getLoginPassword());
			Log.debug("Swisscom SRS access token received.");
			final boolean eidas = true;
			final boolean ident = true;
			final Integer level = 1;
			final IdentificationProvider[] providers = api.getProviders(eidas, ident, level, accessToken);
			// Identification needs at least one provider; the first one returned is used.
			if ((providers == null) || (providers.length < 1))
			{
				throw new RestException("Cannot start identity verification because " +
					"no identity verification provider found for Swisscom.", HttpURLConnection.HTTP_BAD_REQUEST);
			}

			final String firstNameFromServices = getParameter(new String[] {"firstname"});
			final String lastNameFromServices = getParameter(new String[] {"lastname"});
			final String contactEmail = getParameter(new String[] {"email"});
			final PhoneNumber mobilePhonePhoneNr = PhoneNumberParser.parse(getParameter(new String[] {"mobilephonenr"}));
			final String bestMobilePhoneNr = mobilePhonePhoneNr != null ? mobilePhonePhoneNr.getInternational() : "";
			// The username is made unique with the current epoch milliseconds, giving
			// "swisscom-user-" followed by that number.
			final String username = "swisscom-user-" + System.currentTimeMillis();
			final String country = getParameter(new String[] {"country"});
			// A missing birthdate becomes the text "null" through String.valueOf; any parse error
			// lands in the catch at the end and is reported as status 500.
			final Date birthDate = DateParser.parse(String.valueOf(getParameter(new String[] {"birthdate"})));
			// The date goes out as year-month-day, for example 1990-05-17.
			final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			final String birthdateFormatted = format.format(birthDate);
			final String email = contactEmail;
			final String firstName = firstNameFromServices;
			final String lastName = lastNameFromServices;
			final String mobilephonenr = bestMobilePhoneNr;

			final SwisscomRegistration reg = api.startIdentification(providers[0],
				level, accessToken, country, birthdateFormatted, email, firstName, lastName, mobilephonenr, username);

			Log.info("The Swisscom registration with the refId " + reg.getRefId()
				+ " has started at " + reg.getIdentifierUrl());
			Log.trace("Closing the temporary sign unit " + signUnit + " since the Swisscom register identity request has been made.");
			signUnit.close();

			final Map<String, Object> map = new HashMap<>();
			map.put("username", username);
			map.put("identityverifiername", providerName);
			map.put("identityverifier", RemSigProvTypes.getTypeName(prov.getType()));
			map.put("identityverifierurl", reg.getIdentifierUrl());
			map.put("identificationid", reg.getRefId());
			// The level, 1, becomes the identification type that registerIdentity stores.
			map.put("identificationtype", level.toString());

			// Profile data is saved only after the remote identification has started.
			saveProfileData(remoteSigProviderId, dataAccess, dbCon);

			final WorkflowConf config = getWorkflowConf(remoteSigProviderId, dataAccess, dbCon);

			final Long userId;
			final boolean saveAccount;
			if (session instanceof ExternHashHolder)
			{
				userId = null;
				saveAccount = config.isSaveAccountExternal();
			}
			else
			{
				userId = getLoggedInUserIdId();
				saveAccount = true;
			}
			final RemSigProvAccnt account;
			if (saveAccount)
			{
				final RemSigAccountService service = new RemSigAccountService(dataAccess, getDataAccess());
				// The account is keyed by the international mobile number, an empty string when
				// none was parsed; for external sessions the user id is null.
				account = service.createAccountByIdentityId(userId, bestMobilePhoneNr, prov.getType(),
					remoteSigProviderId, dbCon);
			}
			else
			{
				account = new RemSigProvAccnt();
				account.setUsername((String) null);
				account.setProviderType(prov.getType());
			}

			// The account is put in the session whether or not it was saved.
			session.putRemoteAccount(prov.getType(), account);
			session.resetUserCaches();

			return map;
		}
		catch (final Exception ex)
		{
			throw new RestException("Cannot start identity verification process: " + ex.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR,
				ex);
		}
	}

	/**
	 * Fetches the signer status from signme via
	 * {@link SignMeIdentifier#getSignerStatus(String)} or
	 * {@link SignMeIdentifier#getSignerStatusByIdentityId(String)} and maps it to identityStatus data as used in
	 * seltato. The result is cached in the session. <br>
	 * If the signer status has an identity verification process, it fetches the URL and adds username if present. <br>
	 * If requested and the identity is not verified at the highest level, it checks the verification process and
	 * fetches the signer status again.
	 */
	private final Map<String, Object> getSignMeIdentityState(final RemoteSigProv prov, //
		final String identifierOrEmail, //
		final boolean refresh) throws ServiceException
	{
		Map<String, Object> statusmap = new HashMap<>();
		// An empty identifier returns an empty map, which is not cached.
		if (StringUtils.isEmpty(identifierOrEmail))
		{
			Log.info("Will not check sigme identity state as sigme username or signme signer identity id is missing.");
			return statusmap;
		}
		// Excluded providers also return an empty, uncached map.
		if (RemoteSigProvDao.isExcluded(prov))
		{
			return statusmap;
		}

		// The cache key combines identifier and provider type; identifier "abc" with type 2 gives
		// "IdentityStateOfSessionUser::abc::forType:2".
		final String key = "IdentityStateOfSessionUser::" //
			+ identifierOrEmail //
			+ "::forType:" //
			+ prov.getType();
		if (session.hasAttribute(key))
		{
			@SuppressWarnings("unchecked")
			final Map<String, Object> state = (Map<String, Object>) session.getAttribute(key);
			Log.info("Use identity state for user '" + identifierOrEmail + "' from cache: " + JsonUtil.toJson(state));
			return state;
		}

		Log.info("Will check if '" + identifierOrEmail + "' is known to signme remote signature provider .");
		final SignMeIdentifier identifier = new SignMeIdentifier(//
			prov.getEnvironment(), //
			prov.getClientId(), //
			prov.getClientSecret(), //
			prov.getSigningKey(), //
			prov.getApiKey(), //
			prov.getUsername(), //
			prov.getIdentityVerificationType(), //
			prov.getIdentityVerificationTypeOther());
		// The start URL is set before the lookup, so even a missing signer status leaves it in the
		// result.
		statusmap.put("identityverifierurl", identifier.getStartUrl());

		// A value that passes isValidApiKey is taken as a signer identity id; anything else is
		// looked up as a username or email.
		final boolean isIdentityId = SignMeIdentifier.isValidApiKey(identifierOrEmail);
		final SignerStatus signerStatus;
		if (isIdentityId)
		{
			signerStatus = identifier.getSignerStatusByIdentityId(identifierOrEmail);
		}
		else
		{
			signerStatus = identifier.getSignerStatus(identifierOrEmail);
		}

		if (signerStatus == null)
		{
			Log.debug("Got no signerstatus for user name '" + identifierOrEmail + "'.");
		}
		else
		{
			final Map<String, Object> signerStatusMap = BooleanUtils.toSignerStatusMap(signerStatus, false);
			Log.debug("Got signerstatus for user name/identity id '" 
				+ identifierOrEmail
				+ "' / '" + signerStatus.getSignerIdentityId() + "': " + JsonUtil.toJson(signerStatusMap));

			if (StringUtils.isNotEmpty(signerStatus.getActiveIdentityVerificationProcessUrl()))
			{
				String identityVerificationProcessUrl = signerStatus.getActiveIdentityVerificationProcessUrl();
				// USERNAME is only appended for usernames, not for identity ids.
				if (!isIdentityId && StringUtils.isNotEmpty(identifierOrEmail))
				{
					identityVerificationProcessUrl = ConfigLookup.addQueryParams(identityVerificationProcessUrl, //
						CipherParams.buildParam("USERNAME", identifierOrEmail));
				}

				signerStatusMap.put("activeidentityverficationprocessurl", //
					ConfigLookup.addQueryParams(identityVerificationProcessUrl, //
						CipherParams.buildParam("LO", "M")));

				// Below the highest level, the running process is checked and the status fetched
				// again through a call with refresh false, so the recursion is at most one level
				// deep; errors of the check are only logged.
				if (refresh && (signerStatus.getCurrentIdentityVerificationState() != IdentityVerificationLevel.LAWFULLY_VERIFIED_HIGH))
				{
					SignMeIdentProcess process;
					try
					{
						process = identifier.checkVerificationProcess(identifierOrEmail, //
							signerStatus.getActiveIdentityVerificationProcessId());
						Log.debug("Checked identity verification process "
							+ signerStatus.getActiveIdentityVerificationProcessId() + ": " + process);
					}
					catch (final RestException | ProcessStateException ex)
					{
						Log.error(ex);
					}
					statusmap = getSignMeIdentityState(prov, identifierOrEmail, false);
				}
			}

			// Keys of the first status overwrite the same keys in the refreshed map.
			statusmap.putAll(signerStatusMap);
		}

		// The map is cached even when no signer status came back, so later calls reuse it until
		// the caches are reset.
		session.putAttribute(key, statusmap);
		return statusmap;
	}


	/**
	 * Gets the state of Swisscom remote signature provider identity verification process.
	 *
	 * @param profile     identity profile containing profile details of the session user
	 * @param dataAccess  data service to get database connection
	 * @param dbCon       database connection to use
	 *
	 * @return state data
	 *
	 * @throws RestException if the provider is not a Swisscom provider
	 */
	private static Map<String, Object> getSwisscomIdentityState(final RemoteSigProv prov, //
		final IdProfile profile, //
		final RequestContext dataAccess, //
		final Connection dbCon) throws RestException, SQLException
	{
		final int type = prov.getType();

		// Only types 3 and 4 are accepted; anything else fails with status 415.
		if ((type != 3) && (type != 4))
		{
			throw new RestException("Cannot get identity state for Swisscom. "//
				+ "The identity verification provider is of type "
				+ type, HttpURLConnection.HTTP_UNSUPPORTED_TYPE);
		}

		final Map<String, Object> statusmap = new HashMap<>();
		// signerexisting starts false and only becomes true after a verify call completes.
		statusmap.put("signerexisting", Boolean.FALSE);

		if (RemoteSigProvDao.isExcluded(prov))
		{
			return statusmap;
		}

		try
		{
			// Verification needs mobile number, first name and last name; with any missing, only
			// signerexisting false is returned.
			if (StringUtils.isEmpty(profile.getMobilPhoneNr()) //
				|| StringUtils.isEmpty(profile.getFirstName()) //
				|| StringUtils.isEmpty(profile.getLastName()))
			{
				Log.info("Will not check Swisscom identity verification state because profile data is missing (" //
					+ profile + ")");
			}
			else
			{
				Log.info("Will check Swisscom identity verification state for profile data (" + profile + ")");

				final SignUnit signUnit = new SoftSignUnitDao(dataAccess, null).createSignUnit(prov, dbCon);

				// Verify the evidence to get the Swisscom serial number if the identity is already proven
				final SwisscomRemoteSigApi api = new SwisscomRemoteSigApi(signUnit, prov.getPendingUrl(), prov.getVerifyUrl(), prov.getLoginUrl(),
					prov.getProvidersUrl(), prov.getIdentificationUrl(), prov.getServiceUrl(), prov.getIdentificationUrl());

				final String serialNumberFromVerifyCall;
				// The phone number is used to build the request, but false is passed as the flag
				// for including it.
				final boolean includePhoneNr = false;
				final PhoneNumber mobilePhonePhoneNr = PhoneNumberParser.parse(profile.getMobilPhoneNr());
				final String bestMobilePhoneNr = mobilePhonePhoneNr != null ? mobilePhonePhoneNr.getInternational() : "";
				serialNumberFromVerifyCall = api.verifyEvidence(profile.getFirstName(), profile.getLastName(), profile.getCountry(),
					bestMobilePhoneNr, includePhoneNr);
				Log.info("Swisscom serial number from verify-call to get identity verification state " + serialNumberFromVerifyCall);
				Log.trace("Closing the sign unit " + signUnit + " since the Swisscom verify-call has been made.");
				signUnit.close();

				statusmap.put("identityverifierurl", prov.getServiceUrl());
				// A null serial number means the identity is not proven; getSwisscomStatusFlags
				// bases every flag on this key.
				if (serialNumberFromVerifyCall != null)
				{
					Log.info("Got serial number from evidence verification call at Swisscom.");
					statusmap.put("serialnumberfromverifycall", serialNumberFromVerifyCall);
				}
				statusmap.put("signerexisting", Boolean.TRUE);
			}
		}
		catch (final ServiceException ex)
		{
			// A 404 is only logged, while other service errors also put an error message in the
			// map.
			if (ex.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				Log.error(ex);
			}
			else
			{
				Log.error(ex);
				statusmap.put("error", "Cannot check identity verification state: " + ex.getMessage());
			}
		}
		catch (IOException | ParseException ex)
		{
			Log.error(ex);
			statusmap.put("error", "Cannot check identity verification state: " + ex.getMessage());
		}

		return statusmap;
	}

	private final void cancelIdentityVerification(String processId, //
		Long remoteSigProviderId, //
		Long accountId, //
		final RequestContext dataAccess, //
		final Connection dbCon) throws RestException, SQLException, ServiceException
	{
		Log.info("Cancel identity verification process '" + processId + "' for session user '" + session.getUserName() + "'.");

		// The provider id is required; the account id may be null.
		if (remoteSigProviderId == null)
		{
			throw invalidParameterException("RemoteSigProvider");
		}

		final Long workflowId = getOrgId();

		final RemoteSigProvDao remoteSigProvDao = new RemoteSigProvDao(dataAccess, getDataAccess());
		// The provider must belong to the current organisation, else the request fails as not
		// found.
		final RemoteSigProv prov = remoteSigProvDao.getRemoteSigProv(remoteSigProviderId, workflowId, dbCon);
		if (prov == null)
		{
			throw itemNotFoundException("RemoteSigProvider", remoteSigProviderId);
		}

		// Session accounts and caches are cleared before the remote call, so they are cleared even
		// if removal fails.
		session.clearRemoteAccounts();
		session.resetUserCaches();

		// Only sign-me providers get a remote removal; for other types the call just clears the
		// session.
		if (RemSigProvTypes.isSignMe(prov.getType()))
		{
			final SignMeIdentifier identifier = new SignMeIdentifier(//
				prov.getEnvironment(), //
				prov.getClientId(), //
				prov.getClientSecret(), //
				prov.getSigningKey(), //
				prov.getApiKey(), //
				prov.getUsername(), //
				prov.getIdentityVerificationType(), //
				prov.getIdentityVerificationTypeOther());
			try
			{
				identifier.removeSigner(processId);
			}
			catch (final ProcessStateException ex)
			{
				throw new RestException(ex.getLocalizedMessage(), ex);
			}

			// The stored account is deleted only if it exists, has an identity id passing
			// isValidApiKey, and belongs to the session user; getSessionAccounts reloads it
			// because the caches were just reset.
			if (accountId != null)
			{
				final RemSigAccountService service = new RemSigAccountService(dataAccess, null);
				try
				{
					final RemSigProvAccnt account = service.findAccount(accountId, workflowId, dbCon);
					if ((account != null) && SignMeIdentifier.isValidApiKey(account.getIdentifierId())
						&& containsAccount(getSessionAccounts(dataAccess, dbCon), account.getAccountId()))
					{
						service.deleteAccount(account.getAccountId(), workflowId, dbCon);
					}
				}
				catch (final ServiceException | SQLException ex)
				{
					throw serverErrorWithCauseException("Could not delete remote signature provider account", ex);
				}
			}
		}
	}

	/**
	 * External users get a profile built from their external user record; internal users get the
	 * stored profile of their user name.
	 */
	private final IdProfile getUserProfile(RequestContext dataAccess, Connection dbCon) //
		throws ServiceException, SQLException, RestException
	{
		final IdProfile result;
		if (session instanceof ExternHashHolder)
		{
			final ExternHashHolder holder = (ExternHashHolder) session;
			final ExternalUserService service = new ExternalUserService(dataAccess, getDataAccess());
			final ExternalUser externalUser = service.findByUsername(holder.getExternalUsername(), getOrgId(), dbCon);
			result = IdProfileDao.toIdProfile(externalUser);
		}
		else
		{
			result = getIdProfile(session.getUserName(), true, dataAccess, dbCon);
		}
		return result;
	}

	private final void saveProfileData(final Long remoteSigProviderId, 
		final RequestContext dataAccess, 
		final Connection dbCon)
		throws ServiceException, SQLException, RestException
	{
		final boolean external = session instanceof ExternHashHolder;
		final String st = getParameter(new String[] {"saveinprofile"});
		// Only the text "true" enables saving; a missing parameter leaves the stored profile
		// unchanged for internal users.
		final boolean saveInProfile = Boolean.parseBoolean(st);
		final WorkflowConf config = getWorkflowConf(remoteSigProviderId, dataAccess, dbCon);
		final Long userId;
		String username;
		if (external)
		{
			userId = null;
			username = ((ExternHashHolder) session).getExternalUsername();
		}
		else
		{
			userId = getLoggedInUserIdId();
			username = null;
		}
		if (external)
		{
			// External sessions always call saveExternalUser, passing null for the personal fields
			// when saveinprofile is not true.
			final boolean saveAccount = config.isSaveAccountExternalAllowed();
			final ExternalUserService service = new ExternalUserService(dataAccess, getDataAccess());

			String mobilePhoneNr = null;
			String title = null;
			String firstName = null;
			String lastName = null;
			if (saveInProfile)
			{
				final ExternHashHolder holder = (ExternHashHolder) session;
				final WorkflStepSigner externUser = holder.getSigner();

				// Take the profile data from the request, falling back to the signer's data
				title = getParameter(new String[] {"title"});
				if (StringUtils.isEmpty(title))
				{
					title = externUser.getTitle();
				}
				firstName = getParameter(new String[] {"firstname"});
				if (StringUtils.isEmpty(firstName))
				{
					firstName = externUser.getFirstName();
				}
				lastName = getParameter(new String[] {"lastname"});
				if (StringUtils.isEmpty(lastName))
				{
					lastName = externUser.getLastName();
				}

				// A parsed number is stored in international form; otherwise the signer's number
				// is used unchanged.
				PhoneNumber mobilePhoneNumber = getPhoneNumber("mobilephonenr");
				if (mobilePhoneNumber == null)
				{
					mobilePhoneNr = externUser.getMobilePhoneNr();
				}
				else
				{
					mobilePhoneNr = mobilePhoneNumber.getInternational();
				}
			}
			service.saveExternalUser(username, //
				mobilePhoneNr, //
				title, //
				firstName, //
				lastName, //
				saveAccount, //
				remoteSigProviderId, dbCon);
		}
		else
		{
			// Only save if requested
			if (saveInProfile)
			{
				final IdProfileDao profileDao = new IdProfileDao(dataAccess, getDataAccess());
				// The profile is built from the request and applied to a profile holding only the
				// user id, then committed.
				final IdProfile profileFromWebSites = buildIdProfile((Collection<String>) new ArrayList<String>());

				final IdProfile emptyProfile = new IdProfile();
				emptyProfile.setUserIdId(userId);
				try
				{
					profileDao.updateProfile(profileFromWebSites, emptyProfile, dbCon);
					// commit ends the connection's whole current transaction, including statements
					// run earlier in this request.
					dbCon.commit();
				}
				catch (final DatabaseException dbEx)
				{
					Log.error(dbEx);
					throw new RestException("Cannot save profile data in database: " + dbEx.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, dbEx);
				}
			}
		}
	}


	/**
	 * Copies the provider state into dst, then overlays flags derived for sign-me or Swisscom, so
	 * the flags win over same-named keys; returns ___isidentified, or false for other provider
	 * types.
	 */
	private static boolean copyIdentityState(final Map<String, Object> src, //
		final Map<String, Object> dst, //
		final RemoteSigProv prov)
	{
		dst.putAll(src);

		Map<String, Object> state = null;
		if (RemSigProvTypes.isSignMe(prov.getType()))
		{
			state = getSignMeStatusFlags(src);
		}
		else if (RemSigProvTypes.isSwisscom(prov.getType()))
		{
			state = getSwisscomStatusFlags(src);
		}

		if (state != null)
		{
			dst.putAll(state);
			return getBooleanNotNull("___isidentified", state);
		}

		return false;
	}

	/**
	 * Returns false for a null list or id; otherwise matches by equals on the account id and skips
	 * null entries.
	 */
	private static boolean containsAccount(final List<RemSigProvAccnt> accounts, final Long accountId)
	{
		if ((accounts == null) || (accountId == null))
		{
			return false;
		}
		for (final RemSigProvAccnt candidate : accounts)
		{
			if ((candidate != null) && accountId.equals(candidate.getAccountId()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * All three flags start false; the helpers below and the known-type branch overwrite them.
	 */
	private static Map<String, Object> createDefaultIdentityState()
	{
		final Map<String, Object> state = new HashMap<>();
		state.put("___hasaccount", Boolean.FALSE);
		state.put("___isidentified", Boolean.FALSE);
		state.put("___reidentify", Boolean.FALSE);
		return state;
	}

	private final Map<String, Object> getConfigFlags(final RequestContext dataAccess,
		final Connection dbCon) throws ServiceException, SQLException
	{
		final WorkflowConf config = getWorkflowConf(getOrgId(), dataAccess, dbCon);
		final boolean external = session instanceof ExternHashHolder;
		// External sessions read the external variants of the shadow, user-account and
		// ident-button settings; the other flags are shared.
		final boolean shadowAccount = external ? config.isShadowAccountExternal() : config.isShadowAccount();
		final boolean allowUserAccount = external ? config.isAllowUserAccountExternal() : config.isAllowUserAccount();
		final boolean savedatainprofile = config.isSaveDataInProfile();
		final boolean saveaccountexternal = config.isSaveAccountExternal();
		final boolean showlandlinenrfields = config.isShowLandlineNr();
		final boolean showmobilephonenrfields = config.isShowMobileNr();
		final boolean showallphonenrfields = config.isShowAllPhoneNr();
		final boolean showidentbutton = external ? config.isShowIdentButtonExternal() : config.isShowIdentButton();

		final Map<String, Object> flags = new HashMap<>();
		flags.put("___external", external);
		flags.put("___shadowaccount", shadowAccount);
		flags.put("___allowuseraccount", allowUserAccount);
		flags.put("___savedatainprofile", savedatainprofile);
		flags.put("___saveaccountexternal", saveaccountexternal);
		flags.put("___showlandlinenrfields", showlandlinenrfields);
		flags.put("___showmobilephonenrfields", showmobilephonenrfields);
		flags.put("___showallphonenrfields", showallphonenrfields);
		flags.put("___showidentbutton", showidentbutton);
		return flags;
	}

	private static Map<String, Object> getSwisscomStatusFlags(final Map<String, Object> stateMap)
	{
		// Identified and account flags both depend only on a serial number being present;
		// re-identification is never requested.
		final boolean isIdentified = stateMap.get("serialnumberfromverifycall") != null;
		final boolean reidentify = false;
		final boolean hasAccount = isIdentified;
		final Map<String, Object> state = new HashMap<>();
		state.put("___hasaccount", hasAccount);
		state.put("___isidentified", isIdentified);
		state.put("___reidentify", reidentify);
		return state;
	}

	private static Map<String, Object> getSignMeStatusFlags(final Map<String, Object> stateMap)
	{
		// Example: signer exists, state sufficient, signing not possible, no process id:
		// reidentify is false or (true and true), which is true, isIdentified is false and
		// hasaccount is true. With all true but a process id present, isIdentified is false and
		// reidentify false.
		final boolean identityVerificationInProcess = stateMap.get("activeidentityverficationprocessid") != null;
		final boolean signingPossible = getBooleanNotNull("signingpossible", stateMap);
		final boolean signerExisting = getBooleanNotNull("signerexisting", stateMap);
		final boolean identityverificationstatesufficient = getBooleanNotNull("identityverificationstatesufficient", stateMap);
		final boolean reidentify = (!identityverificationstatesufficient)
			|| (!signingPossible && signerExisting);
		final boolean isIdentified = signerExisting && identityverificationstatesufficient
			&& signingPossible && !identityVerificationInProcess;
		final boolean hasAccount = signerExisting;

		final Map<String, Object> state = new HashMap<>();
		state.put("___hasaccount", hasAccount);
		state.put("___isidentified", isIdentified);
		state.put("___reidentify", reidentify);
		return state;
	}

	@Override
	public StringBuilder getIndexPage()
	{
		// This handler serves no index page.
		return null;
	}

}
