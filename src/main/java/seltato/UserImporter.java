/*
 * Handles REST requests that import user accounts from an uploaded CSV file or from an LDAP
 * directory. A POST or PUT with one path parameter picks a command. A preview returns field counts
 * and a proposed mapping of source field names onto database fields, built by mapFieldNames from a
 * static alias table. An import with a mapping parameter turns each record into a map from field
 * name to string values and passes it to importUsers. importUsers validates every record and
 * derives its user name, then stores a profile and account per user and may send sign-up mails.
 * Results go into the inherited data map, which getIndexPage renders.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;

/**
 * Reads and writes the inherited data, progress, total, alternateUrl and cancelled fields, so the
 * response and a running import's status live in this handler instance.
 */
public class UserImporter extends RestRequestHandler2 {

	/**
	 * Offered first in every dbfields list; the LinkedHashSet built from it keeps this order.
	 */
	private static ArrayList<String> defaultDbFields = new ArrayList<String>();
	/**
	 * Keys are lower-case aliases and values are database field names; mapFieldNames lower-cases
	 * each header before the lookup, so "Mail" and "MAIL" both match "mail".
	 */
	private static Map<String, String> fieldNameMappings;
	static {
		defaultDbFields.add("SecSignID.userName");
		defaultDbFields.add("IdProfile.emailAddress");
		defaultDbFields.add("IdProfile.firstName");
		defaultDbFields.add("IdProfile.lastName");

		fieldNameMappings = new HashMap<String, String>();
		// Keys written in mixed case are lowered here so they can match the lowered headers.
		fieldNameMappings.put("sAMAccountName".toLowerCase(), "SecSignID.userName");
		fieldNameMappings.put("username", "SecSignID.userName");
		fieldNameMappings.put("secsignid", "SecSignID.userName");

		fieldNameMappings.put("userPrincipalName".toLowerCase(), "IdProfile.emailAddress");
		fieldNameMappings.put("email", "IdProfile.emailAddress");
		fieldNameMappings.put("mail", "IdProfile.emailAddress");
		fieldNameMappings.put("email address", "IdProfile.emailAddress");
		fieldNameMappings.put("mail address", "IdProfile.emailAddress");
		fieldNameMappings.put("e-mail", "IdProfile.emailAddress");
		fieldNameMappings.put("E-Mail-Adresse".toLowerCase(), "IdProfile.emailAddress");
		fieldNameMappings.put("E-Mail Adresse".toLowerCase(), "IdProfile.emailAddress");

		fieldNameMappings.put("firstname", "IdProfile.firstName");
		fieldNameMappings.put("first name", "IdProfile.firstName");
		fieldNameMappings.put("givenname", "IdProfile.firstName");
		fieldNameMappings.put("given name", "IdProfile.firstName");
		fieldNameMappings.put("Vorname".toLowerCase(), "IdProfile.firstName");

		fieldNameMappings.put("lastname", "IdProfile.lastName");
		fieldNameMappings.put("last name", "IdProfile.lastName");
		fieldNameMappings.put("surname", "IdProfile.lastName");
		fieldNameMappings.put("sn", "IdProfile.lastName");
		fieldNameMappings.put("Nachname".toLowerCase(), "IdProfile.lastName");

	}

	@Override
	protected void handleGet(RequestContext context, Connection conn) throws SQLException, ServiceException {
		SignUpConfigService asc = new SignUpConfigService(context, getDataAccess());
		SignUpConf config = asc.loadConfig(getEffectiveOrgId(), conn);
		String languageCode = config.getLanguageCode();
		// The sign-up configuration of the effective organisation supplies the UI language.
		data.put("language", languageCode);
	}

	@Override
	protected void handlePostOrPut(RequestContext context, Connection conn)
			throws SQLException, ServiceException, RestException {
		// Requests with any other number of path parameters leave data unchanged.
		if (getPathParamCount() == 1) {
			String cmd = getPathParam(0);
			if ("invitationMapping".equalsIgnoreCase(cmd)) {
				RequestParams params = getRequestParams();
				// Without a csv_file part nothing is parsed and the response carries the data
				// already present.
				if (params.hasFile("csv_file")) {
					HttpResponse resp = params.getFile("csv_file");
					try {
						// Parse CSV file
						CsvData data = CsvParser.parse(resp.getBytes());

						// Create response
						this.data = buildCsvMapping(data);
						// csvToFieldMap calls next before hasNext, so it needs at least one row;
						// the check keeps an empty file to the plain preview.
						if (data.getRowCount() > 0) {

							Map<String, Object> fieldMap = csvToFieldMap(data);
							this.data.put("fieldToValues", fieldMap);
						}
					} catch (Exception e) {
						// Any parse or mapping failure becomes a 400 carrying the exception
						// message.
						String msg = "Cannot parse posted CSV formatted data : " + e.getMessage();
						Log.error(e, msg);
						throw new RestException(msg, 400);
					}
				}
			} else if ("CSVImport".equalsIgnoreCase(cmd)) {
				importCsvFile(context, conn);
			} else if ("LDAPImport".equalsIgnoreCase(cmd)) {
				importLdapUsers(context, conn);
			} else {
				throw unknownParameterException();
			}
		}
	}

	/**
	 * For each header column n, walks all rows and collects cell n, giving header to Object[] of
	 * column values. Headers [first, sn] with rows [Ann, Lee] and [Bob, Roe] give first to [Ann,
	 * Bob] and sn to [Lee, Roe]. A row with fewer cells than headers makes get(n) fail, and a
	 * repeated header keeps only its last column.
	 */
	private static Map<String, Object> csvToFieldMap(CsvData data) {
		// Maps each field name to the values of all rows
		String[] fieldNames = data.getHeaders();
		Map<String, Object> fieldMap = new HashMap<String, Object>();

		for (int n = 0; n < fieldNames.length; n++) {
			String name = fieldNames[n];
			List<String> values = new ArrayList<String>();
			// A fresh iterator per column, because each pass consumes the previous one.
			Iterator<List<String>> iterator = data.getRows();
			do {
				List<String> rows = iterator.next();
				values.add(rows.get(n));
			} while (iterator.hasNext());
			fieldMap.put(name, values.toArray());
		}
		return fieldMap;
	}

	private final void importCsvFile(RequestContext context, Connection conn) throws RestException {
		// The permission check runs before the upload is read; without it the request ends with
		// 403.
		if (!AuthorizationChecker.hasPermission(
				"welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile", context, conn)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName()
					+ "' is not allowed to import users from a csv file.", 403);
		}

		RequestParams params = getRequestParams();
		try {
			HttpResponse resp = params.getFile("csv_file");
			// Parse CSV file
			CsvData data = CsvParser.parse(resp.getBytes());
			if (hasParameter("mapping")) {
				String fileName = resp.getFileName();
				boolean isLdap = false;
				// The uploaded file name is passed on as the import source name.
				importUsers(data.getRecordMaps(), fileName, isLdap, context, conn);
			}
			// Create response
			else {
				this.data = buildCsvMapping(data);
			}
		} catch (RestException re) {
			// Rethrown as is, so statuses set by importUsers, such as 422 on cancellation, reach
			// the client instead of becoming 400.
			throw re;
		} catch (Exception e) {
			String msg = "Cannot parse posted CSV formatted data : " + e.getMessage();
			Log.error(e, msg);
			throw new RestException(msg, 400);
		}
	}

	/**
	 * Builds the preview. mappings is parallel to fieldnames, so entry i belongs to header i.
	 * dbfields holds the defaults, then the automatic mappings, then ExtPersonData.<header> for
	 * every header, with duplicates dropped in first-seen order. Headers [Mail, Dept] give
	 * mappings [IdProfile.emailAddress, ExtPersonData.Dept] and dbfields of the four defaults,
	 * then ExtPersonData.Dept, then ExtPersonData.Mail.
	 */
	private static Map<String, Object> buildCsvMapping(CsvData data) {
		Map<String, Object> csvFileData = new HashMap<String, Object>();
		csvFileData.put("numberOfFields", data.getFieldCount());
		csvFileData.put("numberOfUsers", data.getRowCount());

		// getIndexPage pairs fieldnames and mappings by index, so both lists must stay the same
		// length.
		List<String> fieldNames = Arrays.asList(data.getHeaders());
		List<String> mappings = mapFieldNames(fieldNames, true);

		csvFileData.put("fieldnames", fieldNames);
		csvFileData.put("mappings", mappings);

		Set<String> dbFields = new LinkedHashSet<String>(defaultDbFields);
		dbFields.addAll(mappings);

		// Add fields which are not automatically mapped
		List<String> unmappedFields = mapFieldNames(fieldNames, false);
		dbFields.addAll(unmappedFields);
		csvFileData.put("dbfields", dbFields);

		return csvFileData;

	}

	private final void importLdapUsers(RequestContext context, Connection conn)
			throws SQLException, ServiceException, RestException {
		// Checked before any connection is made; without the permission the request ends with 403.
		if (!AuthorizationChecker.hasPermission(
				"welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory", context, conn)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName()
					+ "' is not allowed to import users from a ldap or active directory.", 403);
		}

		LdapConnector ldapConnector;
		String ldapDir = getParameter("ldapdir");
		// Without a stored directory id, the connector is built from the connection details in the
		// request; otherwise it is loaded by id for the current organisation.
		if (StringUtils.isEmpty(ldapDir)) {
			// get manual ldap connection
			String ldapUrl = getParameter("ldapurl");
			String userNamePattern = getParameter("ldapusernamepatter");

			String usersBaseDn = getParameter("usersbasedn");
			String userGroupBaseDn = getParameter("usergroupbasedn");

			String adminAccount = getParameter("adminaccount");
			String adminPwd = getParameter("adminpwd");
			ldapConnector = new LdapConnector(getOrgId(), ldapUrl, adminAccount, adminPwd, usersBaseDn,
					userGroupBaseDn, userNamePattern, false);
		} else {
			ldapConnector = new ExtLdapDirDao(context, getDataAccess()).findConnector(Long.valueOf(ldapDir),
					getOrgId(), conn);
		}

		try {
			// Connects before any listing or counting call; the finally block disconnects on every
			// outcome of this try.
			ldapConnector.connect();
			// Fetch meta information for displaying it to the user
			if (!hasParameter("mapping")) {
				Map<String, Object> responseData = new HashMap<String, Object>();

				// Same preview shape as buildCsvMapping, with schema attributes as field names.
				// numberOfUsers and numberOfActiveUsers come from countEntries, with its second
				// argument false and true respectively.
				List<String> schemaAttributes = ldapConnector.listSchemaAttributes(true);
				int numberOfFields = schemaAttributes.size();
				long numberOfUsers = ldapConnector.countEntries(true, false);
				long numberOfActiveUsers = ldapConnector.countEntries(true, true);

				List<String> groupNames = ldapConnector.listGroupDns(true);
				List<String> ouNames = ldapConnector.listAllGroupDns();

				responseData.put("groupnames", groupNames);
				responseData.put("ounames", ouNames);
				responseData.put("numberOfFields", numberOfFields);
				responseData.put("numberOfUsers", numberOfUsers);
				responseData.put("numberOfActiveUsers", numberOfActiveUsers);

				List<String> mappings = mapFieldNames(schemaAttributes, true);
				responseData.put("fieldnames", schemaAttributes);
				responseData.put("mappings", mappings);

				Set<String> dbFields = new LinkedHashSet<String>(defaultDbFields);
				dbFields.addAll(mappings);

				// Add fields which are not automatically mapped
				List<String> unmappedFields = mapFieldNames(schemaAttributes, false);
				dbFields.addAll(unmappedFields);
				responseData.put("dbfields", dbFields);

				// Replaces the whole response map with the preview.
				data = responseData;
			}
			// Import
			else {
				// These options are parsed but not evaluated
				Boolean.parseBoolean(getParameter("active-users-only"));
				Boolean.parseBoolean(getParameter("import-user-status"));
				Boolean.parseBoolean(getParameter("all-users"));
				boolean ouSelect = Boolean.parseBoolean(getParameter("select-organizationalunit"));
				boolean groupSelect = Boolean.parseBoolean(getParameter("select-usergroup"));

				List<String> ouList = getStringList("ou");
				List<String> groupList = getStringList("groups");
				List<Map<String, List<byte[]>>> usersRawData;

				// Organisational units take precedence over groups. If the OU flag is set but no
				// ou values are sent, the list stays empty and the check below fails even when
				// groups were given.
				if (ouSelect || !(ouList.isEmpty())) {
					usersRawData = new ArrayList<Map<String, List<byte[]>>>();
					for (String ou : ouList) {
						usersRawData.addAll(ldapConnector.listUsersInOrganizationalUnit(ou));
					}
				} else if (groupSelect || !(groupList.isEmpty())) {
					usersRawData = new ArrayList<Map<String, List<byte[]>>>();
					for (String group : groupList) {
						usersRawData.addAll(ldapConnector.listUsersInUserGroup(group));
					}
				} else {
					// With neither selection, every user the connector lists is imported.
					usersRawData = ldapConnector.listAllUsers();
				}
				if (usersRawData == null || usersRawData.isEmpty()) {
					// This RestException is caught below and re-thrown as a 400 with the ldap
					// prefix.
					throw new RestException("Did not get any user from LDAP", 500);
				}

				// Transform the data to be compatible with the csv import
				// code
				List<Map<String, String[]>> importData = new ArrayList<Map<String, String[]>>(usersRawData.size());
				// Decodes every attribute value as UTF-8 into a String[], giving the same
				// field-to-values shape as CSV record maps; attributes with a null value list are
				// left out.
				for (Map<String, List<byte[]>> userRaw : usersRawData) {
					Map<String, String[]> u = new HashMap<String, String[]>();
					for (Entry<String, List<byte[]>> attr : userRaw.entrySet()) {
						String attrKey = attr.getKey();
						List<byte[]> attributeValue = attr.getValue();
						if (attributeValue == null) {
							continue;
						}
						// A single value skips the intermediate list; the stored shape is the
						// same.
						if (attributeValue.size() == 1) {
							String[] stringAttributeValue = { new String(attributeValue.get(0),
									StandardCharsets.UTF_8) };
							u.put(attrKey, stringAttributeValue);
						} else {
							List<String> stringAttributeVal = new ArrayList<String>(attributeValue.size());
							for (byte[] value : attributeValue) {
								stringAttributeVal.add(new String(value, StandardCharsets.UTF_8));
							}
							u.put(attrKey, stringAttributeVal.toArray(new String[0]));
						}
					}
					importData.add(u);
				}
				boolean isLdap = true;
				// The connector's LDAP URL becomes the import source name.
				importUsers(importData, ldapConnector.getLdapUrl(), isLdap, context, conn);
			}
		} catch (Exception e) {
			// getting ldap users failed
			String msg = "Cannot import user from ldap: " + e.getMessage();
			// Every exception, including RestExceptions from importUsers such as 422 on
			// cancellation, ends as a 400 with the ldap prefix.
			Log.error(e, msg);
			throw new RestException(msg, 400);
		} finally {
			if (ldapConnector != null) {
				ldapConnector.disconnect();
			}
		}

	}

	private final void importUsers(List<Map<String, String[]>> userData, String name, boolean isLdap,
			RequestContext context, Connection conn) throws RestException, SeltaToException {
		Map<String, Object> requestParams = getRequestParamMap();
		// Keys are database field names and values are source field names, e.g. IdProfile.lastName
		// to sn.
		Map<String, String> mappings = MapUtils.getStringMap(requestParams, "mapping");

		// The field mapped to the SecSign ID user name becomes a placeholder
		// for the user name
		String userNameParam = null;
		// Looks up the source field mapped to SecSignID.userName and wraps it in % signs as a name
		// pattern. A mapping to mail gives "%mail%", which is filled per record below; an empty
		// source name counts as no mapping.
		Object uName = mappings.get(fieldNameMappings.get("secsignid"));
		if (uName != null) {
			userNameParam = String.valueOf(uName);
		}
		if (userNameParam != null) {
			if (userNameParam.isEmpty()) {
				userNameParam = null;
			} else {
				userNameParam = "%" + userNameParam + "%";
			}
		}

		// A username request parameter, when present, replaces the mapped pattern even if a
		// mapping exists.
		if (userNameParam == null || getParameter("username") != null) {
			// Use given username (and possibly fill predefined placeholders)
			userNameParam = getParameter("username");
		}

		// With neither a mapping nor a username parameter no record can get a name, so the request
		// ends with 400.
		if (userNameParam == null) {
			throw new RestException(
					"Cannot import users from CSV file because no field was specified to be used for the user name",
					400);
		}

		String imp = isLdap ? "LDAP" : "CSV file";

		// When skip-dataset is true, notifyUser turns off the upfront checks below and makes
		// per-user failures get logged and counted instead of ending the import.
		boolean notifyUser = Boolean.parseBoolean(getParameter("skip-dataset"));
		boolean notifyProfile = Boolean.parseBoolean(getParameter("email-notification"));
		boolean saveExtData = Boolean.parseBoolean(getParameter("save-extended-data"));
		boolean activateAllUsers = Boolean.parseBoolean(getParameter("activate-imported-users"));
		SecPkiService service = context.getService();

		PinTanAdmin pinAdmin = service.getPinTanAdmin(getOrgId(), 4, conn);
		// Check if all user names would be valid and
		// validate all other values
		Map<String, Map<String, String[]>> importData = new HashMap<String, Map<String, String[]>>();
		// Records that failed, keyed by user name, are returned to the client as skippedUsers.
		Map<String, Map<String, String[]>> skippedData = new HashMap<String, Map<String, String[]>>();

		// Filled only when email-notification is set, for the mails sent after the import.
		Map<String, IdProfile> importProfileData = new HashMap<String, IdProfile>();
		// collect already validated/reused data types
		Map<String, PersonDataType> validatedDataTypes = new HashMap<String, PersonDataType>();
		// Data type names that loadByName did not find are remembered here so each is queried only
		// once; types that were found are cached in validatedDataTypes.
		Set<String> unknownDataTypes = new HashSet<String>();

		// First pass: derives each record's user name and, unless skip-dataset is set, validates
		// it. Any failure throws before anything is stored.
		for (Map<String, String[]> admins : userData) {
			// Use the first value of each field to fill the user name
			// placeholders
			Map<String, String> simpleMap = admins.entrySet().stream()
					.collect(Collectors.toMap(Entry::getKey, x -> x.getValue().length > 0 ? x.getValue()[0] : ""));
			// Placeholders use only the first value of each field, or "" when a field has no
			// values.
			Map<String, String> placeholderValues = DashboardLoginPaths.fillPlaceholders(null, simpleMap, null);
			String convertedNameParam = StringUtils
					.replacePlaceholders(new StringBuilder(userNameParam), placeholderValues).toString();
			// Ensure userName has lower case
			if (!isLdap) {
				// CSV user names are lower-cased; LDAP names keep their case.
				convertedNameParam = convertedNameParam.toLowerCase();
			}
			if (!notifyUser) {
				String secSignIdName = convertedNameParam;
				if (secSignIdName.isEmpty()) {
					skippedData.put(secSignIdName, admins);
					throw new RestException("Cannot import users from " + imp
							+ " because at least one user name will be empty for data: " + admins, 400);
				}
				// Two records whose pattern yields the same name, e.g. two rows giving jdoe,
				// reject the whole import.
				if (importData.containsKey(secSignIdName)) {
					skippedData.put(secSignIdName, admins);
					throw new RestException("Cannot import users from " + imp
							+ " because the user names will not be unique: Found " + secSignIdName + " at least twice",
							400);
				}
				try {
					// checkUserName signals a name the organisation does not accept by throwing
					// SeltaToException.
					service.checkUserName(secSignIdName, getOrgId(), conn);
				} catch (SeltaToException ex) {
					Log.error(ex);
					skippedData.put(secSignIdName, admins);
					throw new RestException("Cannot import users from " + imp
							+ " because at least one user name is not compliant: " + ex.getMessage(), 400, ex);
				}
				for (String[] fieldValues : admins.values()) {
					// The 255-character limit applies to every value of every field, mapped or
					// not.
					if (fieldValues != null && Arrays.stream(fieldValues).anyMatch(v -> v != null && v.length() > 255)) {
						skippedData.put(secSignIdName, admins);
						throw new RestException("Cannot import users from " + imp
								+ " because at least one value is longer than 255 characters for data: " + admins, 400);
					}
				}
				if (notifyProfile) {
					// The email field is the source field mapped to IdProfile.emailAddress; only
					// its first value is checked.
					String emailField = mappings.get(fieldNameMappings.get("email"));
					String[] emails = emailField == null ? null : admins.get(emailField);
					if (emails == null || emails.length == 0 || StringUtils.isEmpty(emails[0])) {
						skippedData.put(secSignIdName, admins);
						throw new RestException(
								"Cannot import users from " + imp
										+ " because at least one user does not have an email address and cannot be informed as requested: "
										+ admins,
								400);
					}
				}
			}
			// With the checks skipped, a later record with the same name replaces the earlier one
			// here.
			importData.put(convertedNameParam, admins);
		}

		Long userId = getLoggedInUserIdId();
		Long orgId = getOrgId();

		// Reset progress
		this.progress = 0;
		// total is the number of distinct user names, and progress counts up to it as users are
		// processed.
		this.total = importData.size();

		// Perform import
		long successCt = 0l;
		long skippedCt = 0l;
		PersonDataTypeDao metaDataDao = new PersonDataTypeDao(context, getDataAccess());
		ProfileService profileService = new ProfileService(context, getDataAccess());
		// Second pass. HashMap order is unspecified, so users are processed in no fixed order.
		for (Entry<String, Map<String, String[]>> userEntry : importData.entrySet()) {
			String secSignIdName = userEntry.getKey();
			Map<String, String[]> fieldsToValues = userEntry.getValue();
			++progress;
			this.alternateUrl = "Importing user '" + secSignIdName + "'";
			// Checked before each user, so a cancel takes effect before the next user is stored.
			if (cancelled) {
				throw new RestException("The " + imp + " import was canceled.", 422);
			}
			// extract data for the fields values
			Map<String, String[]> fieldToValueMap = new HashMap<String, String[]>(fieldsToValues.size());
			// Builds database field to values for this user. With mapping IdProfile.lastName to sn
			// and the record sn to [Doe], IdProfile.lastName gets [Doe]; entries whose source name
			// is empty or absent from the record are left out.
			for (Entry<String, String> fieldMapping : mappings.entrySet()) {
				String fieldName = fieldMapping.getValue();
				if (fieldName == null || fieldName.isEmpty()) {
					continue;
				}
				String[] values = fieldsToValues.get(fieldName);
				if (values == null) {
					continue;
				}

				String valueToMapTo = fieldMapping.getKey();
				fieldToValueMap.put(valueToMapTo, values);
			}
			// create the profile and store the extended data
			IdProfile idProfile = new IdProfile();

			Map<String, ExtPersonData> extPerData = null;
			// Extended data is collected only when save-extended-data is true; otherwise null is
			// passed.
			if (saveExtData) {
				extPerData = new HashMap<String, ExtPersonData>();
			}
			presetProfileFields(idProfile, extPerData, fieldToValueMap);
			try {
				// validate extended data
				if (extPerData != null) {
					for (ExtPersonData extDat : extPerData.values()) {
						String dataTypeName = extDat.getPersonDataTypeName();
						// Types already known to be missing are not validated again; types that
						// were found are loaded once and reused.
						if (unknownDataTypes.contains(dataTypeName)) {
							continue;
						}
						PersonDataType datDef = validatedDataTypes.get(dataTypeName);
						if (datDef == null) {
							datDef = metaDataDao.loadByName(dataTypeName, conn);
							if (datDef == null) {
								unknownDataTypes.add(dataTypeName);

							} else {
								validatedDataTypes.put(dataTypeName, datDef);
							}
						}
						validateExtPersonData(null, datDef, extDat.getContent(), context, conn);
					} // for
				} // if

				// store the profile
				profileService.storeProfile(idProfile, null, orgId, conn);

				// save the ext person data and the id profile

				createSecSignId(secSignIdName, idProfile, extPerData, activateAllUsers, name, isLdap, userId,
						context, orgId, conn);
				// Counted only after the profile is stored and the account is created.
				++successCt;
				if (notifyProfile) {
					importProfileData.put(secSignIdName, idProfile);
				}

			} catch (Exception ex) {
				// With skip-dataset set, the failure is logged and the loop goes on; otherwise the
				// first failure ends the import with 400.
				skippedData.put(secSignIdName, fieldsToValues);
				++skippedCt;

				if (notifyUser) {
					Log.error(ex);
				} else {
					throw new RestException("Cannot import user from " + imp + ": " + ex.getMessage(), 400, ex);
				}
			}
		}

		// Written only after the loop completes, so an aborted import returns none of these
		// counts.
		this.data.put("numOfImportedUsers", successCt);
		this.data.put("numOfSkippedUsers", skippedCt);
		this.data.put("skippedUsers", skippedData);
		// send sign up notification to all successfully imported profiles
		if (notifyProfile) {
			String signupBasePath = "a test url";
			Map<String, IdProfile> failedProfiles = new HashMap<String, IdProfile>();
			for (Entry<String, IdProfile> profile : importProfileData.entrySet()) {
				String secSignIdName = profile.getKey();
				// Loads the account created above; its priority code feeds the link token.
				SecSignID secSignId = getRequiredSecSignId(secSignIdName, context, conn);
				IdProfile idProfile = profile.getValue();
				if (idProfile.getEmailAddress() == null) {
					Log.warn("Cannot send an email notification to '" + secSignIdName
							+ "' because no email address was found in CSV file.");
					continue;
				}
				// Token is the SHA-256 of the account's priority code in UTF-8, hex-encoded and
				// lower-cased, i.e. 64 characters. The link is server base URL, signup path, "/",
				// user name, "/", token.
				Sha256Digest digester = new Sha256Digest();
				digester.update(secSignId.getPriorityCode().getBytes(StandardCharsets.UTF_8));
				String hash = HexEncoder.encode(digester.digest());
				hash = hash.toLowerCase();
				Map<String, String> params = new HashMap<String, String>();
				params.put("SECSIGNID", secSignIdName);
				params.put("SIGNUP_LINK", getServerBaseUrl() + signupBasePath + "/" + secSignIdName + "/" + hash);
				try {
					// The mail gets the user name and sign-up link as SECSIGNID and SIGNUP_LINK
					// parameters.
					service.sendNotification(secSignId, idProfile, null, 13, params,
							orgId, conn);
				} catch (Exception mailException) {
					// A failed mail is logged and recorded; it does not stop the remaining mails
					// or change the import counts.
					Log.error(mailException);
					failedProfiles.put(secSignIdName, idProfile);
				}
			}
		}
	}

	/**
	 * Creates the account first, then looks it up to get its userIdId, because each extended data
	 * record must carry that id before insertion. Storage failures are wrapped in a
	 * SeltaToException, which importUsers treats as a failure of this user. The elapsed time is
	 * logged at debug level.
	 */
	private static void createSecSignId(String secSignIdName, IdProfile idProfileData,
			Map<String, ExtPersonData> extendedData, boolean isActivateAllUsers, String csvFileName, boolean isLdap,
			Long userId, RequestContext context, Long orgId, Connection conn) throws SeltaToException {

		String sessionPasswordPlainText = null;
		Log.info("Import SecSign ID with username '" + secSignIdName + "'.");
		long start = System.currentTimeMillis();
		SecPkiService service = context.getService();
		ExtPersonData[] arr = null;
		// arr stays null without extended data, and the loop below then walks an empty array.
		if (extendedData != null) {
			Collection<ExtPersonData> values = extendedData.values();
			arr = values.toArray(new ExtPersonData[0]);
		}
		boolean isSendSignupMail = true;
		// csvFileName receives the source name, either the uploaded file name or the LDAP URL.
		service.createSecSignId(secSignIdName, orgId, idProfileData, false, null, false, csvFileName, isActivateAllUsers, userId, conn);
		try {
			// the extended data belong to the user of the new SecSign ID
			Long userIdId = service.findSecSignId(secSignIdName, orgId, true, conn).getUserIdId();
			for (ExtPersonData extData : arr == null ? new ExtPersonData[0] : arr) {
				extData.setUserIdId(userIdId);
				new ExtPersonDataDao(context, null).insert(extData, conn);
			}
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot store the extended data of SecSign ID '" + secSignIdName + "': " + e.getMessage(), e);
		}
		long time = System.currentTimeMillis() - start;
		Log.debug("Import SecSign ID with username '" + secSignIdName + "' took " + time + "ms");
	}

	@Override
	protected void handleDelete(RequestContext context, Connection conn) throws RestException {
		// DELETE is not supported by this handler.
		throw methodNotAllowedException();
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return allowedRequestTypes;
	}

	@Override
	public StringBuilder getIndexPage() {
		// Concatenates the page patterns, then fills their placeholders from data.
		StringBuilder out = loadPattern("pattern/pattern_serverconfig_checks.html");
		out.append(loadPattern("pattern/pattern_extdata_create_dialog.html"));
		out.append(loadPattern("pattern/pattern_enrollment_details_userimport.html"));
		// Present only after a preview; each field name is paired with the mapping at the same
		// index.
		if (data.get("fieldnames") instanceof List) {
			// the preview of a posted file: each field name with the field it maps to
			List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
			for (int n = 0; n < ((List<?>) data.get("fieldnames")).size(); n++) {
				// Map.of rejects nulls, so every field name and mapping must be non-null.
				fields.add(Map.of("fieldname", ((List<?>) data.get("fieldnames")).get(n), "mapping", ((List<?>) data.get("mappings")).get(n)));
			}
			out.append(buildOverviewList(fields, "enrollment_preview", true));
		}
		out.append(loadPattern("pattern/pattern_serverconfig_idprofileconf_dialog.html"));
		out.append(loadPattern("pattern/pattern_enrollment_details.html"));
		StringUtils.replacePlaceholders(out, toTemplateParams(data));
		return out;
	}

	/**
	 * Method that is used to map the field names from the CSV file or ldap
	 * directory to the field names in the database.
	 * 
	 * @param headers
	 *            The fields from the imported data that needs to be mapped.
	 * @param filterOnlyMappedFields
	 *            If true, known field names are mapped to their database
	 *            fields; otherwise every field is mapped to an extended
	 *            person data field.
	 * @return The list with the mappings. Fields without a known mapping are
	 *         prefixed with "ExtPersonData.".
	 */
	private static List<String> mapFieldNames(List<String> headers, boolean filterOnlyMappedFields) {
		// Returns one entry per header in input order; the lookup ignores case, but the
		// ExtPersonData suffix keeps the header as written. With true, [Mail, Dept] gives
		// [IdProfile.emailAddress, ExtPersonData.Dept]; with false, [ExtPersonData.Mail,
		// ExtPersonData.Dept].
		List<String> mappings = new ArrayList<String>();
		if (headers == null) {
			return mappings;
		}

		if (filterOnlyMappedFields) {
			for (String header : headers) {
				String headerLower = header.toLowerCase();

				if (fieldNameMappings.containsKey(headerLower)) {
					mappings.add(fieldNameMappings.get(headerLower));
				} else {
					mappings.add("ExtPersonData." + header);
				}
			}
		} else {
			for (String header : headers) {
				mappings.add("ExtPersonData." + header);
			}
		}

		return mappings;
	}

}
