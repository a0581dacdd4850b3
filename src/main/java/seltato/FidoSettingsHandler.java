/*
 * Reads and updates one organisation's FIDO registration settings. These cover timeouts,
 * user-verification and attestation-conveyance preferences, allowed attestation types and key
 * algorithm, the metadata update schedule, and an allowed AAGUID list. GET copies the stored
 * FidoSettings, a summary of the stored metadata table of contents and the AAGUID list into the
 * shared data map, and getIndexPage fills an HTML form from that map. POST or PUT either downloads
 * a fresh table of contents (path "UpdateMetaData") or saves the submitted form with an optional
 * uploaded table of contents. Both store the table of contents bytes and recompute the next update
 * date from the update interval. Every read or write first passes checkFirstOrgUser and a
 * permission check.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.FidoSettings;

public class FidoSettingsHandler extends RestRequestHandler2 {

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_134;
	}

	@Override
	protected void handleGet(RequestContext ctx, Connection con) throws SQLException, ServiceException, RestException {
		// Runs before the path and permission checks, so it applies to every GET.
		checkFirstOrgUser(ctx, con);

		// The settings resource takes no path segments.
		if (getPathParamCount() > 0) {
			throw wrongParameterCountException();
		}
		if (!session.isAllowed("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings", ctx, con)) {
			throw new RestException("User '" + session.getUserName() + "' is not allowed to get FIDO settings info.", 403);
		}

		// load FIDO settings
		OrgSettingsDao dao = new OrgSettingsDao(ctx, getDataAccess());
		try {
			// The organisation id comes from the RequestContext singleton, not from the request.
			FidoSettings settings = dao.loadSettings(RequestContext.getInstance().getOrgId(con), con);

			this.data.put("regTimeout", settings.getRegTimeout());
			this.data.put("threadSleep", settings.getThreadSleep());
			this.data.put("nextUpdate", settings.getNextUpdate());
			this.data.put("lastUpdate", settings.getLastUpdate());

			// Only a one-line header derived from the table of contents reaches the page; an empty
			// string means none is stored.
			if (settings.getMetaDataToc() != null) {
				JsonObject jo = FidoMetadata.loadToc(con);
				String legalheader = "Meta data for " + jo.getArray("entries").size() + " FIDO devices available (MDS Version 3 No " + jo.getString("no") + ").";
				if (jo.has("legalHeader")) {
					legalheader += " " + jo.getString("legalHeader");
				}
				this.data.put("metaDataTOC", legalheader);
			} else {
				this.data.put("metaDataTOC", "");
			}

			this.data.put("userVerification", settings.getUserVerification());
			this.data.put("attConveyancePref", settings.getAttConveyancePref());

			this.data.put("mdUpdateInterval", settings.getMdUpdateInterval());
			this.data.put("allowEd25519", settings.getAllowEd25519());
			this.data.put("allowAttTypeNone", settings.getAllowAttTypeNone());
			this.data.put("allowAttTypeBasic", settings.getAllowAttTypeBasic());
			this.data.put("allowAttTypeAttCa", settings.getAllowAttTypeAttCa());
			this.data.put("allowAttTypeSelf", settings.getAllowAttTypeSelf());
			this.data.put("allowAttTypeAnnCa", settings.getAllowAttTypeAnnCa());
			this.data.put("onlyDevicesWithMD", settings.getOnlyDevicesWithMD());
			this.data.put("onlyFidoCertified", settings.getOnlyFidoCertified());

			String aaguids = "";
			List<String> allowedAaguids = new FidoAaguidDao(ctx, getDataAccess()).listAaguids(RequestContext.getInstance().getOrgId(con), con);
			if (!allowedAaguids.isEmpty()) {
				// The allowed AAGUIDs are shown comma-separated, matching the comma split used
				// when the form is saved.
				aaguids = StringUtils.join(allowedAaguids, ", ");
			}
			this.data.put("allowedAaguids", aaguids);
		} catch (Exception e) {
			Log.exception(e);
			// Any failure while loading, including a missing table of contents, is logged and
			// reported as 403.
			throw new RestException("User '" + session.getUserName() + "' is not allowed to get FIDO Settings.", 403);
		}
	}

	@Override
	public StringBuilder getIndexPage() {
		// get HTML form
		StringBuilder html = loadPattern("pattern/pattern_fidosettings.html");

		// fill form and return it: its boxes ticked and its options selected as stored
		Map<String, String> values = MapUtils.toStringMap(data);
		// Only Boolean.TRUE ticks a box; null and FALSE both leave it unticked.
		for (String flag : new String[] { "allowAttTypeNone", "allowAttTypeBasic", "allowAttTypeAttCa", "allowAttTypeSelf", "allowAttTypeAnnCa",
				"allowEd25519", "onlyFidoCertified", "onlyDevicesWithMD" })
			values.put(flag + "-checked", Boolean.TRUE.equals(data.get(flag)) ? "checked" : "");
		for (String option : new String[] { "required", "preferred", "discouraged", "none", "indirect", "direct", "enterprise" })
			values.put(option + "-selected", option.equals(data.get("userVerification")) || option.equals(data.get("attConveyancePref")) ? "selected" : "");
		StringUtils.fillPlaceholders(html, values);
		return html;
	}

	@Override
	protected void handlePostOrPut(RequestContext ctx, Connection con) throws SQLException, ServiceException, RestException {
		checkFirstOrgUser(ctx, con);

		if (!session.isAllowed("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings", ctx, con)) {
			throw new RestException("User '" + session.getUserName() + "' is not allowed to update FIDO settings info.", 403);
		}

		// update meta data only
		if  (getPathParamCount() > 0 && getPathParamCount() == 1 && getPathParam(0).equalsIgnoreCase("UpdateMetaData")) {
			Log.info("Trying to download FIDO Meta Data");
			try {
				OrgSettingsDao dao = new OrgSettingsDao(RequestContext.getInstance(), null);
				FidoSettings settings = dao.loadSettings(RequestContext.getInstance().getOrgId(con), con);

				// The download URL comes from the "fido.metadata.url" setting, with a built-in
				// default, and goes through the configured proxy.
				byte[] metaDataToc = HttpClient.fetch(ctx.getConfig().get("fido.metadata.url", "https://mds.fidoalliance.org"),
						ctx.getConfig().isUseJdkUrlConnection(), ctx.getProxyHost(), ctx.getProxyPort(), ctx.getProxyCredentials(), false).getBody();
				// The download is parsed and verified before anything is stored. A failure is only
				// logged, so the client gets no error and the stored data stays as it was.
				JsonObject jo = FidoMetadataTocParser.parseAndVerifyToc(metaDataToc, false);

				if (metaDataToc != null) {
					settings.setMetaDataToc(metaDataToc);
					settings.setLastUpdate(new Date());

					Long mdUpdateInterval = settings.getMdUpdateInterval();

					// An interval of 0 takes the next update from the table of contents'
					// "nextUpdate" field, read as year-month-day. Any other value is computed from
					// now by the interval.
					if (mdUpdateInterval == 0) { // as indicated in TOC
						String nextUpdateDate = jo.getString("nextUpdate");
						SimpleDateFormat nextUpdateDf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
						settings.setNextUpdate(nextUpdateDf.parse(nextUpdateDate));
					} else { // as indicated by mdUpdateInterval
						Date nextUpdate = DateParser.computeNextUpdate(mdUpdateInterval.intValue());
						settings.setNextUpdate(nextUpdate);
					}

					dao.saveSettings(settings, con);
					Log.info("Successfully downloaded FIDO Meta Data");

					// Reloading after the save keeps the shared table of contents in step with the
					// stored bytes.
					FidoMetadata.reloadToc(con);
				}
			} catch (Exception ex) {
				Log.exception(ex);
				Log.error("Can't download FIDO Meta Data: " + ex.getMessage());
			}
		} else {

			String regTimeout = getParameter("regTimeout");
			String threadSleep = getParameter("threadSleep");
			// The form sends numeric codes that the switches below translate into preference
			// values.
			int userVerification = getInteger("userVerification");
			int attConveyancePref = getInteger("attConveyancePref");
			Long mdUpdateInterval = getLong("mdUpdateInterval");
			// A missing interval is stored as 0, which means the table of contents decides the
			// next update.
			if (mdUpdateInterval == null) mdUpdateInterval = 0L; // indicated in TOC

			Boolean allowEd25519 = getBoolean("allowEd25519");
			Boolean allowAttTypeNone = getBoolean("allowAttTypeNone");
			Boolean allowAttTypeBasic = getBoolean("allowAttTypeBasic");
			Boolean allowAttTypeAttCa = getBoolean("allowAttTypeAttCa");
			Boolean allowAttTypeSelf = getBoolean("allowAttTypeSelf");
			Boolean allowAttTypeAnnCa = getBoolean("allowAttTypeAnnCa");
			Boolean onlyDevicesWithMD = getBoolean("onlyDevicesWithMD");
			Boolean onlyFidoCertified = getBoolean("onlyFidoCertified");

			// optional meta data upload
			HttpResponse file = getRequestParams().getFile("metaDataTocFile");
			// The table of contents upload is optional; without it, the stored bytes stay.
			byte[] metaDataToc = (file == null) ? null : file.getContent();

			Log.info("Updating FIDO Settings: regTimeout=" + regTimeout + " threadSleep=" +  threadSleep + " metaDataToc=" + metaDataToc + " userVerification=" + userVerification + " attConveyancePref=" + attConveyancePref + " mdUpdateInterval=" + mdUpdateInterval + " alloweEd25519=" + allowEd25519);

			try {
				OrgSettingsDao dao = new OrgSettingsDao(ctx, getDataAccess());
				FidoSettings settings = dao.loadSettings(RequestContext.getInstance().getOrgId(con), con);

				// Empty or missing timeouts keep the stored values. Non-numeric text throws and
				// ends as 403.
				if (regTimeout != null && !regTimeout.isEmpty()) {
					settings.setRegTimeout(Long.parseLong(regTimeout));
				}

				if (threadSleep != null && !threadSleep.isEmpty()) {
					settings.setThreadSleep(Long.parseLong(threadSleep));
				}

				// An uploaded file is parsed and verified before it replaces the stored table of
				// contents.
				if (metaDataToc != null) {
					// parse uploaded Meta Data TOC
					JsonObject jo = FidoMetadataTocParser.parseAndVerifyToc(metaDataToc, false);
					settings.setMetaDataToc(metaDataToc);
					settings.setLastUpdate(new Date());

					if (mdUpdateInterval == 0) { // as indicated in TOC
						String nextUpdateDate = jo.getString("nextUpdate");
						SimpleDateFormat nextUpdateDf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
						settings.setNextUpdate(nextUpdateDf.parse(nextUpdateDate));
					} else { // as indicated by mdUpdateInterval
						Date nextUpdate = DateParser.computeNextUpdate(mdUpdateInterval.intValue());
						settings.setNextUpdate(nextUpdate);
					}

					Log.info("Successfully parsed uploaded FIDO Meta Data TOC");
				} else {
					// update nextUpdate property
					JsonObject jo = FidoMetadata.loadToc(con);
					if (jo != null) {
						if (mdUpdateInterval == 0) { // as indicated in TOC
							String nextUpdateDate = jo.getString("nextUpdate");
							SimpleDateFormat nextUpdateDf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
							settings.setNextUpdate(nextUpdateDf.parse(nextUpdateDate));
						} else { // as indicated by mdUpdateInterval
							// base calculation on last update or now
							Date lastUpdate = settings.getLastUpdate();
							// The interval counts from the last update, or from now when no update
							// has happened yet.
							if (lastUpdate == null) {
								lastUpdate = new Date();
							}
							Date nextUpdate = DateParser.computeNextUpdateFrom(lastUpdate, mdUpdateInterval.intValue());
							settings.setNextUpdate(nextUpdate);
						}
					}
				}

				List<String> invalidFields = new LinkedList<String>();

				// Each flag is stored exactly as getBoolean returned it.
				settings.setAllowEd25519(allowEd25519);
				settings.setAllowAttTypeNone(allowAttTypeNone);
				settings.setAllowAttTypeBasic(allowAttTypeBasic);
				settings.setAllowAttTypeAttCa(allowAttTypeAttCa);
				settings.setAllowAttTypeSelf(allowAttTypeSelf);
				settings.setAllowAttTypeAnnCa(allowAttTypeAnnCa);
				settings.setOnlyDevicesWithMD(onlyDevicesWithMD);
				settings.setOnlyFidoCertified(onlyFidoCertified);
				settings.setMdUpdateInterval(mdUpdateInterval);

				String userVerificationValue = null;
				// Codes 2 to 4 select a requirement, so 3 gives PREFERRED. Any other code, such as
				// 1, stores null and names the field for setNullFields.
				switch (userVerification) {
				case 2:
					userVerificationValue = UserVerificationRequirement.REQUIRED.getValue();
					break;
				case 3:
					userVerificationValue = UserVerificationRequirement.PREFERRED.getValue();
					break;
				case 4:
					userVerificationValue = UserVerificationRequirement.DISCOURAGED.getValue();
					break;
				default:
					invalidFields.add("userVerification"); // Invalid Parameter
					break;
				}
				settings.setUserVerification(userVerificationValue);

				String attConveyancePrefValue = null;
				// Codes 2 to 5 select a conveyance preference; other codes are handled as for
				// userVerification.
				switch (attConveyancePref) {
				case 2:
					attConveyancePrefValue = AttestationConveyance.NONE.getValue();
					break;
				case 3:
					attConveyancePrefValue = AttestationConveyance.INDIRECT.getValue();
					break;
				case 4:
					attConveyancePrefValue = AttestationConveyance.DIRECT.getValue();
					break;
				case 5:
					attConveyancePrefValue = AttestationConveyance.ENTERPRISE.getValue();
					break;
				default:
					invalidFields.add("attConveyancePref"); // Invalid Parameter
					break;
				}
				settings.setAttConveyancePref(attConveyancePrefValue);

				if (!invalidFields.isEmpty()) {
					settings.setNullFields(invalidFields.toArray(new String[0]));
				}

				// The settings are saved before the AAGUID list is written.
				dao.saveSettings(settings, con);

				FidoAaguidDao faDao = new FidoAaguidDao(ctx, getDataAccess());
				List<String> allowedAaguids = new LinkedList<String>();
				String allowedAaguidList = getParameter("allowedAaguids");
				if (allowedAaguidList != null) {
					// Entries are trimmed and lowercased, so " ABC, def " becomes "abc" and "def".
					String[] aaguids = allowedAaguidList.split(",");
					for (String a : aaguids) {
						allowedAaguids.add(a.trim().toLowerCase());
					}
				}
				// The submitted list is passed whole. When the parameter is absent, an empty list
				// is passed.
				faDao.saveAaguids(RequestContext.getInstance().getOrgId(con), allowedAaguids, con);
			} catch (Exception e) {
				Log.exception(e);
				// Any failure, including a bad number or an unparsable upload, is logged and
				// reported as 403.
				throw new RestException("User '" + session.getUserName() + "' is not allowed to update FIDO Settings.", 403);
			}
		}
		// a browser's form post is answered with the settings page
		if (serviceContext.isHtmlResponse()) {
			// Runs for both the metadata update and the form update.
			data.put("sendredirect", getRestPath());
		}
	}

	@Override
	protected void handleDelete(RequestContext ctx, Connection con) throws RestException {
		// Settings can be read and updated but not deleted.
		throw methodNotAllowedException();
	}

}
