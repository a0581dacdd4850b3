/*
 * Serves read-only FIDO authenticator metadata over GET in two ways. A two-segment path looks up a
 * single entry by an identifier. Any other path lists entries from the stored metadata table of
 * contents, narrowed by optional query filters. handleGet leaves exactly one of two keys in the
 * shared data map: "metadata" (a MetadataPayload, or Boolean.FALSE when nothing was found) or
 * "metadatalist" (a map of list rows plus summary values). getIndexPage then renders whichever key
 * is present into HTML from pattern files. POST, PUT and DELETE are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.FidoCredential;

public class FidoMetaDataHandler extends RestRequestHandler2 {

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1;
	}

	@Override
	protected void handleGet(RequestContext ctx, Connection con) throws SQLException, ServiceException, RestException {

		// look up the credential if requested
		FidoCredential cred = null;
		// Becomes true only for a "Credential/<id>" path whose credential's user identifier equals
		// the user name of the session's SecSign ID. That owner may then see the metadata without
		// holding the general metadata permission.
		boolean allowedForCredential = false;
		if (getPathParamCount() > 0 && getPathParamCount() == 2) {
			if ("Credential".equalsIgnoreCase(getPathParam(0))) {
				Long credId = getPathParamAsLong(1);
				cred = new FidoCredentialStore(ctx, getDataAccess()).findById(credId, con);
				// An unknown credential id answers with metadata=false and returns before any
				// permission check.
				if (cred == null) {
					Log.warn("Can't find meta data");
					data.put("metadata", Boolean.FALSE);
					return;
				}
				if (session.getSecSignIdName() != null
						&& cred.getUserIdentifier().equals(getSecSignId(session.getSecSignIdName(), true, ctx, con).getUserName())) {
					allowedForCredential = true;
				}
			}
		}
		// For two-segment paths, either credential ownership or the permission is enough. Every
		// other path fails here without the permission, and the list branch checks the same
		// permission again.
		if (!allowedForCredential
				&& !session.isAllowed("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", ctx, con)) {
			throw new RestException("User '" + session.getUserName() + "' is not allowed to get FIDO meta data info.", 403);
		}

		if (getPathParamCount() > 0 && getPathParamCount() == 2) {
			try {
				JsonObject tocPayload = null;
				// The first segment names the kind of identifier and the second segment carries
				// its value, for example "AAGUID/<aaguid>" or "AAID/<aaid>".
				if ("AAGUID".equalsIgnoreCase(getPathParam(0))) {
					tocPayload = FidoMetadata.findByAaguid(getPathParam(1), false, con);
				} else if ("AAID".equalsIgnoreCase(getPathParam(0))) {
					tocPayload = FidoMetadata.findByAaid(getPathParam(1), false, con);
				} else if ("AttestationCertificateKeyIdentifier".equalsIgnoreCase(getPathParam(0))) {
					tocPayload = FidoMetadata.findByAttestationKeyId(getPathParam(1), false, con);
				} else if ("Credential".equalsIgnoreCase(getPathParam(0))) {
					// A credential without an attestation certificate leaves tocPayload null, so
					// the response is the same not-found result as a failed lookup.
					if (cred != null && cred.getAttestationCertificate() != null) {
						tocPayload = FidoMetadata.findByAttestationKeyId(cred.getAttestationCertificate(), false, con);
					}
				} else {
					throw new RestException("Wrong Parameter", 400);
				}
				if (tocPayload != null) {
					data.put("metadata", new MetadataPayload(tocPayload));
				} else {
					Log.warn("Can't find meta data");
					data.put("metadata", Boolean.FALSE);
				}
			} catch (Exception ex) {
				// Every exception lands here and is rethrown as the same 400, including a lookup
				// failure and the 400 for an unknown first segment.
				Log.exception(ex);
				throw new RestException("Wrong Parameter", 400);
			}
		} else {

			if (!session.isAllowed("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", ctx, con)) {
				throw new RestException("User '" + session.getUserName() + "' is not allowed to get FIDO meta data info.", 403);
			}

			// collect filter and search attributes
			String name = getParameter("name");
			String protocolFamily = getParameter("protocol");
			String uvm = getParameter("uvm");
			String extension = getParameter("extension");
			String supportsBioEnroll = getParameter("supports-biometric-enrollment");
			String supportsCrenentialManagement = getParameter("supports-credential-management");
			String supportsUserVerification = getParameter("supports-built-in-user-verification");
			String certification = getParameter("certified");

			// prepare meta data list
			Map<String, Object> mdList = new HashMap<String, Object>();

			// retrieve metadata list if possible
			try {
				// When no table of contents is stored, "metadatalist" stays an empty map. An
				// exception is only logged, so rows added before the failure are still returned.
				JsonObject tocPayload = FidoMetadata.loadToc(con);
				if (tocPayload != null) {

					// When no query parameter is set, every entry is listed. The MetadataPayload
					// and statement are built only when some filter needs them.
					JsonArray entries = tocPayload.getArray("entries");

					// whether filter attributes are present
					boolean hasFilters = ((certification != null)
							|| (name != null)
							|| (protocolFamily != null)
							|| (uvm != null)
							|| (extension != null)
							|| (supportsBioEnroll != null)
							|| (supportsCrenentialManagement != null)
							|| (supportsUserVerification != null));

					// filter entries according to mandatory and optional filter attributes
					for (int i = 0; i < entries.size(); i ++) {

						// apply filters (if any)
						if (hasFilters) {

							// get metadata payload
							JsonObject mdEntry = entries.getJsonObject(i);
							MetadataPayload tmpMdPayload = new MetadataPayload(mdEntry);

							AuthenticatorMetadata mdStmt = tmpMdPayload.getMetadataStatement();

							// check protocol family
							if (protocolFamily != null) {
								// Protocol family must match whole, ignoring case. The uvm and
								// extension filters below are case-insensitive substring tests, so
								// uvm "finger" matches details containing "Fingerprint".
								if (!protocolFamily.equalsIgnoreCase(mdStmt.getProtocolFamily()))
									continue;
							}

							// check user verification matcher
							if (uvm != null) {
								String uvd = mdStmt.getUserVerificationDetails();
								if (!uvd.toLowerCase().contains(uvm.toLowerCase()))
									continue;
							}

							// check Extension
							if (extension != null) {
								String ext = mdStmt.getExtensions();
								if (!ext.toLowerCase().contains(extension.toLowerCase()))
									continue;
							}

							// check supports biometric enrollment
							if (supportsBioEnroll != null) {
								// These three capability filters compare the parameter, ignoring
								// case, with the statement's value as a string.
								if (!supportsBioEnroll.equalsIgnoreCase(mdStmt.getBioEnrollment()))
									continue;
							}

							// check supports credential management
							if (supportsCrenentialManagement != null) {
								if (!supportsCrenentialManagement.equalsIgnoreCase(mdStmt.getCredentialManagement()))
									continue;
							}

							// check supports user verification
							if (supportsUserVerification != null) {
								if (!supportsUserVerification.equalsIgnoreCase(mdStmt.getUserVerification()))
									continue;
							}

							// check certification
							if (certification != null) {
								// Each level accepts that level or any higher one, so "l2" keeps
								// entries certified at l2plus or l3. A value matching none of
								// these names, such as "l4", filters nothing.
								if (certification.equalsIgnoreCase("any") && !tmpMdPayload.hasFidoCertified()) {
									continue;
								} else if (certification.equalsIgnoreCase("l1") && !tmpMdPayload.hasLevel1OrHigher()) {
									continue;
								} else if (certification.equalsIgnoreCase("l1plus") && !tmpMdPayload.hasLevel1PlusOrHigher()) {
									continue;
								} else if (certification.equalsIgnoreCase("l2") && !tmpMdPayload.hasLevel2OrHigher()) {
									continue;
								} else if (certification.equalsIgnoreCase("l2plus") && !tmpMdPayload.hasLevel2PlusOrHigher()) {
									continue;
								} else if (certification.equalsIgnoreCase("l3") && !tmpMdPayload.hasLevel3OrHigher()) {
									continue;
								} else if (certification.equalsIgnoreCase("l3plus") && !tmpMdPayload.hasLevel3PlusOrHigher()) {
									continue;
								}
							}

							// check metadata name
							if (name != null) {
								// Only one identifier is tested, picked in the order aaid, aaguid,
								// key identifiers, and that test is case-sensitive. The
								// description test ignores case, so matching either one keeps the
								// entry.
								boolean nameFound = false;
								JsonObject mdi = entries.getJsonObject(i);

								if (mdi.has("aaid")) {
									if (mdi.getString("aaid").contains(name))
										nameFound = true;
								} else if (mdi.has("aaguid")) {
									if (mdi.getString("aaguid").contains(name))
										nameFound = true;
								} else if (mdi.has("attestationCertificateKeyIdentifiers")) {
									// Key identifiers are matched against the list's string form,
									// so a name that is part of any single identifier is found.
									String certKeys = mdi.getArray("attestationCertificateKeyIdentifiers").getValues().toString();
									if (certKeys.contains(name))
										nameFound = true;
								}

								String desc = mdi.getObject("metadataStatement").getString("description");
								if (desc.toLowerCase().contains(name.toLowerCase()))
									nameFound = true;

								if (!nameFound)
									continue;
							}
						}

						// determine identifier and its URL encoded form
						String mdIdentifier = null;
						String mdIdentifierUrlEncoded = null;
						// Builds the display identifier and the relative link path for each row.
						// In an AAID, '#' becomes "%23", so "ABCD#1234" yields "AAID/ABCD%231234".
						// For key identifiers, the display shows the whole list but the link uses
						// only the first one. An entry with none of the three keys gets null for
						// both.
						JsonObject mdEntry = entries.getJsonObject(i);
						if (mdEntry.has("aaid")) {
							mdIdentifier = mdEntry.getString("aaid");
							mdIdentifierUrlEncoded = "AAID/" + mdIdentifier.replace("#", "%23");
						} else if (mdEntry.has("aaguid")) {
							mdIdentifier = mdEntry.getString("aaguid");
							mdIdentifierUrlEncoded = "AAGUID/" + mdIdentifier;
						} else if (mdEntry.has("attestationCertificateKeyIdentifiers")) {
							mdIdentifier = mdEntry.getArray("attestationCertificateKeyIdentifiers").getValues().toString();
							mdIdentifierUrlEncoded = "AttestationCertificateKeyIdentifier/" + (String) mdEntry.getArray("attestationCertificateKeyIdentifiers").getValues().get(0);
						}

						Map<String, String> entry = new HashMap<String, String>();
						entry.put("identifier", mdIdentifier);
						entry.put("identifierUrlEncoded", mdIdentifierUrlEncoded);
						// Rows are keyed by the entry's index in the table of contents, so
						// filtering leaves gaps, for example keys "0" and "3".
						entry.put("description", mdEntry.getObject("metadataStatement").getString("description"));

						// add entry to list
						mdList.put(String.valueOf(i), entry);
					}

					// append additional data
					mdList.put("overallResultCount", String.valueOf(mdList.size()));
					// The count was taken before any summary key was added, so it counts rows
					// only: five matches give "5". The maximum length copies that same value.
					mdList.put("resultListMaxLen", mdList.get("overallResultCount"));

					// The header counts all entries in the table of contents, not just the
					// matches, and quotes its "no" field.
					String legalheader = "Meta data for " + tocPayload.getArray("entries").size() + " FIDO devices (MDS Version 3 No " + tocPayload.getString("no") + ").";

					if (tocPayload.has("legalHeader")) {
						legalheader += " " + tocPayload.getString("legalHeader");
					}

					mdList.put("legalheader", legalheader);
				}
			} catch (Exception ex) {
				Log.exception(ex);
			}

			// set data
			data.put("metadatalist", mdList);
		}
	}

	@Override
	public StringBuilder getIndexPage() {
		if (data.containsKey("metadata")) {
			// Boolean.FALSE marks a lookup that found nothing.
			if (data.get("metadata") instanceof Boolean) {
				return loadPattern("pattern/pattern_fido_metadata_notfound.html");
			}

			// get metadata statement
			MetadataPayload metadataPayload = (MetadataPayload) data.get("metadata");
			AuthenticatorMetadata md = metadataPayload.getMetadataStatement();

			// initialize details pattern
			StringBuilder mdHtml = loadPattern("pattern/pattern_fido_metadata_details.html");

			// replace details attributes
			Map<String, String> attrMap = new HashMap<>();
			attrMap.put("%aaid%", md.getAaid());
			attrMap.put("%aaguid%", md.getAaguid());
			attrMap.put("%attestationCertificateKeyIdentifiers%", md.getAttestationCertificateKeyIdentifiers());
			attrMap.put("%description%", md.getDescription());
			attrMap.put("%protocolFamily%", md.getProtocolFamily().toUpperCase());
			attrMap.put("%authenticatorVersion%", md.getAuthenticatorVersion());
			attrMap.put("%authenticationAlgorithms%", md.getAuthenticationAlgorithms());
			attrMap.put("%publicKeyAlgAndEncodings%", md.getPublicKeyAlgAndEncodings());
			attrMap.put("%attestationTypes%", md.getAttestationTypes());
			attrMap.put("%keyProtection%", md.getKeyProtection());
			attrMap.put("%matcherProtection%", md.getMatcherProtection());
			attrMap.put("%cryptoStrength%", md.getCryptoStrength());
			attrMap.put("%attachmentHint%", md.getAttachmentHint());
			attrMap.put("%icon%", md.getIcon());
			// Line breaks in the verification details become HTML breaks so they still show in the
			// page.
			attrMap.put("%userVerificationDetails%", md.getUserVerificationDetails().replace("\n", "<br>"));
			attrMap.put("%isKeyRestricted%", md.getKeyRestricted());
			attrMap.put("%isFreshUserVerificationRequired%", md.getFreshUserVerificationRequired());
			attrMap.put("%tc%", md.getTcDisplaySummary());
			attrMap.put("%authenticatorGetInfo%", md.getAuthenticatorInfoJson());
			attrMap.put("%transports%", md.getTransports());
			attrMap.put("%extensions%", md.getExtensions());
			attrMap.put("%firmwareVersion%", md.getFirmwareVersion());
			attrMap.put("%versions%", md.getVersions());
			attrMap.put("%minPINLength%", md.getMinPinLength());
			attrMap.put("%pinUvAuthProtocols%", md.getPinUvAuthProtocols());
			attrMap.put("%certifications%", md.getCertificationLevels());
			attrMap.put("%remainingDiscoverableCredentials%", md.getRemainingDiscoverableCredentials());
			attrMap.put("%rk%", md.getResidentKeySupport());
			attrMap.put("%plat%", md.getPlatformDevice());
			attrMap.put("%clientPin%", md.getClientPin());
			attrMap.put("%up%", md.getUserPresence());
			attrMap.put("%uv%", md.getUserVerification());
			attrMap.put("%largeBlobs%", md.getLargeBlobs());
			attrMap.put("%ep%", md.getEnterpriseAttestation());
			attrMap.put("%bioEnroll%", md.getBioEnrollment());
			attrMap.put("%authnrCfg%", md.getAuthnrConfig());
			attrMap.put("%credMgmt%", md.getCredentialManagement());
			attrMap.put("%setMinPINLength%", md.getSetMinPinLength());
			attrMap.put("%alwaysUv%", md.getAlwaysUv());
			attrMap.put("%rogueListURL%", metadataPayload.getRogueListUrl());
			attrMap.put("%rogueListHash%", metadataPayload.getRogueListHash());
			StringUtils.replacePlaceholders(mdHtml, attrMap, false);

			// render status reports
			StringBuilder reports = new StringBuilder();
			List<StatusReport> statusReports = metadataPayload.getStatusReports();

			// Sorts the returned list in place by StatusReport's natural ordering. The index i
			// used below therefore numbers reports in sorted order, starting at 0.
			statusReports.sort(null);
			for (int i=0; i < statusReports.size(); i ++) {
				StatusReport sr = statusReports.get(i);
				StringBuilder report = loadPattern("pattern/pattern_fido_metadata_statusreport.html");
				Map<String, String> repAttr = new HashMap<>();
				repAttr.put("%statusReport%", String.valueOf(i));
				repAttr.put("%authenticatorStatus%", sr.getStatus());
				repAttr.put("%effectiveDate%", sr.getEffectiveDate());
				repAttr.put("%authenticatorVersion%", sr.getAuthenticatorVersion());
				repAttr.put("%certificate%", sr.getCertificate());
				repAttr.put("%url%", sr.getUrl());
				repAttr.put("%certificationDescriptor%", sr.getCertificationDescriptor());
				repAttr.put("%certificateNumber%", sr.getCertificateNumber());
				repAttr.put("%certificationPolicyVersion%", sr.getCertificationPolicyVersion());
				repAttr.put("%certificationRequirementsVersion%", sr.getCertificationRequirementsVersion());
				// Each report is filled from its own pattern copy. The joined HTML replaces the
				// single %statusReports% placeholder.
				StringUtils.fillPlaceholders(report, repAttr);
				reports.append(report);
			}
			StringUtils.replacePlaceholders(mdHtml, Collections.singletonMap("%statusReports%", reports.toString()), false);

			// render biometric status reports
			reports = new StringBuilder();
			List<MetadataStatement> bioStatusReports = metadataPayload.getBiometricStatusReports();

			// When there are no biometric reports, the placeholder is replaced by an empty string.
			if (bioStatusReports != null) {
				for (int i=0; i < bioStatusReports.size(); i ++) {
					MetadataStatement bsr = bioStatusReports.get(i);
					StringBuilder report = loadPattern("pattern/pattern_fido_metadata_biometricstatusreport.html");
					Map<String, String> repAttr = new HashMap<>();
					repAttr.put("%statusReport%", String.valueOf(i));
					repAttr.put("%certLevel%", bsr.getCertLevel());
					repAttr.put("%effectiveDate%", bsr.getEffectiveDate());
					repAttr.put("%modality%", bsr.getModality());
					repAttr.put("%certificationDescriptor%", bsr.getCertificationDescriptor());
					repAttr.put("%certificateNumber%", bsr.getCertificateNumber());
					repAttr.put("%certificationPolicyVersion%", bsr.getCertificationPolicyVersion());
					repAttr.put("%certificationRequirementsVersion%", bsr.getCertificationRequirementsVersion());
					StringUtils.fillPlaceholders(report, repAttr);
					reports.append(report);
				}
			}
			StringUtils.replacePlaceholders(mdHtml, Collections.singletonMap("%biometricStatusReports%", reports.toString()), false);

			// Applies the main attributes a second time after both report blocks are inserted. Any
			// of those placeholders inside the inserted report HTML are filled too.
			StringUtils.replacePlaceholders(mdHtml, attrMap, false);

			return mdHtml;
		}

		if (data.containsKey("metadatalist")) {
			// The list rows and summary values are rendered by the shared overview-list builder.
			StringBuilder html = buildOverviewList((Map<String, Object>) data.get("metadatalist"), "fido_metadata", true);
			return html;
		}

		// Null when handleGet stored neither key.
		return null;
	}

	@Override
	protected void handlePostOrPut(RequestContext ctx, Connection con) throws RestException {
		// Metadata is read-only here, so every write method is refused.
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext ctx, Connection con) throws RestException {
		throw methodNotAllowedException();
	}

}
