/*
 * Lists remote signature provider types for a create form. Each type is returned as its toMap
 * fields plus default connection values for that type, a type name from RemSigProvTypes and an
 * icon name from RemoteSignatureProviderResource.iconName. Only GET is served; writes are refused
 * with method-not-allowed, and no HTML page is produced.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemSigProvType;

public class RemoteSignatureProviderTypeResource extends RestRequestHandler2 {

	@SuppressWarnings("unchecked")
	@Override
	protected void handleGet(RequestContext reqCtx, Connection dbCon) throws SQLException, ServiceException, RestException {

		// Listing types requires the same permission as creating a provider.
		if (!session.hasPermission(
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider", reqCtx,
				dbCon)) {
			throw new RestException("User '" + session.getUserName()
					+ "' is not allowed to get types of remote signature provider.", 403);
		}

		RemSigProvType sf = new RemSigProvType();
		// With the Creatable request parameter, type ID 6 is excluded by a search condition;
		// without it, every type the DAO finds is listed.
		if (hasRequestParams("Creatable")) {
			try {
				sf.addSearchCondition("remSigProvTypeId", Entity.NOT_EQUAL, Long.valueOf(6L));
			} catch (DatabaseException ex) {
				Log.error(ex);
				throw new RestException("Error while fetching all creatable remote signature provider types. Reason: "
						+ ex.getLocalizedMessage(), ex);
			}
		}

		RemSigProvTypes dao = new RemSigProvTypes(reqCtx, getDataAccess());
		List<RemSigProvType> remoteSigProvTypes = dao.findTypes(sf, dbCon);
		for (RemSigProvType remoteSigProvType : remoteSigProvTypes) {
			Map<String, Object> remoteSigProvTypeInfo = toMap(remoteSigProvType);

			int remSigProvTypeId = remoteSigProvType.getId().intValue();

			// Defaults use the same parameter names that RemoteSignatureProviderResource reads when building a provider. Types
			// 1/2 and 3/4 are pairs that differ only in hosts.
			switch (remSigProvTypeId) {
			case 5:
				remoteSigProvTypeInfo.put("dsasignurl", "prime-dsa-trial.docusign.net");
				break;
			case 1:
				remoteSigProvTypeInfo.put("signmeapiurl", "https://cloud-sp.sign-me.de:443/api/v2");
				remoteSigProvTypeInfo.put("signmeweburl", "https://cloud.sign-me.de/signature/start");
				remoteSigProvTypeInfo.put("prefidentvertype", "FT_E_ID");
				break;
			case 2:
				remoteSigProvTypeInfo.put("signmeapiurl", "https://cloud-ref-sp.sign-me.de:443/api/v2");
				remoteSigProvTypeInfo.put("signmeweburl", "https://cloud-ref.sign-me.de/signature/start");
				remoteSigProvTypeInfo.put("prefidentvertype", "FT_E_ID");
				break;
			case 3:
				remoteSigProvTypeInfo.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
				remoteSigProvTypeInfo.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
				remoteSigProvTypeInfo.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
				remoteSigProvTypeInfo.put("oauthtokenurl", "https://miss-idp.scapp.swisscom.com/oauth/token");
				remoteSigProvTypeInfo.put("getidentprvidrsurl",
						"https://miss-backend-api.scapp.swisscom.com/api/providers");
				remoteSigProvTypeInfo.put("startidenturl",
						"https://miss-backend-api.scapp.swisscom.com/api/providers/");
				remoteSigProvTypeInfo.put("identstatusurl",
						"https://miss-backend-api.scapp.swisscom.com/api/identifications/");
				break;
			case 4:
				remoteSigProvTypeInfo.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
				remoteSigProvTypeInfo.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
				remoteSigProvTypeInfo.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
				remoteSigProvTypeInfo.put("oauthtokenurl", "https://ras-idp-dev.scapp.swisscom.com/oauth/token");
				remoteSigProvTypeInfo.put("getidentprvidrsurl",
						"https://miss-backend-api-dev.scapp.swisscom.com/api/providers");
				remoteSigProvTypeInfo.put("startidenturl",
						"https://miss-backend-api-dev.scapp.swisscom.com/api/providers/");
				remoteSigProvTypeInfo.put("identstatusurl",
						"https://miss-backend-api-dev.scapp.swisscom.com/api/identifications/");
				break;
			default:
				Log.warn("Attributes of unknown remote signature provider type " + remSigProvTypeId + " queried.");
			}

			remoteSigProvTypeInfo.put("remsigtype",
					RemSigProvTypes.getTypeName(remoteSigProvType.getId()));
			remoteSigProvTypeInfo.put("remotesigprov-icon", RemoteSignatureProviderResource.iconName(remSigProvTypeId));

			// Entries are keyed by type name, so if two types share a name, only the later one is
			// kept.
			data.put(remoteSigProvType.getName(), remoteSigProvTypeInfo);
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext reqCtx, Connection dbCon) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext reqCtx, Connection dbCon) throws RestException {
		throw methodNotAllowedException();
	}

	/**
	 * This resource offers no HTML index page; null is returned.
	 */
	@Override
	public StringBuilder getIndexPage() {
		return null;
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1;
	}
}
