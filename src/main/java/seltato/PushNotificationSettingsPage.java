/*
 * Serves the per-organization push notification settings page and its REST calls. handleGet loads
 * the stored settings for the caller's organization and fills the data map. It opens each stored
 * Apple certificate to report its name and expiry, and reads the project, e-mail and key id from
 * the Firebase service account JSON. getIndexPage merges that map into an HTML template.
 * handlePostOrPut either sends a test push to one device or updates one platform's settings,
 * chosen by which request parameter is present; it then saves the settings and reloads the
 * matching push sender so the change takes effect. importSettingsFromFiles copies Apple
 * certificates named in the server configuration into the database when none are stored there yet.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;

/**
 * REST handler for the push notification settings. GET and POST/PUT check the first-org user
 * before anything else, and then a separate permission; DELETE is rejected.
 */
public class PushNotificationSettingsPage	extends RestRequestHandler2
{
	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return allowedRequestTypes;
	}

	@Override
	protected void handleGet(RequestContext appContext, Connection con) throws
	 SQLException, ServiceException, RestException
	{
		// Runs before the path and permission checks, so a caller who fails it never reaches them.
		checkFirstOrgUser(appContext, con);

		// GET takes no path segments; any segment is rejected as a wrong parameter count.
		if (getPathParamCount() > 0)
		{
			throw wrongParameterCountException();
		}

		if (AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings", appContext, con) == false)
		{
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get push notification settings info.", 403);
		} else
		{
			PushNotiSettingsDao pnsDao = new PushNotiSettingsDao(appContext, this.getDataAccess());
			try
			{
				// Any exception in this block, including from the DAO, certificate parsing or the
				// Firebase JSON, is logged and turned into a 403 by the catch below.
				PushNotiSettings pns = pnsDao.findByOrgId(getOrgId(), con);
				// Blank defaults are written first, so the template keys exist even when no
				// certificate is stored.
				data.put("iOSValidUntil", "");
				data.put("iOSCertName", "");
				// A certificate is parsed only when both its bytes and its password are stored. If
				// opening it fails, the expiry stays blank and the name field holds the error text
				// instead.
				if(pns.getIosCert() != null && pns.getIosCertPassword() != null)
				{
					try
					{
						TimestampSignerBase certSigner = new TimestampSignerBase(new KeyData(pns.getIosCert(), (byte[][]) null), pns.getIosCertPassword(), RequestContext.getSecurityProvider());
						data.put("iOSValidUntil", certSigner.getCertificateInfo().getValidUntil());
						data.put("iOSCertName", certSigner.getCertificateInfo().getCertificate().getName());
					} catch(Exception e)
					{
						data.put("iOSCertName", "Can't parse the certificate. The password is probably wrong.");
					}
				}
				data.put("macValidUntil", "");
				data.put("macCertName", "");
				if(pns.getMacCert() != null && pns.getMacCertPassword() != null)
				{
					try
					{
						TimestampSignerBase certSigner = new TimestampSignerBase(new KeyData(pns.getMacCert(), (byte[][]) null), pns.getMacCertPassword(), RequestContext.getSecurityProvider());
						data.put("macValidUntil", certSigner.getCertificateInfo().getValidUntil());
						data.put("macCertName", certSigner.getCertificateInfo().getCertificate().getName());
					} catch(Exception e)
					{
						data.put("macCertName", "Can't parse the certificate. The password is probably wrong.");
					}
				}
				// Host, port and bundle id are copied as stored and may be null.
				data.put("iOSHost", pns.getIosHost());
				data.put("iOSPort", pns.getIosPort());
				data.put("iOSBundleId", pns.getIosBundleId());

				data.put("macHost", pns.getMacHost());
				data.put("macPort", pns.getMacPort());
				data.put("macBundleId", pns.getMacBundleId());

				String fbProjectId = "";
				String fbEmail = "";
				String fbKeyId = "";
				// With no service account stored, the three Firebase fields stay empty strings
				// rather than null.
				if(pns.getFirebaseServiceAccount() != null)
				{
					JsonObject o = FirebaseTokenUtil.parseServiceAccount(pns.getFirebaseServiceAccount());
					fbProjectId = o.getString("project_id");
					fbEmail = o.getString("client_email");
					fbKeyId = o.getString("private_key_id");
				}
				data.put("firebaseProjectId", fbProjectId);
				data.put("firebaseEmail", fbEmail);
				data.put("firebaseKeyId", fbKeyId);

				// The running Java version is exposed only on major versions below 11 (for example
				// "1.8.0_292" gives 8, so it is shown); from 11 on the field is empty.
				if(PushNotificationSettingsPage.getJavaMajorVersion() < 11)
				{
					data.put("JavaVersion", System.getProperty("java.version"));
				} else
				{
					data.put("JavaVersion", "");
				}
			} catch(Exception e)
			{
				Log.logException(e);
				throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get Push Notification Settings.", 403);
			}
		}
	}

	@Override
	public StringBuilder getIndexPage()
	{
		// The placeholders are filled from the data map, which handleGet populates.
		StringBuilder result = this.loadPattern("pattern/pattern_pushnotificationsettings.html");
		StringUtils.fillTemplate(result, toTemplateParams(data));
		return result;
	}

	@Override
	protected void handlePostOrPut(RequestContext appContext, Connection con) throws
	 SQLException, ServiceException, RestException
	{
		checkFirstOrgUser(appContext, con);

		// The permission check comes before any dispatch, so even the test-push path needs update
		// rights.
		if (AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings", appContext, con) == false)
		{
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update Push Notification settings info.", 403);

		} else if (getPathParamCount() > 0 && getPathParamCount() == 3 && "TestPushNotification".equalsIgnoreCase(getPathParam(0)))
		{

			// For the test push, path segment 1 names the SecSign ID and segment 2 is the device
			// index, parsed as a long.
			SecSignID secSignId = getSecSignId(getPathParam(1), true, appContext, con);
			Long mobileDeviceIndex = getPathParamAsLong(2);

			Log.info("Sending test push notification to SecSign ID " + secSignId.getName() + " with DeviceIndex " + mobileDeviceIndex);

			SecPkiService secPkiSvc = appContext.getSecPkiService();

			int deviceType;
			try
			{
				// The device's type id decides which sender is used. A lookup failure is logged
				// and rethrown as a ServiceException that carries the ID and index.
				deviceType = secPkiSvc.findMobileDevice(secSignId, mobileDeviceIndex.longValue(), con).getTypeId();
			} catch (SeltaToException e1)
			{
				Log.logException(e1);
				throw new ServiceException("Can't get MobileDevice for SecSign ID " + secSignId.getName() + " with deviceIndex " + mobileDeviceIndex + ": " + e1.getMessage());
			}

			InfoPushRequest pnm = new InfoPushRequest(secSignId, mobileDeviceIndex, "SecSign ID Server", new Date(), "Test Push Notification send by " + AuthorizationChecker.getUserName());

			// Type 1 goes to the iOS sender, 2 is queued on the Android sender rather than sent
			// directly, and 3 goes to the Mac sender. Any other type sends nothing and raises no
			// error.
			switch (deviceType)
			{
			case 1:
				secPkiSvc.getIosPushSender().send(pnm);
				break;
			case 2:
				secPkiSvc.getAndroidPushSender().enqueue(pnm);
				break;
			case 3:
				secPkiSvc.getMacPushSender().send(pnm);
				break;
			}

		} else if (hasParameter("android"))
		{
			// Android update: when no file is uploaded the stored service account is cleared to
			// null and flagged missing below.
			HttpResponse newCertificate = getRequestParams().getUploadedFile("firebaseServiceAccount");
			byte[] firebaseServiceAccount = newCertificate == null ? null : newCertificate.getBytes();
			String uploadedFileInfo = "Not Set";
			if(firebaseServiceAccount != null)
			{
				// The JSON is parsed here only to log its project id; this call sits outside the
				// try block below, so its exceptions are not mapped to a 403.
				JsonObject o = FirebaseTokenUtil.parseServiceAccount(firebaseServiceAccount);
				String projectId = o.getString("project_id");
				uploadedFileInfo = "Firebase Project ID " + projectId;
			}
			Log.info("Updating Android Push Notification Settings: firebaseServiceAccount=" + uploadedFileInfo);
			PushNotiSettingsDao pnsDao;
			PushNotiSettings pns;
			try
			{
				pnsDao = new PushNotiSettingsDao(appContext, this.getDataAccess());
				pns = pnsDao.findByOrgId(getOrgId(), con);
				pns.setFirebaseServiceAccount(firebaseServiceAccount);
				if(firebaseServiceAccount == null)
				{
					pns.setMissingFields(new String[] {"fbServiceAccntJson"});
				}
				// Saving comes before the reload so the Android sender reads the new settings for
				// this organization.
				pnsDao.save(pns, getOrgId(), con);
				SecPkiService pkiSvc = appContext.getSecPkiService();
				(pkiSvc).getAndroidPushSender().reloadSettings(getOrgId(), con);
			} catch(Exception e)
			{
				Log.logException(e);
				throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update Push Notification Settings.", 403);
			}
		} else if (hasParameter("iOSHost")) {
			String iosHost = getParameter("iOSHost");
			String iosPort = getParameter("iOSPort");
			String iosBundleId = getParameter("iOSBundleId");
			String iosCertPassword = getParameter("iOSPassword");
			// This is null when the parameter is absent, which the checks below treat the same as
			// false.
			Boolean keepPushCertificate = getBoolean("keepPushCertificate");
			HttpResponse newCertificate = getRequestParams().getUploadedFile("iOSCertFile");
			byte[] iosCert = newCertificate == null ? null : newCertificate.getBytes();

			Log.info("Updating iOS Push Notification Settings: iOSHost=" + iosHost + " iOSPort=" + iosPort + " iOSBundleId=" + iosBundleId + " iOSCertFile=" + iosCert + " keepPushCertificate=" + keepPushCertificate);

			// A new certificate file needs a password unless the stored certificate is kept. For
			// example, a file with no password and no keep flag is rejected with 403 before the
			// database is touched.
			if(iosCert != null && iosCertPassword == null && (keepPushCertificate == null || keepPushCertificate == false))
			{
				throw new RestException("Password for the certificate file is missing.", 403);
			}

			PushNotiSettingsDao pnsDao;
			PushNotiSettings pns;
			try
			{
				pnsDao = new PushNotiSettingsDao(appContext, this.getDataAccess());
				pns = pnsDao.findByOrgId(getOrgId(), con);
				LinkedList<String> missingFields = new LinkedList<String>();
				// Only this branch writes the organization id onto the loaded settings.
				pns.setOrgId(getOrgId());
				pns.setIosHost(iosHost);
				// A missing or non-numeric port throws here. The generic catch below reports it as
				// a 403.
				pns.setIosPort(Long.parseLong(iosPort));
				pns.setIosBundleId(iosBundleId);
				// A null or empty bundle id is recorded as a missing field.
				if(iosBundleId == null || iosBundleId.isEmpty())
				{
					missingFields.add("iOSBundleId");
				}
				// With the keep flag set, the stored certificate and password are left untouched
				// and any uploaded file is ignored.
				if(keepPushCertificate != null && keepPushCertificate == true)
				{
					// nothing to do
				} else if(iosCert != null)
				{
					// Opening the upload with the given password is what validates it. A
					// ServiceException from here or later maps to the "password is probably wrong"
					// message.
					TimestampSignerBase certSigner = new TimestampSignerBase(new KeyData(iosCert, (byte[][]) null), iosCertPassword, RequestContext.getSecurityProvider());
					// The bundle id is taken from the certificate only when the parameter is
					// absent; an empty string is kept as is.
					if(iosBundleId == null)
					{
						iosBundleId = extractBundleId(certSigner.getCertificateInfo().getCertificate().getName());
						pns.setIosBundleId(iosBundleId);
					}
					try
					{
						// try to export cert to pkcs12 with new random password
						String newRandomPass = generateRandomPassword(getSignMeService());
						// On success the first element of the export replaces the uploaded bytes
						// and the random password replaces the user's. If the export fails, both
						// stay as uploaded.
						byte[][] p12 = certSigner.exportPkcs12(newRandomPass, true);
						iosCertPassword = newRandomPass;
						iosCert = p12[0];
						Log.info("Saved pkcs12 with new random password");
					} catch (Exception e) {
						Log.warn("Can't export pkcs12 with new random password");
					}
					// The cert and password set here are the pair the keystore check below opens.
					pns.setIosCert(iosCert);
					pns.setIosPassword(iosCertPassword);

					// Loads the stored bytes into a PKCS12 keystore and initializes a key manager
					// with the stored password. The results are discarded; only an exception
					// matters, and an IOException from this load maps to the ASCII-password
					// message.
					KeyStore ks = KeyStore.getInstance("PKCS12");
					ks.load(new ByteArrayInputStream(iosCert), iosCertPassword.toCharArray());

					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, iosCertPassword.toCharArray());
				} else
				{
					// With no upload and no keep flag, the certificate and password are cleared
					// and both are flagged missing.
					pns.setIosCert(null);
					pns.setIosPassword(null);
					missingFields.add("iOSCert");
					missingFields.add("iOSPassword");
				}
				// Missing fields are set only when some were found; an empty list leaves the value
				// already held on the loaded settings.
				if(!missingFields.isEmpty())
				{
					pns.setMissingFields(CollectionHelpers.toTypedArray(missingFields));
				}
				// The iOS sender is reloaded after the save, with false as its last argument,
				// where the Mac branch passes true.
				pnsDao.save(pns, getOrgId(), con);
				SecPkiService pkiSvc = appContext.getSecPkiService();
				(pkiSvc).getIosPushSender().reloadSettings(con, getOrgId(), false);
			} catch (java.io.IOException e) {
				Log.logException(e);
				throw new RestException("Can't parse the certificate file. Only ASCII passwords are allowed.", 403);
			} catch (ServiceException e) {
				Log.logException(e);
				throw new RestException("Can't parse the certificate file. The password for the certificate is probably wrong.", 403);
			} catch (Exception e)
			{
				Log.logException(e);
				throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update Push Notification Settings.", 403);
			}
		} else if (hasParameter("macHost")) {
			// Mirrors the iOS branch with the mac* parameters and the Mac sender. It checks the
			// same password rule, validates the keystore and re-exports with a random password.
			String macHost = getParameter("macHost");
			String macPort = getParameter("macPort");
			String macBundleId = getParameter("macBundleId");
			String macCertPassword = getParameter("macPassword");
			Boolean keepPushCertificate = getBoolean("keepPushCertificate");
			HttpResponse newCertificate = getRequestParams().getUploadedFile("macCertFile");
			byte[] macCert = newCertificate == null ? null : newCertificate.getBytes();

			Log.info("Updating Mac Push Notification Settings: macHost=" + macHost + " macPort=" + macPort + " macBundleId=" + macBundleId + " macCertFile=" + macCert + " keepPushCertificate=" + keepPushCertificate);

			// Same rule as iOS: an uploaded file without a password is refused unless the stored
			// certificate is kept.
			if(macCert != null && macCertPassword == null && (keepPushCertificate == null || keepPushCertificate == false))
			{
				throw new RestException("Password for the certificate file is missing.", 403);
			}

			PushNotiSettingsDao pnsDao;
			PushNotiSettings pns;
			try
			{
				pnsDao = new PushNotiSettingsDao(appContext, this.getDataAccess());
				pns = pnsDao.findByOrgId(getOrgId(), con);
				LinkedList<String> missingFields = new LinkedList<String>();
				pns.setMacHost(macHost);
				// As with iOS, a missing or non-numeric port throws and ends in the generic 403.
				pns.setMacPort(Long.parseLong(macPort));
				pns.setMacBundleId(macBundleId);
				if(macBundleId == null || macBundleId.isEmpty())
				{
					missingFields.add("macBundleId");
				}
				// The keep flag leaves the stored Mac certificate and password unchanged.
				if(keepPushCertificate != null && keepPushCertificate == true)
				{
					// nothing to do
				} else if(macCert != null)
				{
					TimestampSignerBase certSigner = new TimestampSignerBase(new KeyData(macCert, (byte[][]) null), macCertPassword, RequestContext.getSecurityProvider());
					// Only a null bundle id triggers extraction from the certificate's common
					// name.
					if(macBundleId == null)
					{
						macBundleId = extractBundleId(certSigner.getCertificateInfo().getCertificate().getName());
						pns.setMacBundleId(macBundleId);
					}
					try
					{
						// try to export cert to pkcs12 with new random password
						String newRandomPass = generateRandomPassword(getSignMeService());
						// If the export fails, the uploaded bytes and the user's password are
						// stored instead.
						byte[][] p12 = certSigner.exportPkcs12(newRandomPass, true);
						macCertPassword = newRandomPass;
						macCert = p12[0];
						Log.info("Saved pkcs12 with new random password");
					} catch (Exception e) {
						Log.warn("Can't export pkcs12 with new random password");
					}
					pns.setMacCert(macCert);
					pns.setMacPassword(macCertPassword);

					// Opens the stored pair as a PKCS12 keystore and key manager; an IOException
					// here maps to the ASCII-password message.
					KeyStore ks = KeyStore.getInstance("PKCS12");
					ks.load(new ByteArrayInputStream(macCert), macCertPassword.toCharArray());

					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					kmf.init(ks, macCertPassword.toCharArray());
				} else
				{
					// Without an upload or keep flag, the Mac certificate and password are cleared
					// and both are flagged missing.
					pns.setMacCert((byte[])null);
					pns.setMacPassword(null);
					missingFields.add("macCert");
					missingFields.add("macPassword");
				}
				if(!missingFields.isEmpty())
				{
					pns.setMissingFields(CollectionHelpers.toTypedArray(missingFields));
				}
				// Saving comes before the Mac sender reloads, so the sender reads the new row.
				pnsDao.save(pns, getOrgId(), con);
				SecPkiService pkiSvc = appContext.getSecPkiService();
				(pkiSvc).getMacPushSender().reloadSettings(con, getOrgId(), true);
			} catch (java.io.IOException e) {
				Log.logException(e);
				throw new RestException("Can't parse the certificate file. Only ASCII passwords are allowed.", 403);
			} catch (ServiceException e) {
				Log.logException(e);
				throw new RestException("Can't parse the certificate file. The password for the certificate is probably wrong.", 403);
			} catch (Exception e)
			{
				Log.logException(e);
				throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update Push Notification Settings.", 403);
			}
		}
	}

	@Override
	protected void handleDelete(RequestContext appContext, Connection con) throws
	 RestException
	{
		// DELETE is always rejected as not allowed.
		throw methodNotAllowedException();
	}

	/**
	 * matches() needs the whole name to fit the pattern, so trailing text outside letters, digits
	 * and dots gives null. For example, "Apple Push Services: com.example.app" yields
	 * "com.example.app".
	 */
	public static String extractBundleId(String certName)
	{
		Pattern p = Pattern.compile("Apple.*Push Services: ([a-zA-Z0-9\\.]*)");
		Matcher m = p.matcher(certName);
		if (m.matches() == false)
		{
			Log.warn("Can't get bundle id from push notification certificate common name because it won't match the regex: " + certName);
			return null;
		} else
		{
			return m.group(1);
		}
	}

	/**
	 * Each platform is imported only when the database has no certificate for it and the config
	 * names both a certificate file and a password. The settings are saved once at the end, and
	 * only if something was imported.
	 */
	@Deprecated
	public static void importSettingsFromFiles(Long orgId, RequestContext appContext, Connection con) throws
	 java.io.IOException, ServiceException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, SQLException, DatabaseException, CertificateException
	{
		PushNotiSettingsDao pnsDao = new PushNotiSettingsDao(appContext, null);
		PushNotiSettings pns = pnsDao.findByOrgId(orgId, con);

		boolean changed = false;

		if(pns.getIosCert() == null && appContext.getConfig().getApsIosCertificateFile() != null && appContext.getConfig().getApsIosCertificatePassword() != null)
		{
			Log.info("Will try to import the Apple iOS Push Notification Settings from the secappserver.mobile.aps.* properties to the DB");
			changed = true;

			String appleIosPushCertificateFileName = appContext.getConfig().getApsIosCertificateFile();
			String applePushCertPass = appContext.getConfig().getApsIosCertificatePassword();

			File f1 = new File(appleIosPushCertificateFileName);
	        // The raw file bytes are what gets stored unless the random-password re-export below
	        // succeeds.
	        byte[] iosCert = Files.readAllBytes(f1.toPath());

			// The signer opens the certificate from the file path. It supplies the name and expiry
			// for logging and the bundle id set below.
			TimestampSignerBase certSigner = new TimestampSignerBase(null, appleIosPushCertificateFileName, applePushCertPass, "", RequestContext.getSecurityProvider());

			BasicFileAttributes f1Attrs = Files.readAttributes(f1.toPath(), BasicFileAttributes.class);
	    	Log.info("Apple iOS Push Notification Cert \"" + certSigner.getCertificateInfo().getCertificate().getName() + "\" loaded from \"" + appleIosPushCertificateFileName + "\" with size " + f1Attrs.size() + " and lastModified at " + new Date(f1Attrs.lastModifiedTime().toMillis()) + ". Valid until " + certSigner.getCertificateInfo().getValidUntil());

    		String iosHost;
    		int iosPort;
			String applePushAddresses = appContext.getConfig().getApsIosAddress();
			// A null address and any value other than the two gateway names fall back to the
			// production host on port 443. Only the sandbox gateway name maps to the sandbox host.
			if(applePushAddresses == null)
			{
				Log.info("Apple Push Notification address is not set in property. Will use default value of 'api.push.apple.com:443'.");
				iosHost = "api.push.apple.com";
				iosPort = 443;
			} else if(applePushAddresses.equalsIgnoreCase("gateway.push.apple.com"))
			{
				Log.info("Apple Push Notification address is set to 'gateway.push.apple.com' which is not supported anymore. Will use default value of 'api.push.apple.com:443'.");
				iosHost = "api.push.apple.com";
				iosPort = 443;
			} else if(applePushAddresses.equalsIgnoreCase("gateway.sandbox.push.apple.com"))
			{
				Log.info("Apple Push Notification address is set to 'gateway.sandbox.push.apple.com' which is not supported anymore. Will use default value of 'api.sandbox.push.apple.com:443'.");
				iosHost = "api.sandbox.push.apple.com";
				iosPort = 443;
			} else {
				Log.info("Apple Push Notification address is set to incorrect value of " + applePushAddresses + " in property. Will use default value of 'api.push.apple.com:443'.");
				iosHost = "api.push.apple.com";
				iosPort = 443;
			}

			String iosCertPassword = applePushCertPass;
			try
			{
				// try to export cert to pkcs12 with new random password
				String newRandomPass = generateRandomPassword(appContext.getSecPkiService());
				// On success the exported PKCS#12 bytes and the random password replace the file
				// bytes and the configured password.
				byte[][] p12 = certSigner.exportPkcs12(newRandomPass, true);
				iosCertPassword = newRandomPass;
				iosCert = p12[0];
				Log.info("Saved pkcs12 with new random password");
			} catch (Exception e) {
				Log.warn("Can't export pkcs12 with new random password");
			}
			pns.setIosCert(iosCert);
			pns.setIosPassword(iosCertPassword);
			pns.setIosBundleId(extractBundleId(certSigner.getCertificateInfo().getCertificate().getName()));
			pns.setIosHost(iosHost);
			pns.setIosPort((long)iosPort);
            // This keystore and key manager load serves only as a check that the stored bytes open
            // with the stored password; a failure throws out of the method before anything is
            // saved.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(iosCert), iosCertPassword.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, iosCertPassword.toCharArray());
		}

		if(pns.getMacCert() == null && appContext.getConfig().getApsMacCertificateFile() != null && appContext.getConfig().getApsMacCertificatePassword() != null)
		{
			Log.info("Will try to import the Apple Mac Push Notification Settings from the secappserver.mobile.aps.* properties to the DB");
			changed = true;

			String applePushMacCertificateFileName = appContext.getConfig().getApsMacCertificateFile();
			String applePushMacCertPass = appContext.getConfig().getApsMacCertificatePassword();

			File f1 = new File(applePushMacCertificateFileName);
	        // The Mac import follows the iOS steps, using the Mac file, password and address
	        // settings.
	        byte[] macCert = Files.readAllBytes(f1.toPath());

			TimestampSignerBase certSigner = new TimestampSignerBase(null, applePushMacCertificateFileName, applePushMacCertPass, "", RequestContext.getSecurityProvider());

			BasicFileAttributes f1Attrs = Files.readAttributes(f1.toPath(), BasicFileAttributes.class);
	    	Log.info("Apple Mac Push Notification Cert \"" + certSigner.getCertificateInfo().getCertificate().getName() + "\" loaded from \"" + applePushMacCertificateFileName + "\" with size " + f1Attrs.size() + " and lastModified at " + new Date(f1Attrs.lastModifiedTime().toMillis()) + ". Valid until " + certSigner.getCertificateInfo().getValidUntil());

    		String iosHost;
    		int iosPort;
			// The address is mapped to a host and port by the same rules as for iOS, though the
			// variable names still say ios.
			String applePushAddresses = appContext.getConfig().getApsMacAddress();
			if(applePushAddresses == null)
			{
				Log.info("Apple Push Notification address is not set in property. Will use default value of 'api.push.apple.com:443'.");
				iosHost = "api.push.apple.com";
				iosPort = 443;
			} else if(applePushAddresses.equalsIgnoreCase("gateway.push.apple.com"))
			{
				Log.info("Apple Push Notification address is set to 'gateway.push.apple.com' which is not supported anymore. Will use default value of 'api.push.apple.com:443'.");
				iosHost = "api.push.apple.com";
				iosPort = 443;
			} else if(applePushAddresses.equalsIgnoreCase("gateway.sandbox.push.apple.com"))
			{
				Log.info("Apple Push Notification address is set to 'gateway.sandbox.push.apple.com' which is not supported anymore. Will use default value of 'api.sandbox.push.apple.com:443'.");
				iosHost = "api.sandbox.push.apple.com";
				iosPort = 443;
			} else {
				Log.info("Apple Push Notification address is set to incorrect value of " + applePushAddresses + " in property. Will use default value of 'api.push.apple.com:443'.");
				iosHost = "api.push.apple.com";
				iosPort = 443;
			}

			String macCertPassword = applePushMacCertPass;
			try
			{
				// try to export cert to pkcs12 with new random password
				String newRandomPass = generateRandomPassword(appContext.getSecPkiService());
				// If the export fails, the file bytes and the configured password are stored as
				// they are.
				byte[][] p12 = certSigner.exportPkcs12(newRandomPass, true);
				macCertPassword = newRandomPass;
				macCert = p12[0];
				Log.info("Saved pkcs12 with new random password");
			} catch (Exception e) {
				Log.warn("Can't export pkcs12 with new random password");
			}
			pns.setMacCert(macCert);
			pns.setMacPassword(macCertPassword);
			pns.setMacBundleId(extractBundleId(certSigner.getCertificateInfo().getCertificate().getName()));
			pns.setMacHost(iosHost);
			pns.setMacPort((long)iosPort);
            // As for iOS, this only checks that the stored Mac pair opens.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(macCert), macCertPassword.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, macCertPassword.toCharArray());
		}

		// When neither platform qualified, nothing is written to the database.
		if(changed == true)
		{
			pnsDao.save(pns, orgId, con);
			Log.info("Imported Push Notification settings from property file into DB. Please check the push notification settings for correctness by going to the Dashboard -> Server Configuration -> Push Notification Settings.");
			Log.info("Imported Settings: " + pns);
		}
	}

	public static int getJavaMajorVersion()
	{
		String prop = System.getProperty("java.version");
		// The legacy "1.x" form is reduced to its second number. For example, "1.8.0_292" becomes
		// "8.0_292", is cut at the first dot and gives 8, and "21-ea" has no dot, so it is cut at
		// the dash and gives 21.
		if(prop.startsWith("1."))
		{
			prop = prop.substring(2);
		}
		int n1 = prop.indexOf('.');
		int n2 = prop.indexOf('-');
		// The number ends at the first dot, or failing that at the first dash, or else at the end
		// of the string.
		return Integer.parseInt(prop.substring(0, n1 > -1 ? n1 : n2 > -1 ? n2 : prop.length()));
	}

	/**
	 * Builds an 8-character PIN drawn only from letters and digits, with at least two digits, two
	 * upper-case and two lower-case letters. The result is always ASCII, which the keystore checks
	 * accept as a password.
	 */
	private static String generateRandomPassword(SecPkiService secPkiSvc)
	{
		PinTanAdmin pinTanAdmin = new PinTanAdmin();
		pinTanAdmin.setPinLength(8);
		pinTanAdmin.setMinDigits(2);
		pinTanAdmin.setMinUpperCaseLetters(2);
		pinTanAdmin.setMinLowerCaseLetters(2);
		pinTanAdmin.setAllowedCharacters("1234567890QWERTZUIOPASDFGHJKLYXCVBNMqwertzuiopasdfghjklyxcvbnm");
		return SecPkiService.generatePin(pinTanAdmin);
	}
}
