/*
 * Handles create, read, update, status change and delete of remote signature providers for the
 * caller's organisation. Results go into the inherited data map, which getIndexPage later renders
 * into HTML templates. Reads and writes check a named session permission before they touch the
 * database through RemoteSigProvDao, and lookups are scoped by getOrgId(). Create and full update
 * both run buildProvider, which turns request parameters into a provider object for its type, and
 * then checkConnection, which probes the remote service before anything is written. A new provider
 * is inserted inactive and switched on afterwards by activate, and each successful write ends with
 * refreshAllSessions.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

/**
 * REST handler for remote signature providers. When getPathParamCount() > 0 holds, requests
 * address one provider whose ID is read with getPathParamAsLong(0); otherwise GET lists providers and
 * POST/PUT creates one.
 */
public class RemoteSignatureProviderResource extends RestRequestHandler2 {

	/**
	 * With a path ID, fills data with one provider, adds credential fields for system
	 * administrators and nests the linked sign unit when there is one. Without a path ID, fills
	 * data with every provider the DAO returns for the organisation, keyed by ID string.
	 */
	@Override
	protected void handleGet(RequestContext reqCtx, Connection dbCon)
			throws SQLException, ServiceException, RestException {

		if (getPathParamCount() > 0) {

			// DATA_PROCESS_RIGHTS_CHECKED

			if (!session.hasPermission(
					"welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails", reqCtx,
					dbCon)) {
				throw new RestException("User '" + session.getUserName()
						+ "' is not allowed to get details of a remote signature provider.", 403);
			}

			Long remSigProvId = getPathParamAsLong(0);

			RemoteSigProvDao dao = new RemoteSigProvDao(reqCtx, getDataAccess());
			// The lookup is scoped to getOrgId(), so only a provider of the current organisation
			// is returned.
			RemoteSigProv remSigProv = dao.getRemoteSigProv(remSigProvId, getOrgId(), dbCon);
			if (remSigProv == null)
				throw itemNotFoundException("RemoteSigProvider", remSigProvId);
			data = toMap(remSigProv);

			// Only system administrators receive the partner and basic-auth credentials; other
			// users with the detail permission get the provider map without them.
			if (session.isSysAdmin(reqCtx, dbCon)) {
				data.put("partneraccount", remSigProv.getPartnerAccount());
				data.put("partneraccountpwd", remSigProv.getPartnerAccountPwd());
				data.put("httpbasicauthuser", remSigProv.getHttpBasicAuthUser());
				data.put("httpbasicauthpwd", remSigProv.getHttpBasicAuthPwd());
			}

			// A linked sign unit is loaded and nested under "signunit". Any exception while
			// loading it, not only a missing unit, is logged and reported as 404.
			if (remSigProv.getSignUnitId() != null) {
				SigningUnitFactory signingUnitFactory = new SigningUnitFactory(reqCtx, getDataAccess());
				SoftSignUnit signUnit = null;
				try {
					signUnit = signingUnitFactory.getSoftSignUnit(remSigProv.getSignUnitId(), dbCon);
				} catch (Exception ex) {
					Log.error(ex);
					throw new RestException("SoftSignUnit could not be found", 404);
				}

				data.put("signunit", toMap(signUnit, false));
			}
		} else {
			// DATA_PROCESS_RIGHTS_NOT_CHECKED

			if (!session.hasPermission(
					"welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList", reqCtx,
					dbCon)) {
				throw new RestException("User '" + session.getUserName()
						+ "' is not allowed to get list of remote signature provider.", 403);
			}

			// Boolean.valueOf is true only for "true" in any letter case, so a missing activeonly
			// or a value such as "yes" passes false to findProviders.
			String activeOnlyParam = getParameter("activeonly");
			Boolean activeOnly = Boolean.valueOf(activeOnlyParam);

			RemoteSigProvDao dao = new RemoteSigProvDao(reqCtx, getDataAccess());
			List<RemoteSigProv> remSigProvs = dao.findProviders(activeOnly.booleanValue(), getOrgId(), dbCon);
			// Each provider becomes an entry keyed by its ID string, e.g. "17", and getIndexPage
			// renders each entry as one tile.
			for (RemoteSigProv remSigProv : remSigProvs) {
				data.put(remSigProv.getId().toString(), toMap(remSigProv));
			}
		}
	}

	/**
	 * With a path ID, either sets the active flag (update=status, matched case-insensitively) or
	 * replaces the provider's configurable fields. Without a path ID, creates a provider.
	 * Permission checks happen inside setStatus, updateProvider and createProvider.
	 */
	@Override
	protected void handlePostOrPut(RequestContext reqCtx, Connection dbCon)
			throws SQLException, ServiceException, RestException {

		if (getPathParamCount() > 0) {
			Long remSigProvId = getPathParamAsLong(0);
			String updateTypeParam = getParameter("update");
			if ("status".equalsIgnoreCase(updateTypeParam)) {
				String newStatusParam = getParameter("active");
				// Boolean.parseBoolean treats a missing active parameter as false, so
				// update=status without it deactivates the provider.
				boolean newStatus = Boolean.parseBoolean(newStatusParam);
				setStatus(remSigProvId, newStatus, reqCtx, dbCon);
			} else {
				updateProvider(remSigProvId, reqCtx, dbCon);
			}
		} else {
			createProvider(reqCtx, dbCon);
		}

		// Reached only when the chosen branch returned normally; any exception above skips the
		// session refresh.
		refreshAllSessions();
	}

	@Override
	protected void handleDelete(RequestContext reqCtx, Connection dbCon) throws RestException {

		if (getPathParamCount() > 0) {

			if (!session.hasPermission(
					"welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider", reqCtx,
					dbCon)) {
				throw new RestException("User '" + session.getUserName()
						+ "' is not allowed to delete a remote signature provider.", 403);
			}

			Long remSigProvId = getPathParamAsLong(0);

			RemoteSigProvDao dao = new RemoteSigProvDao(reqCtx, getDataAccess());

			// The delete pattern carries both ID and organisation, matching how reads in this
			// class are scoped by getOrgId().
			RemoteSigProv updVal = new RemoteSigProv();
			updVal.setId(remSigProvId);
			updVal.setOrgId(getOrgId());
			long affectedRows = 0;
			try {
				affectedRows = dao.deleteByPattern(updVal, dbCon);
			} catch (Exception ex) {
				throw serverErrorWithCauseException("Cannot delete remote signature provider: " + ex.getMessage(), ex);
			}

			// Exactly one row must be removed. Zero rows, as for an unknown ID, and more than one
			// row both end in a server error, and in that case sessions are not refreshed.
			if (affectedRows != 1L) {
				throw serverErrorException("The deletion of the remote signature provider with ID " + remSigProvId
						+ " has deleted " + affectedRows + " rows in the database instead of 1.");
			}

			refreshAllSessions();
		} else {
			// DELETE needs a provider ID in the path; a request on the collection is rejected.
			throw wrongParameterCountException();
		}
	}

	/**
	 * Reads the request parameters for the given type into a fresh provider tied to getOrgId(),
	 * and throws a 400 RestException when a field the type requires is empty. On update, the names
	 * collected in disallowedParams are stored on the result as ignored attributes; on create that
	 * list is dropped.
	 */
	private final RemoteSigProv buildProvider(int remSigProvTypeId, boolean isUpdate) throws RestException {
		// attributes that do not apply to the provider type
		List<String> disallowedParams = new ArrayList<>();

		RemoteSigProv remoteSigProv = new RemoteSigProv();

		remoteSigProv.setOrgId(getOrgId());
		remoteSigProv.setRemSigProvTypeId(Long.valueOf(remSigProvTypeId));

		// An empty name leaves the name unset and, on update, puts "name" on the ignored list.
		String name = getParameter("remotesigprovname");
		if (StringUtils.isNotEmpty(name)) {
			remoteSigProv.setName(name);
		} else {
			disallowedParams.add("name");
		}

		// The four flags are always set, and a missing parameter becomes false. Because the flags
		// never enter the ignored list, an update request without them also sends false.
		Boolean simpleSigAllowed = Boolean.valueOf(getParameter("simplesigallowed"));
		remoteSigProv.setSimpleSigAllowed(simpleSigAllowed);
		Boolean advancedSigAllowed = Boolean.valueOf(getParameter("advancedsigallowed"));
		remoteSigProv.setAdvancedSigAllowed(advancedSigAllowed);
		Boolean qualifiedSigAllowed = Boolean.valueOf(getParameter("qualsigallowed"));
		remoteSigProv.setQualSigAllowed(qualifiedSigAllowed);
		Boolean digSealSigAllowed = Boolean.valueOf(getParameter("digsealsigallowed"));
		remoteSigProv.setDigSealSigAllowed(digSealSigAllowed);

		// In this branch every connection value except prefidentvertype is required, and the
		// fields belonging to the other types are listed as ignored.
		if (RemSigProvTypes.isSignMe(remSigProvTypeId)) {
			disallowedParams.add("signUrl");
			disallowedParams.add("pendingUrl");
			disallowedParams.add("verifyEvidenceUrl");
			disallowedParams.add("oauthTokenUrl");
			disallowedParams.add("getIdentPrvidrsUrl");
			disallowedParams.add("startIdentUrl");
			disallowedParams.add("identStatusUrl");
			disallowedParams.add("srsClientId");
			disallowedParams.add("srsClientSecret");
			disallowedParams.add("claimedIdentity");

			String signmeApiUrl = getParameter("signmeapiurl");
			if (StringUtils.isEmpty(signmeApiUrl)) {
				throw new RestException("No signme api url given.", 400);
			}
			remoteSigProv.setSignmeApiUrl(signmeApiUrl);
			String signmeWebUrl = getParameter("signmeweburl");
			if (StringUtils.isEmpty(signmeWebUrl)) {
				throw new RestException("No signme web url given.", 400);
			}
			remoteSigProv.setSignmeWebUrl(signmeWebUrl);
			String signmePartnerRole = getParameter("partnerrole");
			if (StringUtils.isEmpty(signmePartnerRole)) {
				throw new RestException("No signme partner role given.", 400);
			}
			remoteSigProv.setPartnerRole(signmePartnerRole);

			String signmePartnerAccount = getParameter("partneraccount");
			if (StringUtils.isEmpty(signmePartnerAccount)) {
				throw new RestException("No signme partner account given.", 400);
			}
			remoteSigProv.setPartnerAccount(signmePartnerAccount);
			String signmePartnerAccountPwd = getParameter("partneraccountpwd");
			if (StringUtils.isEmpty(signmePartnerAccountPwd)) {
				throw new RestException("No signme partner account password given.", 400);
			}
			remoteSigProv.setPartnerAccountPwd(signmePartnerAccountPwd);

			String signmeHttpBasicAuthUser = getParameter("httpbasicauthuser");
			if (StringUtils.isEmpty(signmeHttpBasicAuthUser)) {
				throw new RestException("No signme http basic auth user given.", 400);
			}
			remoteSigProv.setHttpBasicAuthUser(signmeHttpBasicAuthUser);
			String signmeHttpBasicAuthPwd = getParameter("httpbasicauthpwd");
			if (StringUtils.isEmpty(signmeHttpBasicAuthPwd)) {
				throw new RestException("No signme http basic auth password given.", 400);
			}
			remoteSigProv.setHttpBasicAuthPwd(signmeHttpBasicAuthPwd);
			String prefIdentVerType = getParameter("prefidentvertype");
			if (StringUtils.isEmpty(prefIdentVerType)) {
				// Falls back to the same identification type that RemoteSignatureProviderTypeResource offers as the default for
				// types 1 and 2.
				prefIdentVerType = "FT_E_ID";
			}
			remoteSigProv.setPrefIdentVerType(prefIdentVerType);
		} else if ((remSigProvTypeId == 3) || (remSigProvTypeId == 4)) {
			disallowedParams.add("signmeApiUrl");
			disallowedParams.add("signmeWebUrl");
			disallowedParams.add("prefIdentVerType");
			disallowedParams.add("httpBasicAuthUser");
			disallowedParams.add("httpBasicAuthPwd");
			disallowedParams.add("partnerRole");
			disallowedParams.add("partnerAccount");
			disallowedParams.add("partnerAccountPwd");

			String signUrl = getParameter("signurl");
			if (StringUtils.isEmpty(signUrl)) {
				throw new RestException("No swisscom sign url given.", 400);
			}
			remoteSigProv.setSignUrl(signUrl);
			String pendingUrl = getParameter("pendingurl");
			if (StringUtils.isEmpty(pendingUrl)) {
				throw new RestException("No swisscom pending url given.", 400);
			}
			remoteSigProv.setPendingUrl(pendingUrl);
			String verifyEvidenceUrl = getParameter("verifyevidenceurl");
			if (StringUtils.isEmpty(verifyEvidenceUrl)) {
				throw new RestException("No swisscom verify evidence url given.", 400);
			}
			remoteSigProv.setVerifyEvidenceUrl(verifyEvidenceUrl);

			String oauthTokenUrl = getParameter("oauthtokenurl");
			if (StringUtils.isEmpty(oauthTokenUrl)) {
				throw new RestException("No swisscom oauth token url given.", 400);
			}
			remoteSigProv.setOauthTokenUrl(oauthTokenUrl);
			String getIdentProvidrsUrl = getParameter("getidentprvidrsurl");
			if (StringUtils.isEmpty(getIdentProvidrsUrl)) {
				throw new RestException("No swisscom get ident provider url given.", 400);
			}
			remoteSigProv.setGetIdentProvidersUrl(getIdentProvidrsUrl);

			String startIdentUrl = getParameter("startidenturl");
			if (StringUtils.isEmpty(startIdentUrl)) {
				throw new RestException("No swisscom start ident url given.", 400);
			}
			remoteSigProv.setStartIdentUrl(startIdentUrl);

			String identStatusUrl = getParameter("identstatusurl");
			if (StringUtils.isEmpty(identStatusUrl)) {
				throw new RestException("No swisscom ident status url given.", 400);
			}
			remoteSigProv.setIdentStatusUrl(identStatusUrl);

			String srsClientId = getParameter("srsclientid");
			if (StringUtils.isEmpty(srsClientId)) {
				disallowedParams.add("srsclientid");
			} else {
				remoteSigProv.setSrsClientId(srsClientId);
			}

			String srsClientSecret = getParameter("srsclientsecret");
			if (StringUtils.isEmpty(srsClientSecret)) {
				disallowedParams.add("srsclientsecret");
			} else {
				remoteSigProv.setSrsClientSecret(srsClientSecret);
			}

			String claimedIdentity = getParameter("claimedidentity");
			if (StringUtils.isEmpty(claimedIdentity)) {
				throw new RestException("No swisscom claimed identity value given.", 400);
			}
			remoteSigProv.setClaimedIdentity(claimedIdentity);
		} else if (remSigProvTypeId == 5) {
			disallowedParams.add("signmeApiUrl");
			disallowedParams.add("signmeWebUrl");
			disallowedParams.add("prefIdentVerType");
			disallowedParams.add("partnerRole");
			disallowedParams.add("partnerAccount");
			disallowedParams.add("partnerAccountPwd");
			disallowedParams.add("httpBasicAuthUser");
			disallowedParams.add("httpBasicAuthPwd");
			disallowedParams.add("pendingUrl");
			disallowedParams.add("verifyEvidenceUrl");
			disallowedParams.add("oauthTokenUrl");
			disallowedParams.add("getIdentPrvidrsUrl");
			disallowedParams.add("startIdentUrl");
			disallowedParams.add("identStatusUrl");
			disallowedParams.add("srsClientId");
			disallowedParams.add("srsClientSecret");
			disallowedParams.add("claimedIdentity");
			disallowedParams.add("signUnitId");
			String dsaSignUrl = getParameter("dsasignurl");
			if (StringUtils.isEmpty(dsaSignUrl)) {
				throw new RestException("No Docusign DSN sign URL (DSA host name) given.", 400);
			}
			remoteSigProv.setSignUrl(dsaSignUrl);
		} else {
			// A type ID matched by none of the branches is rejected before any database access
			// happens.
			throw unknownPostedParameterException();
		}

		// Only updates carry the ignored list; on create, unset fields simply stay empty on the
		// new object.
		if (isUpdate) {
			if (!disallowedParams.isEmpty()) {
				String[] disallowedParamsArray = new String[disallowedParams.size()];
				for (int i = 0; i < disallowedParams.size(); i++) {
					disallowedParamsArray[i] = disallowedParams.get(i);
				}
				remoteSigProv.setIgnoredAttributes(disallowedParamsArray);
			}
		}

		return remoteSigProv;
	}

	/**
	 * Builds a provider from the parameters, enforces the sign-unit rules and the live connection
	 * check, inserts the provider inactive and then activates it. Returns toMap of the inserted
	 * object.
	 */
	private final Map<String, Object> createProvider(RequestContext reqCtx, Connection dbCon)
			throws RestException, SQLException, ServiceException {
		if (!session.hasPermission(
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider", reqCtx,
				dbCon)) {
			throw new RestException("User '" + session.getUserName()
					+ "' is not allowed to create a remote signature provider.", 403);
		}

		// Integer.parseInt throws NumberFormatException for a missing or non-numeric type ID.
		int remSigProvTypeId = Integer.parseInt(getParameter("remotesigprovtypeid"));

		RemoteSigProv remoteSigProv = buildProvider(remSigProvTypeId, false);
		// The new row starts inactive; activate sets the flag to true only after the insert has
		// succeeded.
		remoteSigProv.setActive(Boolean.FALSE);

		// TLS-auth types require a numeric sign unit ID. For the isSignMe types the ID is optional
		// but must be numeric when given. Example: signunit=abc gives 400, and signunit=12 stores
		// 12.
		if (RemSigProvTypes.usesTlsAuth(remSigProvTypeId)) {
			String srsSigningUnitParam = getParameter("signunit");
			if (StringUtils.isEmpty(srsSigningUnitParam))
				throw new RestException("No signunit specified for TLS auth for swisscom.", 400);
			try {
				remoteSigProv.setSignUnitId(Long.valueOf(srsSigningUnitParam));
			} catch (NumberFormatException e) {
				throw new RestException(
						"Given signunit id specified for TLS auth for swisscom is not a number: " + e.getMessage(),
						400, e);
			}
		} else if (RemSigProvTypes.isSignMe(remSigProvTypeId)) {
			String signmeSigningUnitParam = getParameter("signunit");
			if (StringUtils.isNotEmpty(signmeSigningUnitParam)) {
				try {
					remoteSigProv.setSignUnitId(Long.valueOf(signmeSigningUnitParam));
				} catch (NumberFormatException e) {
					throw new RestException(
							"Given signunit id specified for TLS auth for signme is not a number: " + e.getMessage(),
							400, e);
				}
			}
		}

		// The check runs before the insert, so a provider whose remote service rejects the
		// settings is never stored.
		checkConnection(remoteSigProv, reqCtx, dbCon);

		RemoteSigProvDao dao = new RemoteSigProvDao(reqCtx, getDataAccess());
		try {
			dao.insert(remoteSigProv, dbCon);
		} catch (DatabaseException ex) {
			throw serverErrorWithCauseException("Could not save remote signature provider", ex);
		}
		// Relies on insert having set the generated ID on the object.
		Long remSigProvId = remoteSigProv.getId();

		activate(remSigProvId, true, reqCtx, dbCon);

		return toMap(remoteSigProv);
	}

	/**
	 * Loads the stored provider of this organisation and builds the changes from the request using
	 * the stored type, so an update cannot change the type. Writes only the change object, matched
	 * by ID, and returns toMap of the state read before the update.
	 */
	private final Map<String, Object> updateProvider(Long remoteSigProvId, RequestContext reqCtx, Connection dbCon)
			throws RestException, SQLException, ServiceException {
		if (!session.hasPermission(
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider", reqCtx,
				dbCon)) {
			throw new RestException("User '" + session.getUserName()
					+ "' is not allowed to update the remote signature provider.", 403);
		}

		if (remoteSigProvId == null) {
			throw new RestException("Cannot update remote signature provider. remoteSigProvId is null.", 400);
		}

		RemoteSigProvDao dao = new RemoteSigProvDao(reqCtx, getDataAccess());
		RemoteSigProv oldRemSigProv = dao.getRemoteSigProv(remoteSigProvId, getOrgId(), dbCon);
		if (oldRemSigProv == null)
			throw itemNotFoundException("RemoteSigProvider", remoteSigProvId);
		int remSigProvTypeId = oldRemSigProv.getRemSigProvTypeId().intValue();

		RemoteSigProv newRemSigProv = buildProvider(remSigProvTypeId, true);

		// Sign-unit rules follow createProvider, except that an empty signunit on an isSignMe type
		// adds signunitid to the ignored attributes.
		if (RemSigProvTypes.usesTlsAuth((Number) oldRemSigProv.getRemSigProvTypeId())) {
			String srsSigningUnitParam = getParameter("signunit");
			if (StringUtils.isEmpty(srsSigningUnitParam))
				throw new RestException("No signunit specified for TLS auth for swisscom.", 400);
			try {
				newRemSigProv.setSignUnitId(Long.valueOf(srsSigningUnitParam));
			} catch (NumberFormatException e) {
				throw new RestException(
						"Given signunit id specified for TLS auth for swisscom is not a number: " + e.getMessage(),
						400, e);
			}
		} else if (RemSigProvTypes.isSignMe((Number) oldRemSigProv.getRemSigProvTypeId())) {
			String signmeSigningUnitParam = getParameter("signunit");
			if (StringUtils.isNotEmpty(signmeSigningUnitParam)) {
				try {
					newRemSigProv.setSignUnitId(Long.valueOf(signmeSigningUnitParam));
				} catch (NumberFormatException e) {
					throw new RestException(
							"Given signunit id specified for TLS auth for signme is not a number: " + e.getMessage(),
							400, e);
				}
			} else {
				// Appends to the list that buildProvider set; for example [name, signUrl] becomes
				// [name, signUrl, signunitid].
				String[] updatedDisallowedParamNames = newRemSigProv.getIgnoredAttributes();
				if (updatedDisallowedParamNames != null) {
					newRemSigProv.setIgnoredAttributes(Stream
							.concat(Arrays.stream(updatedDisallowedParamNames), Stream.of("signunitid"))
							.toArray(i -> new String[i]));
				} else {
					newRemSigProv.setIgnoredAttributes(new String[] { "signunitid" });
				}
			}
		}

		// Stored values are copied first and the new ones over them, giving the full configuration
		// that checkConnection probes. This merged object is only checked and is never written.
		RemoteSigProv mergedUpateObj = new RemoteSigProv();
		AbstractDao.copyAttributes(oldRemSigProv, mergedUpateObj, true);
		AbstractDao.copyAttributes(newRemSigProv, mergedUpateObj, true);
		checkConnection(mergedUpateObj, reqCtx, dbCon);

		// The match object holds only the ID, unlike activate, which also matches the
		// organisation. The row was already confirmed above to belong to getOrgId().
		RemoteSigProv remSigProv = new RemoteSigProv();
		remSigProv.setId(remoteSigProvId);
		try {
			long affectedRows = dao.update(newRemSigProv, remSigProv, dbCon);
			// More than one affected row is reported as 500. This RestException is not caught by
			// the DatabaseException handler below.
			if (affectedRows > 1L) {
				throw new RestException("Updated " + affectedRows + " entries in table for remote signature provider.",
						500);
			}
		} catch (DatabaseException ex) {
			throw serverErrorWithCauseException(
					"Cannot update remote signature provider with ID '" + remoteSigProvId + "'", ex);
		}

		return toMap(oldRemSigProv);
	}

	/**
	 * Checks the update permission and delegates to activate; handlePostOrPut calls it for
	 * update=status requests.
	 */
	protected void setStatus(Long remSigProvId, boolean newStatus, RequestContext reqCtx, Connection dbCon)
			throws RestException, SQLException, ServiceException {
		if (!session.hasPermission(
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider", reqCtx,
				dbCon)) {
			throw new RestException("User '" + session.getUserName()
					+ "' is not allowed to update the status of a remote signature provider.", 403);
		}

		activate(remSigProvId, newStatus, reqCtx, dbCon);
	}

	/**
	 * Sets the active flag on the row with this ID in the current organisation; no permission check here, callers do
	 * that.
	 */
	protected void activate(Long remSigProvId, boolean newStatus, RequestContext reqCtx, Connection dbCon)
			throws RestException, SQLException, ServiceException {
		RemoteSigProvDao dao = new RemoteSigProvDao(reqCtx, getDataAccess());
		try {
			RemoteSigProv updVal = new RemoteSigProv();
			updVal.setActive(Boolean.valueOf(newStatus));
			RemoteSigProv oldVal = new RemoteSigProv();
			oldVal.setId(remSigProvId);
			oldVal.setOrgId(getOrgId());
			dao.update(updVal, oldVal, dbCon);
		} catch (DatabaseException ex) {
			throw serverErrorWithCauseException(
					"Could not deactivate remote signature providers to activate remote signature provider with id '"
							+ remSigProvId + "'",
					ex);
		}
	}

	/**
	 * Probes the remote service for the provider's type and maps failures to RestException
	 * statuses. Types 1 and 2 open a session with the stored credentials, types 3 and 4 are not
	 * probed, type 5 asks for the REST API version, and any other type gives 501. A null provider
	 * gives 400.
	 */
	protected void checkConnection(RemoteSigProv remoteSigProv, RequestContext reqCtx, Connection dbCon)
			throws RestException, ServiceException {
		if (remoteSigProv == null) {
			throw new RestException("Cannot check connection to remote signature provider. remoteSigProv is null.",
					400);
		}
		switch (remoteSigProv.getRemSigProvTypeId().intValue()) {
		case 1:
		case 2:
			SignMeRemoteSigner signMeRemoteSigner = new SignMeRemoteSigner(remoteSigProv.getSignmeApiUrl(),
					getOrgId(), remoteSigProv.getPartnerAccount(),
					remoteSigProv.getPartnerRole(), remoteSigProv.getHttpBasicAuthUser(),
					remoteSigProv.getPartnerAccountPwd(), remoteSigProv.getHttpBasicAuthPwd());
			try {
				signMeRemoteSigner.ensureSession();
			} catch (ProcessStateException ex) {
				String msg = ex.getMessage();
				// A message containing "401" or "Unauthorized" becomes 401; any other session
				// failure becomes 400.
				if ((msg.contains("401")) || (msg.contains("Unauthorized"))) {
					throw new RestException(ex.getMessage(), 401, ex);
				}
				throw new RestException(ex.getMessage(), 400, ex);
			}
			break;
		case 3:
		case 4:
			break;
		case 5:
			// Any exception from building the client or from the version call is logged and
			// returned as 400, with the URL in the message.
			String dsaSignUrl = remoteSigProv.getDsaSignUrl();
			try {
				DocuSignClient dsaApi = new DocuSignClient(dsaSignUrl);
				String version = dsaApi.getDsaRestApiVersion();
				Log.info("The Docusign signature appliance at " + dsaSignUrl + " supports the REST API version "
						+ version);
			} catch (Exception ex) {
				Log.error(ex);
				throw new RestException("Could not retrieve the REST API version of the DSA at " + dsaSignUrl + ": "
						+ ex.getMessage(), 400, ex);
			}
			break;
		default:
			throw new RestException(
					"Cannot check connection to remote signature provider because an unknown remote signature provider is configured.",
					501);
		}
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1345;
	}

	/**
	 * Renders data. With a path ID, the details template is filled from the single provider map.
	 * Otherwise one tile per provider is rendered in getSortedKeys order, and the joined tiles
	 * replace %remote-sig-provider-list% in the list template.
	 */
	@Override
	public StringBuilder getIndexPage() {
		StringBuilder html;
		if (getPathParamCount() > 0) {
			html = loadPattern("pattern/pattern_remote_signature_provider_details.html");
			Map<String, String> attributes = toTemplateParams(data);
			StringUtils.fillPlaceholders(html, attributes);
		} else {
			html = loadPattern("pattern/pattern_remote_signature_provider_list.html");
			StringBuilder buf = new StringBuilder();
			if (!data.isEmpty()) {
				List<String> keys = getSortedKeys(data, (String) null);
				StringBuilder tilePattern = loadPattern("pattern/pattern_remote_signature_provider_tile.html");
				for (String key : keys) {
					@SuppressWarnings("unchecked")
					Map<String, String> attributes = toTemplateParams((Map<String, Object>) data.get(key));
					// Each tile starts from a copy of the tile template, so filling one tile
					// leaves the pattern unchanged for the next.
					StringBuilder tile = new StringBuilder(tilePattern);
					StringUtils.fillPlaceholders(tile, attributes);
					buf.append(tile);
				}
			}
			// With no providers, buf stays empty and the list placeholder is replaced by an empty
			// string.
			Map<String, String> masterAttributes = new HashMap<>();
			masterAttributes.put("%remote-sig-provider-list%", buf.toString());
			StringUtils.replacePlaceholders(html, masterAttributes, false);
		}
		return html;
	}

	/**
	 * Maps a type ID to an icon name, which RemoteSignatureProviderTypeResource also uses. The
	 * pairs 1/2 and 3/4 share an icon, and unknown IDs give an empty string.
	 */
	public static String iconName(int remoteSigProvTypeId) {
		switch (remoteSigProvTypeId) {
		case 1:
		case 2:
			return "sign-me";
		case 3:
		case 4:
			return "swisscom";
		case 5:
			return "docusign-dsa";
		default:
			return "";
		}
	}
}
