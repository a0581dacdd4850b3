/*
 * Serves the FIDO conformance test endpoint, which has an admin dashboard side and a WebAuthn
 * test-server side. GET requests from an authenticated user with the startConformanceTest
 * permission do three things: they switch testing on or off, fetch the conformance metadata TOCs,
 * or list registered test devices. POST/PUT requests accept an uploaded metadata zip or run the
 * four register/authenticate steps of the test tool. Static fields hold the on/off flag, the
 * interop company name, the request log and the users created during testing, so every request and
 * every handler instance shares them. The log that POST/PUT builds is rendered as HTML by
 * getIndexPage, and disabling testing deletes the test users and clears the log.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

/**
 * Every piece of state lives in static fields, so enabling testing in one request affects all
 * later requests until another request toggles it back.
 */
public class FidoConformanceTestHandler extends RestRequestHandler2 {
    /**
     * Gates every POST/PUT and the interop GET path; flipped only by the "enable" GET parameter.
     */
    private static boolean conformanceTestingEnabled;

    /**
     * Set by the "interopcompname" GET parameter and shown on both the interop page and the
     * dashboard; null renders as "Not Set".
     */
    private static String interopCompanyName;

    /**
     * One map per POST/PUT request, keyed by template placeholders (%date%, %path%, %req%,
     * %error%, %res%), filled in handlePostOrPut and read in getIndexPage.
     */
    private static ConcurrentLinkedQueue<Map<String, String>> logEntries = new ConcurrentLinkedQueue<Map<String, String>>();

    /**
     * Names of SecSignIDs created by "Start Register", so disabling testing can delete them even
     * if no credential was stored for them.
     */
    private static Collection<String> createdUserNames = new ConcurrentLinkedQueue<>();

    @Override
	protected Set<Integer> getAllowedRequestTypes() {
        // The allowed request types are those in ROLES_134.
        return ROLES_134;
    }

	@Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException {
        // Deletion is not part of this endpoint, so every DELETE is rejected.
        throw methodNotAllowedException();
    }

	@Override
    protected void handleGet(RequestContext requestContext, Connection connection) throws SQLException, SessionExpiredException, RestException {

        // A first path segment of "interoptest" skips authentication but still needs testing to be
        // enabled; every other GET needs a logged-in session with the permission.
        if (!isInteropTest()) {
        	authenticate(requestContext, connection);

    		if (!session.hasPermission("welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest", requestContext, connection)) {
    			throw new RestException("User '" + session.getUserName() + "' is not allowed to start the FIDO conformance test.", 403);
    		}
    	} else if (!conformanceTestingEnabled) {
			throw new RestException("FIDO conformance testing is not enabled in the dashboard.");
		} else {
			// Authentication for interop testing isn't required
			return;
		}

        // Exactly one path segment equal to "DeviceList", in any letter case, takes this branch;
        // getIndexPage checks the same condition to render the list.
        if (getPathParamCount() > 0 && getPathParamCount() == 1 && getPathParam(0).equalsIgnoreCase("DeviceList")) {
        	FidoCredentialStore store =  new FidoCredentialStore(requestContext, getDataAccess());
			try {
				data = store.getDeviceList(connection);
	        } catch (Exception e) {
	        	Log.exception(e);
	            throw new RestException("User '" + session.getUserName() + "' is not allowed to get FIDO conformance test credentials.", 403);
	        }
        } else {
            // The company name is stored before the enable/download branches, so it can be
            // combined with either in the same request.
            if (hasParameter("interopcompname")) {
				interopCompanyName = getParameter(new String[]{"interopcompname"});
			}

            // "enable" is a toggle: its value is ignored, and each request carrying it flips the
            // flag.
            if (hasParameter("enable")) {
            	if (conformanceTestingEnabled) {
            		Log.info("Disabling FIDO Conformance Testing");
            		try {
        	        	FidoCredentialStore store =  new FidoCredentialStore(requestContext, getDataAccess());
        	        	SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, getDataAccess());

						// On disable, data is removed for the owner of each stored credential.
						// Each deletion has its own catch, so one failing owner does not stop the
						// rest.
						List<FidoCredential> registeredCredentials = store.getAllCredentials(connection);
						for (FidoCredential fc : registeredCredentials) {
							try {
								SecSignID secSignId = secSignIdDao.findByName(fc.getSecSignIdName(), connection);
								getSignMeService().deleteSecSignIdData(secSignId.getName(), getEffectiveOrgId(), false, false, null, connection);
							} catch (Exception e) {
								Log.exception(e);
							}
						}

						// Users created by Start Register are removed even if they never finished
						// registration. An error here ends the loop, which the outer catch only
						// logs.
						for (String userName : createdUserNames) {
							getSignMeService().deleteSecSignIdData(userName, getEffectiveOrgId(), false, false, null, connection);
						}
					} catch (Exception e) {
						Log.exception(e);
					}

            		// The queues are cleared whether or not the deletions succeeded.
            		createdUserNames.clear();
            		logEntries.clear();
            	} else {
            		Log.info("Enabling FIDO Conformance Testing");
            	}

            	// The flag is flipped after the cleanup, so during a disable it is still true
            	// while the deletions run.
            	conformanceTestingEnabled = !conformanceTestingEnabled;
            } else if (hasParameter("downloadmetadata")) {
            	// Download new "Test Meta Data" for Conformance Testing
            	try {
                	ConnectionSettings connectionSettings = new ConnectionSettings(requestContext);
                	int tlsMinVersionMinor = requestContext.getServerSettings().getTlsMinVersionMinor();
                	int tlsMaxVersionMinor = requestContext.getServerSettings().getTlsMaxVersionMinor();

            		// The organisation's base URL is sent to the metadata service as this server's
            		// endpoint.
            		String baseUrl = OrgConfigService.getBaseUrl(getEffectiveOrgId());

            		// Request endpoints
                	Map<String, String> requestMap = new HashMap<String, String>();
                	requestMap.put("endpoint", baseUrl + "/rest/v2/FIDOConformanceTest");
                	// The service URL comes from the "fido.conformance.url" config key, falling
                	// back to the default in the code. The body is a JSON object holding only
                	// "endpoint".
                	HttpResponse httpResponse = HttpClient.request(RequestContext.getInstance().getConfig().get("fido.conformance.url", "https://mds3.certinfra.fidoalliance.org/getEndpoints"), "POST", null, JsonUtil.toJson(requestMap).getBytes(), "application/json", false, false, connectionSettings, tlsMinVersionMinor, tlsMaxVersionMinor, null, false);
            		JsonObject endpointsJson = JsonParser.parseBytes(httpResponse.getData());

            		// Any status other than "ok" aborts. The thrown RestException is caught below
            		// and rethrown with its message.
            		if (!endpointsJson.getString("status").equals("ok")) {
            			throw new RestException("Can't download meta data: " + endpointsJson);
            		}

            		List<String> urls = endpointsJson.getArray("result").toList();
            		Log.info(urls.toString());

            		// Download MDS3 entries and only import successfully parsed entries
            		List<JsonObject> invalidTest = new LinkedList<JsonObject>();
            		// Each returned URL is fetched and checked on its own, so one bad TOC does not
            		// stop the others.
            		for (String url : urls) {
            			HttpResponse tocResponse = null;
            			try {
                    		tocResponse = HttpClient.get(url, false, connectionSettings, tlsMinVersionMinor, tlsMaxVersionMinor, false);

                    		// The second argument is true here, unlike any other call in this
                    		// handler. Parse or verification failures land in the catch below.
                    		JsonObject jwt = FidoMetadataTocParser.parseAndVerifyToc(tocResponse.getData(), true);

                        	JsonArray entries = jwt.getArray("entries");
                        	Log.info("Successfully parsed and verified FIDO meta data for conformance test with " + entries.size() + " entries.");

                        	// Each TOC that parses and verifies is passed to FidoMetadata in URL
                        	// order.
                        	FidoMetadata.setConformanceToc(jwt);
                        } catch (Exception e) {
                        	Log.exception(e);
                        	// A TOC that downloaded but failed verification still has its claims
                        	// recorded, read by IdToken. A failed download leaves tocResponse null
                        	// and adds nothing.
                        	if (tocResponse != null) {
                        		invalidTest.add(new IdToken(new String(tocResponse.getData())).getClaims());
                        	}
                        }
            		}

                	Log.info("Setting " + invalidTest.size() + " invalid FIDO meta data TOCs.");
            		// The invalid list is always set, even when empty, after all URLs are
            		// processed.
            		FidoMetadata.setInvalidEntries(invalidTest);

                } catch (Exception e) {
                	Log.exception(e);
                	throw new RestException("Can't download meta data: " + e.getMessage());
                }
            } else {
				// A GET with no recognised parameter sets an empty map as data.
				data = new HashMap<>();
			}
        }
    }

    @Override
    protected void handlePostOrPut(RequestContext requestContext, Connection connection) throws RestException {
		// Every POST/PUT, including metadata upload, is refused while testing is off.
		if (!conformanceTestingEnabled) {
			throw new RestException("FIDO conformance testing is not enabled in the dashboard.");
		}

		if (getPathParamCount() > 0 && getPathParamCount() == 1 && "UploadMetaData".equalsIgnoreCase(getPathParam(0))) {
			try {
				// Upload needs the same session and permission as the dashboard GET.
				// RestExceptions pass through unchanged, and any other failure becomes a generic
				// upload error.
				authenticate(requestContext, connection);

				if (!session.hasPermission("welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest", requestContext, connection)) {
					throw new RestException("User '" + session.getUserName() + "' is not allowed to upload FIDO conformance test meta data.", 403);
				}
			} catch (RestException e) {
				throw e;
			} catch (Exception e) {
				Log.exception(e);
				throw new RestException("Can't upload metadata: " + e);
			}

			try {
				// The zip is expected in the multipart field "metaDataTocFile"; a missing field
				// becomes a RestException.
				HttpResponse httpResponse = getRequestParams().getUploadedFile("metaDataTocFile");
				if (httpResponse == null) {
					throw new RestException("No test meta data selected for upload");
				}

				byte[] metaDataZip = httpResponse.getData();
				Log.info("Uploading Test Meta Data with size " + ArrayUtil.length(metaDataZip));

				List<JsonObject> entries = new LinkedList<JsonObject>();
		        // Each non-directory entry should hold one metadata statement as JSON.
		        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(metaDataZip));
		        ZipEntry zipEntry;
		        while((zipEntry = zis.getNextEntry()) != null){
		        	Log.info("Reading entry: " + zipEntry.getName() + " with size " + zipEntry.getSize());

			        // getSize returns -1 when the zip header gives no size, so such entries are
			        // still read; only entries declared as empty are skipped.
			        if (!zipEntry.isDirectory() && zipEntry.getSize() != 0) {
				        ByteArrayOutputStream zipEntryContent = new ByteArrayOutputStream();
				        byte[] data = new byte[16384];
				        int count;
				        // Reads the current entry in 16 KiB chunks until the zip stream reports
				        // its end.
				        while ((count = zis.read(data, 0, data.length)) != -1) {
				        	zipEntryContent.write(data, 0, count);
				        }
				        byte[] metaDataStmtBin = zipEntryContent.toByteArray();

						JsonObject mds = JsonParser.parseBytes(metaDataStmtBin);
						String aaguid = mds.getString("aaguid");
						// Wraps the raw statement as {"aaguid": ..., "metadataStatement": ...},
						// taking aaguid from the statement itself, so each entry has the same
						// shape as a TOC entry.
						JsonObject json = JsonParser.parse("{\"aaguid\":\"" + aaguid + "\",\"metadataStatement\":" + new String(metaDataStmtBin) + "}");
						entries.add(json);
	        		}
		       }

		       Log.info("Successfully read " + entries.size() + " test meta data entries from the metadata.zip");
		       // The parsed entries are handed over only after the whole zip has been read; a
		       // parse error in any entry aborts the upload with none of them set.
		       FidoMetadata.setExtraEntries(entries);
			} catch (IOException | JsonException e) {
				Log.exception(e);
				throw new RestException("Can't upload metadata: " + e);
			}

			// Upload requests are not written to the request log.
			return;
		}

        // The test-server branches below need no authentication; each call adds exactly one log
        // entry, whether it succeeds or fails.
        Map<String, String> logData = new HashMap<>();
		try {
        	// The request host serves as the relying-party id and name for the WebAuthn calls.
        	String serviceInfo = getRequestParams().getHost();

        	// With no path segment nothing is processed, but a log entry is still added with
        	// whatever data holds.
        	if (getPathParamCount() > 0) {
        		JsonObject jsonReq = getRequestParams().getJsonBody();
        		Log.info("Received JSON: " + jsonReq);
        		logData.put("%date%", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        		// This placeholder text is replaced by a readable step name once a branch matches.
        		logData.put("%path%", getPathParam(0) + "/" + getPathParam(1));
        		logData.put("%req%", jsonReq.toString().trim());

        		if (getPathParamCount() == 2 && "attestation".equalsIgnoreCase(getPathParam(0)) && "options".equalsIgnoreCase(getPathParam(1))) {
        			// Start Register

        			logData.put("%path%", "Start Register");
        			String userName = jsonReq.getString("username");
        			String displayName = jsonReq.getString("displayName");

        			FidoCredentialStore fidoCredentialStore = new FidoCredentialStore(requestContext, getDataAccess());
        			// The user is looked up before the parameter check, so a missing username
        			// reaches getSecSignId as null.
        			SecSignID ssid = getSecSignId(userName, false, requestContext, connection);

		        	if (!jsonReq.has("username") || !jsonReq.has("displayName")) {
						throw new IllegalArgumentException("missing required parameters");
					}

		        	String attestationConveyance = jsonReq.getString("attestation");
		        	AttestationConveyance aConv = null;
		        	if (attestationConveyance != null) {
		        		aConv = AttestationConveyance.fromValue(attestationConveyance);
					}

		        	JsonObject authSelectionJson = jsonReq.getObject("authenticatorSelection");
		        	AuthenticatorSelectionCriteria authSelection = null;
		        	if (authSelectionJson != null) {
		        		UserVerificationRequirement uv = null;
						if (authSelectionJson.has("userVerification")) {
							uv = UserVerificationRequirement.fromValue(authSelectionJson.getString("userVerification"));
						}

		        		Boolean requireResidentKey = null;
						if (authSelectionJson.has("requireResidentKey")) {
							// Boolean.valueOf is true only for "true", ignoring letter case; any
							// other string, or a missing one, gives false.
							requireResidentKey = Boolean.valueOf(authSelectionJson.getString("requireResidentKey"));
						}

		        		String residentKey = null;
		        		if (authSelectionJson.has("residentKey")) {
							residentKey = authSelectionJson.getString("residentKey");
						}

		        		AuthenticatorAttachment attachment = null;
		        		if(authSelectionJson.has("authenticatorAttachment")) {
		        			attachment = AuthenticatorAttachment.fromValue(authSelectionJson.getString("authenticatorAttachment"));
						}

		        		// Fields absent from the request stay null in the criteria.
		        		authSelection = new AuthenticatorSelectionCriteria(attachment, requireResidentKey, residentKey, uv);
					}

					// Unknown usernames get a new SecSignID on the fly, and the name is remembered
					// for deletion when testing is disabled.
					if (ssid == null) {
						getSignMeService().createSecSignId(userName, getEffectiveOrgId(), null, false, null, false, null, false, null, connection);
						createdUserNames.add(userName);
						ssid = getSecSignId(userName, true, requestContext, connection);
					} else {
						Log.info("SecSignID " + userName + " already exists.");
					}

        			// Only the "publicKey" part of the registration options is returned, as the
        			// test tool expects the bare options object.
        			data = (Map<String, Object>) WebAuthnService.startRegistration(serviceInfo, serviceInfo, ssid, userName, displayName, null, authSelection, aConv, null, fidoCredentialStore, true, connection).toMap().get("publicKey");

        			Map<String, String> user = (Map<String, String>) data.get("user");
                	// The user id, challenge and excluded credential ids go through Base64Codec's
                	// base64url helpers and toUnpaddedString, so the client gets them in that
                	// form.
                	user.put("id", Base64Codec.toUnpaddedString(Base64Codec.parseBase64Url(Base64Codec.toBase64Url(user.get("id")))));

                	data.put("challenge", Base64Codec.toUnpaddedString(Base64Codec.parseBase64Url(Base64Codec.toBase64Url((String) data.get("challenge")))));
        			if (data.containsKey("excludeCredentials")) {
        				for (Map<String, String> entry : (List<Map<String, String>>) data.get("excludeCredentials")) {
            				entry.put("id", Base64Codec.toUnpaddedString(Base64Codec.parseBase64Url(Base64Codec.toBase64Url(entry.get("id")))));
                		}
        			}

        			// Extensions are echoed back unchanged from the request rather than produced
        			// by the service.
        			if (jsonReq.has("extensions")) {
        				data.put("extensions", jsonReq.getObject("extensions").toMap());
        			}

        			// status "ok" and an empty errorMessage are added to every successful
        			// response.
        			data.put("status", "ok");
        			data.put("errorMessage", "");
            		Log.info("Sending Result: " + data);
        		} else if (getPathParamCount() == 2
        				&& "attestation".equalsIgnoreCase(getPathParam(0))
        				&& "result".equalsIgnoreCase(getPathParam(1))) {
        			// Finish Register

        			logData.put("%path%", "Finish Register");
        			JsonObject response = jsonReq.getObject("response");

                	// The response object is fetched before this check, so a missing "response"
                	// throws on the has calls; either way the outer catch reports a failure.
                	if (!jsonReq.has("response")
                			|| !jsonReq.has("id")
                			|| !jsonReq.has("type")
                			|| !response.has("clientDataJSON")
                			|| !response.has("attestationObject")) {
    					throw new IllegalArgumentException("missing required parameters");
    				}

                	String credentialId = jsonReq.getString("id");
                	String type = jsonReq.getString("type");

                	if (credentialId == null) {
                		throw new IllegalArgumentException("credentialId is null");
                	}

                	if(!"public-key".equals(type)) {
                		throw new IllegalArgumentException("type is not public-key");
                	}

                	// clientDataJSON arrives base64url-encoded and is passed on decoded, while
                	// attestationObject is passed in its encoded form.
                	String clientDataJSON = new String(Base64Codec.decode(Base64Codec.parseBase64Url(response.getString("clientDataJSON"))));
                	String attestationObject = response.getString("attestationObject");

                	JsonObject clientDataJSONJson = JsonParser.parse(clientDataJSON);
                	String challenge = clientDataJSONJson.getString("challenge");

                	// The challenge is decoded and re-encoded with Base64Codec.encode to get the
                	// form in which the stored credential's challenge is looked up.
                	byte[] challengeBytes = Base64Codec.decode(Base64Codec.parseBase64Url(challenge));

        			FidoCredentialStore fidoCredentialStore = new FidoCredentialStore(requestContext, getDataAccess());
        			List<FidoCredential> storedCreds = fidoCredentialStore.findByChallenge(Base64Codec.encode(challengeBytes), connection);
        			// The first credential whose challenge matches decides which SecSignID the
        			// registration belongs to. If no credential matches, get(0) throws and the
        			// request is reported as failed.
        			FidoCredential storedCred = storedCreds.get(0);

                	SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, getDataAccess());
        			SecSignID secSignID = secSignIdDao.findByName(storedCred.getSecSignIdName(), connection);

                    WebAuthnService.finishRegistration(secSignID, credentialId, clientDataJSON, attestationObject, fidoCredentialStore, connection);

        			data.put("status", "ok");
        			data.put("errorMessage", "");
            		Log.info("Sending Result: " + data);
        		} else if (getPathParamCount() == 2
        				&& "assertion".equalsIgnoreCase(getPathParam(0))
        				&& "options".equalsIgnoreCase(getPathParam(1))) {
        			// Start Authenticate

        			logData.put("%path%", "Start Authenticate");
        			String userName = jsonReq.getString("username");
        			// displayName is read but the value is not used.
        			jsonReq.getString("displayName");

        			FidoCredentialStore fidoCredentialStore = new FidoCredentialStore(requestContext, getDataAccess());
        			SecSignID ssid = getSecSignId(userName, false, requestContext, connection);

		        	if (!jsonReq.has("username")) {
						throw new IllegalArgumentException("missing required parameters");
					}

					// Authentication needs an existing SecSignID; users are not created here.
					if (ssid == null) {
		    			throw new IllegalArgumentException("SecSign" + " ID does not exist");
					}

		        	UserVerificationRequirement uv = null;
		        	if (jsonReq.has("userVerification")) {
		        		uv = UserVerificationRequirement.fromValue(jsonReq.getString("userVerification"));
		        	}

        			// Only the "publicKey" options are returned, and the challenge and allowed
        			// credential ids get the same re-encoding as during registration.
        			data = (Map<String, Object>) WebAuthnService.startAuthentication(serviceInfo, ssid, null, uv, fidoCredentialStore, connection).toMap().get("publicKey");
                	data.put("challenge", Base64Codec.toUnpaddedString(Base64Codec.parseBase64Url(Base64Codec.toBase64Url((String) data.get("challenge")))));
                	if (data.containsKey("allowCredentials")) {
                		for (Map<String, String> entry : (List<Map<String, String>>) data.get("allowCredentials")) {
                    		entry.put("id", Base64Codec.toUnpaddedString(Base64Codec.parseBase64Url(Base64Codec.toBase64Url(entry.get("id")))));
                    	}
                	}

        			if (jsonReq.has("extensions")) {
        				data.put("extensions", jsonReq.getObject("extensions").toMap());
        			}

			        data.put("status", "ok");
        			data.put("errorMessage", "");
            		Log.info("Sending Result: " + data);
        		} else if (getPathParamCount() == 2
        				&& "assertion".equalsIgnoreCase(getPathParam(0))
        				&& "result".equalsIgnoreCase(getPathParam(1))) {
        			// Finish Authenticate

        			logData.put("%path%", "Finish Authenticate");
        			JsonObject response = jsonReq.getObject("response");

                	if (!jsonReq.has("response")
                			|| !jsonReq.has("id")
                			|| !jsonReq.has("type")
                			|| !response.has("clientDataJSON")
                			|| !response.has("authenticatorData")
                			|| !response.has("signature")
                			|| !response.has("userHandle")) {
    					throw new IllegalArgumentException("missing required parameters");
    				}

                	// getString("type") is called without a null check, so a non-string type fails
                	// through the outer catch.
                	if (!jsonReq.getString("type").equals("public-key")) {
    					throw new IllegalArgumentException("type is not public-key");
    				}

                	FidoCredentialStore fidoCredentialStore = new FidoCredentialStore(requestContext, getDataAccess());
                	String clientDataJSON = new String(Base64Codec.decode(Base64Codec.parseBase64Url(response.getString("clientDataJSON"))));

                	JsonObject clientDataJSONJson = JsonParser.parse(clientDataJSON);
                	String challenge = clientDataJSONJson.getString("challenge");

                	byte[] challengeBytes = Base64Codec.decode(Base64Codec.parseBase64Url(challenge));
                	String authenticatorData = response.getString("authenticatorData");
                	String signature = response.getString("signature");
                	String userHandle = response.getString("userHandle");

                	// A null getString result together with a JSON object value means userHandle
                	// was sent as an object, not as a string.
                	if (userHandle == null && response.get("userHandle") instanceof JsonObject) {
                		throw new IllegalArgumentException("UserHandle has wrong type");
                	}

        			// As with registration, the owner comes from the first credential whose stored
        			// challenge matches the one in clientDataJSON.
        			List<FidoCredential> storedCreds = fidoCredentialStore.findByChallenge(Base64Codec.encode(challengeBytes), connection);
        			FidoCredential storedCred = storedCreds.get(0);

                	SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, getDataAccess());
        			SecSignID secSignID = secSignIdDao.findByName(storedCred.getSecSignIdName(), connection);

        			// The credential id from the request is passed unchanged; verification of
        			// signature and authenticator data happens inside finishAuthentication.
        			WebAuthnService.finishAuthentication(secSignID, jsonReq.getString("id"), clientDataJSON, authenticatorData, signature, userHandle, fidoCredentialStore, connection);

			        data.put("status", "ok");
        			data.put("errorMessage", "");
            		Log.info("Sending Result: " + data);
        		} else {
        			// Unmatched paths change nothing and are still logged with "ok" as the error
        			// field.
        			Log.error("No URL Parameter!");
        		}
        	}
        } catch (Exception e) {
			logData.put("%error%", "failed");
			Log.exception(e);
			data = new HashMap<>();
			data.put("status", "failed");
			data.put("errorMessage", e.toString());
		}

		// Only the catch sets %error% beforehand, so every other outcome is logged as "ok".
		if (!logData.containsKey("%error%")) {
			logData.put("%error%", "ok");
		}

		// The response is logged as JSON after the error handling, so the log shows exactly what
		// the client received.
		logData.put("%res%", JsonUtil.toJson(data));
		logEntries.add(logData);
    }

    /**
     * Determines whether the current request is a partial or full part of an interop test.
     * @return Is interop test  or not
     */
    private boolean isInteropTest() {
    	// True when the first path segment is "interoptest", ignoring letter case; with no path
    	// segments it is false.
    	return (getPathParamCount() >= 1) && "interoptest".equalsIgnoreCase(getPathParam(0));
	}

    @Override
    public TemplatePage getTemplatePage(RequestContext request, Connection connection) {
		// Interop requests get the public conformance page with the stored company name;
		// everything else gets the admin dashboard.
		if (isInteropTest()) {
			return new FidoConformancePage(interopCompanyName, serviceContext, connection);
		} else {
			return new AdminDashboardPage(serviceContext, connection);
		}
    }

    @Override
    public StringBuilder getIndexPage() {
    	// The device list fetched by handleGet is rendered as an overview table instead of the
    	// test page.
    	if (getPathParamCount() > 0 && getPathParamCount() == 1 && getPathParam(0).equalsIgnoreCase("DeviceList")) {
    		return buildOverviewList(data, "fidoconformancetestdevice", true);
    	}

		String baseUrl = OrgConfigService.getBaseUrl(getEffectiveOrgId());

		StringBuilder template = loadPattern("pattern/pattern_fido_conformance_test.html");

		String log = "";
		// Each log entry fills its own copy of the entry pattern, with all values HTML-escaped,
		// because they hold raw client requests and responses.
		for (Map<String, String> logData : logEntries) {
			StringBuilder logTemplate = loadPattern("pattern/pattern_fido_conformance_test_log_entry.html");
			Map<String, String> logHtml = new HashMap<String, String>();
			for (Map.Entry<String, String> logEntry : logData.entrySet()) {
				logHtml.put(logEntry.getKey(), escapeHtml(logEntry.getValue()));
			}
			StringUtils.replacePlaceholders(logTemplate, logHtml, false);
			log += logTemplate;
		}

		Map<String, String> templateData = new HashMap<String, String>();
		templateData.put("%log%", log);
		// The flags let the page show whether testing is on and whether downloaded or uploaded
		// metadata is present.
		templateData.put("%enabled%", Boolean.toString(conformanceTestingEnabled));
		templateData.put("%metadatadownloaded%", Boolean.toString(FidoMetadata.hasConformanceToc()));
		templateData.put("%metadatauploaded%", Boolean.toString(FidoMetadata.hasExtraEntries()));
		// The count reflects the log since the last disable, which clears it.
		templateData.put("%receivedRequests%", String.valueOf(logEntries.size()));
		templateData.put("%serverpath%", baseUrl + "rest/v2/FIDOConformanceTest");
		String companyName = "Not Set";
		if (interopCompanyName != null) {
			companyName = interopCompanyName;
		}
		templateData.put("%interopcompanyname%", escapeHtml(companyName));
		StringUtils.replacePlaceholders(template, templateData, false);

		return template;
    }

    /**
     * Replaces the five HTML-special characters with entities; for example "a<b & 'c'" becomes
     * "a&lt;b &amp; &#39;c&#39;". Null input returns null.
     */
    private static String escapeHtml(String text) {
    	if (text == null) {
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
}
