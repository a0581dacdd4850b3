/*
 * Serves the email templates of the caller's org over REST. GET lists templates or returns one in
 * a given language, POST or PUT creates a template or updates or resets an existing one, and
 * DELETE removes one language version. The handle methods pick the operation from the path
 * parameter count and the named parameters. Each operation checks its own permission before it
 * reaches the database through EMailPatternManager. handleGet stores its result in the inherited
 * data field, which getIndexPage later renders as a list narrowed by language or as a details
 * page, and patternToMap builds the map form that every operation returns.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.Language;
import welroren.user.bo.SmsProvConfig;

/**
 * The handler is stateful per request: getIndexPage and the render methods read the data field as
 * handleGet filled it, so they depend on handleGet having run for the same request.
 */
public class EMailTemplateResource extends RestRequestHandler2 {
	
	/**
	 * The single name handed out by getInfoParamNames.
	 */
	private static final String[] allowedParams = new String[] {"list"};

	/**
	 * Only handleGet assigns this field. patternToMap reads the address from the request
	 * context of the current call instead.
	 */
	private String defaultSenderAddress;
	
	@Override
	protected void handleGet(RequestContext requestContext, Connection dbConnection) throws SQLException, ServiceException, RestException {
		
		// Each '<' and '>' becomes a space, so a sender in the form "Name <address>" keeps both
		// parts but loses the brackets, which could otherwise be read as markup when rendered.
		defaultSenderAddress = requestContext.getServerConfig().getDefaultSenderAddress();
		if (defaultSenderAddress != null) {
			defaultSenderAddress = defaultSenderAddress.replaceAll("[<>]", " ");
		}

		// With path parameters, either a type or a group must be named. The presence of a language
		// then decides between the list and the details of one pattern.
		if (getPathParamCount() > 0) {
			
			Long emailPatternTypeId = getLongParam("EMailPatternType");
			Long emailGroupId		= getLongParam("EMailGroup");
			Long languageId			= getLongParam("Language");
			// When getLongParam yields no id but a Language parameter is present, its string value
			// is mapped to an id through LanguageHandler.getId.
			if (languageId == null && hasRequestParams("Language")) {
				languageId = Long.valueOf(LanguageHandler.getId(getStringParam("Language")));
			}
			// Neither a type nor a group was given, so there is nothing to select by.
			if (emailPatternTypeId == null && emailGroupId == null) {
				throw unknownParameterException();
			}
			// Without a language the result is a map of pattern maps keyed by pattern id. With a
			// language it is the flat map of one pattern, and loadPatternDetails then also needs
			// both group and type.
			if (languageId == null) {
				data = listPatterns(emailGroupId, emailPatternTypeId, requestContext, dbConnection);
			}
			else {
				data = loadPatternDetails(emailGroupId, emailPatternTypeId, languageId, requestContext, dbConnection);
			}
		}
		else {
			// Without path parameters, every pattern of the org is listed.
			data = listPatterns(null, null, requestContext, dbConnection);
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection dbConnection) throws SQLException, ServiceException, RestException {
		
		// The pattern id is read from the parameter named after this class. Without a path
		// parameter the request body describes a new pattern.
		if (getPathParamCount() > 0) {
			
			Long emailPatternId = getLongParam(getClassName());
			if (emailPatternId == null) {
				throw unknownParameterException();
			}
			updatePattern(emailPatternId, requestContext, dbConnection);
		}
		else {
			createPattern(requestContext, dbConnection);
		}
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection dbConnection) throws SQLException, ServiceException, RestException {
		// Exactly one path parameter, the pattern id, is accepted for deletion.
		if (getPathParamCount() == 1) {
			
			Long emailPatternId = getLongParam(getClassName());
			if (emailPatternId == null) {
				throw unknownParameterException();
			}
			deletePattern(emailPatternId, requestContext, dbConnection);
		}
		else {
			throw wrongParameterCountException();
		}
	}

	@Override
	public String getBackUrl(RequestContext requestContext, Connection dbConnection) {
		// Leads back to the group page of the group named in the request.
		String groupId = getStringParam("EMailGroup");
		return EMailTemplateGroupResource.restPath + "/" + groupId;
	}

	/**
	 * Returns a map from pattern id string to pattern map. Each entry gets the placeholder names
	 * of its type plus the language codes and names of all listed patterns of that type. Patterns
	 * of the same type share one list object per key, so entries read after the loop see every
	 * language. Example: patterns 4 (type 7, en) and 5 (type 7, de) both end up with languagecodes
	 * [en, de].
	 */
	final Map<String, Object> listPatterns(Long emailGroupId, Long emailPatternTypeId, RequestContext requestContext, Connection dbConnection) throws SQLException, ServiceException, RestException {
		
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList", requestContext, dbConnection)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get list of email templates.", 403);
		}

		Map<String, Object> result = new HashMap<>();

		// When emailGroupId is null and a type is given, the default group is resolved from the
		// type.
		if (emailGroupId == null && emailPatternTypeId != null) {
			emailGroupId = DefaultEMailGroup.getDefaultEmailGroupId(emailPatternTypeId.intValue(), getOrgId(), dbConnection);
		}
		EMailPatternManager eMailPatternMgr = new EMailPatternManager(requestContext, getDataAccess());
		// Without group and type, the patterns of every group of the org are listed.
		EMailPattern orgPatterns = new EMailPattern();
		orgPatterns.setOrgId(getOrgId());
		// The example object has only orgId set, so findByExample matches every pattern of the org
		// regardless of group or type.
		List<EMailPattern> emailPatternsOfGroup = emailGroupId == null ? eMailPatternMgr.findByExample(orgPatterns, dbConnection)
				: eMailPatternMgr.getEmailPatternsOfGroup(emailGroupId, emailPatternTypeId, false, getOrgId(), dbConnection);
		// No patterns yields an empty map rather than an error.
		if(!emailPatternsOfGroup.isEmpty()) {
			Map<String, List<String>> languageCodeMapForTemplateTypes = new HashMap<>();
			Map<String, List<String>> languageNameMapForTemplateTypes = new HashMap<>();
			for (EMailPattern emailPattern : emailPatternsOfGroup) {
				Map<String, Object> emailPatternMap = patternToMap(emailPattern, requestContext, dbConnection);
				// getEmailPatternTypeId is unboxed to int here, so every listed pattern must carry
				// a type id.
				emailPatternMap.put("pattern", placeholdersFor(emailPattern.getEmailPatternTypeId()));

				String type = String.valueOf(emailPattern.getEmailPatternTypeId());
				// The same list instance is put into every map of this type, which is why later
				// additions appear in earlier entries too.
				List<String> languageCodes = languageCodeMapForTemplateTypes.computeIfAbsent(type, e -> { return new ArrayList<>(); });
				languageCodes.add((String) emailPatternMap.get("languagecode"));
				List<String> languageNames = languageNameMapForTemplateTypes.computeIfAbsent(type, e -> { return new ArrayList<>(); });
				languageNames.add((String) emailPatternMap.get("language"));
				emailPatternMap.put("languagecodes", languageCodes);
				emailPatternMap.put("languagenames", languageNames);

				// Entries are keyed by id, so a pattern returned twice would keep only its last
				// map.
				result.put(emailPattern.getEmailPatternId().toString(), emailPatternMap);
			}
		}

		return result;
	}

	/**
	 * Looks up the single pattern that matches org, group, type and language. It returns its map
	 * together with the group map, one-element language lists and the placeholders of the type.
	 * Zero matches give 404, and more than one gives 500, because the four keys are expected to
	 * identify one row.
	 */
	private final Map<String, Object> loadPatternDetails(Long emailGroupId, Long emailPatternTypeId, Long languageId, RequestContext requestContext, Connection dbConnection) throws SQLException, ServiceException, RestException {
		
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails", requestContext, dbConnection)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get details of email template.", 403);
		}

		// handleGet passes a null group when only a type was given, and unlike listPatterns no
		// default group is resolved here, so that request ends in this 400.
		if (emailGroupId == null) {
			throw new RestException("Email group id is null.", 400);
		}
		if (emailPatternTypeId == null) {
			throw new RestException("Email pattern type id is null.", 400);
		}
		if (languageId == null) {
			throw new RestException("Could not find instance of email pattern with type id '" + emailPatternTypeId + "' for email group with ID '" + emailGroupId + "'. Language id is null.", 400);
		}

		Long orgId = getOrgId();

		EMailPattern emailPattern = new EMailPattern();
		// The unset fields of this example object are not used as filters, so only these four
		// values select the row.
		emailPattern.setOrgId(orgId);
		emailPattern.setEmailGroupId(emailGroupId);
		emailPattern.setEmailPatternTypeId(emailPatternTypeId.intValue());
		emailPattern.setLanguageId(languageId);

		EMailPatternManager emailPatternMgr = new EMailPatternManager(requestContext, getDataAccess());
		List<EMailPattern> emailPatternsFromDb = emailPatternMgr.findByExample(emailPattern, dbConnection);
		if (emailPatternsFromDb.isEmpty()) {
			throw new RestException("Could not find instance of email pattern with type ID '" + emailPatternTypeId + "' for email group with ID '" + emailGroupId + "' for language '" + LanguageHandler.getCode(languageId.intValue()) + " (" + languageId + ")'", 404);
		}
		if (emailPatternsFromDb.size() != 1) {
			throw new RestException("Found " + emailPatternsFromDb.size() + " instances of email pattern with type ID '" + emailPatternTypeId + "' for email group with ID '" + emailGroupId + "' for language '" + LanguageHandler.getCode(languageId.intValue()) + " (" + languageId + ")' in database.", 500);
		}

		Map<String, Object> result = patternToMap(emailPatternsFromDb.get(0), requestContext, dbConnection);

		// The group is loaded with the caller's org id, and its map is nested under "emailgroup".
		EMailGroup emailGroup = new EMailGroupManager(requestContext, getDataAccess()).getEmailGroup(emailGroupId, orgId, dbConnection);
		Map<String, Object> group = toMap(emailGroup);
		result.put("emailgroup", group);

		// One-element lists give the details map the same keys as a list entry, so both can be
		// rendered the same way.
		List<String> languageCodes = new ArrayList<>();
		languageCodes.add((String) result.get("languagecode"));
		List<String> languageNames = new ArrayList<>();
		languageNames.add((String) result.get("language"));
		result.put("languagecodes", languageCodes);
		result.put("languagenames", languageNames);

		// Placeholders come from the requested type id, which equals the type of the pattern
		// found.
		result.put("pattern", placeholdersFor(emailPatternTypeId.intValue()));
		return result;
	}

	/**
	 * UPDATE-Handler
	 */
	private final Map<String, Object> updatePattern(Long emailPatternId, RequestContext requestContext, Connection dbConnection) throws RestException, ServiceException, SQLException {
		
		// Checks permission and loads the stored pattern by id and org, so ids of another org end
		// in not-found. Either resets the pattern, or writes the request values and then copies
		// the new description to all sibling patterns.
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate", requestContext, dbConnection)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update email template.", 403);
		}

		Long orgId = getOrgId();
		EMailPatternManager emailPatternMgr = new EMailPatternManager(requestContext, getDataAccess());
		EMailPattern emailPatternFromDb = emailPatternMgr.getEmailPattern(emailPatternId, orgId, dbConnection);
		if (emailPatternFromDb == null) {
			throw itemNotFoundException("EMailPattern", emailPatternId);
		}
		// A reset parameter takes precedence, and none of the other request values are applied
		// then.
		if(hasParameter("reset")) {
			return resetPattern(emailPatternId, requestContext, dbConnection);
		}

		// An example object with only the id set selects the row to update.
		EMailPattern emailPatternIdInformation = new EMailPattern();
		emailPatternIdInformation.setEmailPatternId(emailPatternId);

		// patternFromRequest always sets description, active flag and message, with empty strings
		// when they are absent, so these reach the update even when the client did not send them.
		EMailPattern emailPatternNewData = patternFromRequest();
		try {
			long rowcount = emailPatternMgr.update(emailPatternNewData, emailPatternIdInformation, dbConnection);
			// Zero updated rows passes this check, and only more than one row is rejected.
			if (rowcount > 1) {
				throw new RestException("Updated " + rowcount + " instance of email templates with the id '" + emailPatternId + "'.", 500);
			}
		}
		catch (DatabaseException e) {
			throw new RestException(e.getMessage(), 500, e);
		}

		/*
		 * Description of all email patterns with same type and group id has to
		 * equal description
		 * of actual email pattern.
		 */
		Long emailGroupId = emailPatternFromDb.getEmailGroupId();
		Integer emailPatternTypeId = emailPatternFromDb.getEmailPatternTypeId();
		EMailPattern emailPatternIdentifier = new EMailPattern();
		emailPatternIdentifier.setEmailGroupId(emailGroupId);
		emailPatternIdentifier.setEmailPatternTypeId(emailPatternTypeId);
		emailPatternIdentifier.setOrgId(orgId);
		EMailPattern emailPatternDescriptionUpdate = new EMailPattern();
		emailPatternDescriptionUpdate.setDescription(emailPatternNewData.getDescription());
		try {
			// The identifier uses group and type of the stored row and includes the org id, so
			// only patterns of this org are touched. The row count is only logged.
			long rowcount = emailPatternMgr.update(emailPatternDescriptionUpdate, emailPatternIdentifier, dbConnection);
			Log.info("Updated description of " + rowcount + " email pattern of type '" + emailPatternTypeId + "' in email pattern group with ID '" + emailGroupId + "' in org with ID '" + orgId + "'.");
		}
		catch (DatabaseException e) {
			throw new RestException(e.getMessage(), 500, e);
		}
		// The response starts from the row as it was before the update, and then the non-null
		// request values are laid over it, so fields the client left out show their stored values.
		Map<String, Object> result = patternToMap(emailPatternFromDb, requestContext, dbConnection);
		applyPatternValues(result, emailPatternNewData);
		return result;
	}

	/**
	 * Die Methode ersetzt die E-Mail-Vorlage durch die existierende 'default'-Version 
	 * und lädt sie in die Datenbank hoch.
	 */
	private final Map<String, Object> resetPattern(Long emailPatternId, RequestContext requestContext, Connection dbConnection) throws RestException, ServiceException, SQLException {
		
		// Looks the pattern up again by id and org, because the method can also be reached from
		// code that has not loaded it.
		EMailPatternManager emailPatternMgr = new EMailPatternManager(requestContext, getDataAccess());
		EMailPattern emailPatternFromDb = emailPatternMgr.getEmailPattern(emailPatternId, getOrgId(), dbConnection);
		if (emailPatternFromDb == null) {
			throw itemNotFoundException("EMailPattern", emailPatternId);
		}
		Date now = new Date();
		Long effectiveOrgId = getEffectiveOrgId();
		// Type and language are needed to find the default version. A pattern lacking either ends
		// in the server error at the end.
		if(emailPatternFromDb.getEmailPatternTypeId() != null && emailPatternFromDb.getLanguageId() != null) {
			int language = emailPatternFromDb.getLanguageId().intValue();
			// Loads the default versions for this type, language, group and org. Only the first
			// one found is used.
			List<EMailPattern> defaultEmailPatternVersion = DefaultEMailGroup.loadEmailPatterns(emailPatternFromDb.getEmailPatternTypeId(), language, emailPatternFromDb.getEmailGroupId(), emailPatternFromDb.getOrgId(), dbConnection);
			if(defaultEmailPatternVersion.isEmpty()) {
				throw new RestException("Did not find an email pattern for language '" + LanguageHandler.getCode(language)+"'.", 422);
			}
			Log.info("Reset email pattern '"+emailPatternFromDb+"' and update with values loaded from server jar.");
			EMailPattern emailPatternIdInformation = new EMailPattern();
			emailPatternIdInformation.setEmailPatternId(emailPatternFromDb.getEmailPatternId());
			EMailPattern template = defaultEmailPatternVersion.get(0);
			// Only subject, message, description, modification date and effective org id are
			// replaced, and group, type, language and active flag stay as stored.
			EMailPattern newValuesForEmailPatternInDB = new EMailPattern();
			newValuesForEmailPatternInDB.setSubject(template.getSubject());
			newValuesForEmailPatternInDB.setMessage(template.getMessage());
			newValuesForEmailPatternInDB.setDescription(template.getDescription());
			newValuesForEmailPatternInDB.setModificationDate(now);
			newValuesForEmailPatternInDB.setEffectiveOrgId(effectiveOrgId);
			
			try {
				long rowcount = emailPatternMgr.update(newValuesForEmailPatternInDB, emailPatternIdInformation, dbConnection);
				// Exactly one row must change, since the update is selected by a single pattern
				// id.
				if (rowcount != 1) {
					throw serverErrorException("Updated " + rowcount + " email pattern in database. Must be exactly 1.");
				}
			}
			catch (DatabaseException | ServiceException | SQLException e) {
				throw serverErrorWithCauseException("Could not update email pattern in database", e);
			}
			// copy to emailPatternFromDb, for render methods. 
			AbstractDao.copyValues(newValuesForEmailPatternInDB, emailPatternFromDb, true);
			return toMap(emailPatternFromDb);
		}
		else {
			throw serverErrorException("Email pattern with ID '" + emailPatternFromDb + "' does not have an email pattern type or a language.");
		}
	}
	
	/**
	 * INSERT-Handler
	 */
	private final Map<String, Object> createPattern(RequestContext requestContext, Connection dbConnection) throws RestException, ServiceException, SQLException {
		
		// Requires group and type in the request and checks that the group exists for the caller's
		// org. The org id of the new pattern is taken from that group rather than from the
		// request.
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate", requestContext, dbConnection)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to create email template.", 403);
		}

		EMailPattern emailPattern = patternFromRequest();
		if (emailPattern.getEmailGroupId() == null) {
			throw new RestException("Cannot create a new email template. The email group id is null.", 400);
		}
		if (emailPattern.getEmailPatternTypeId() == null) {
			throw new RestException("Cannot create a new email template. The email pattern type id is null.", 400);
		}
		EMailGroup emailGroup = new EMailGroupManager(requestContext, getDataAccess()).getEmailGroup(emailPattern.getEmailGroupId(), getOrgId(), dbConnection);
		if (emailGroup == null) {
			throw new RestException("Cannot create a new email template. The email group was not found.", 404);
		}
		// The insert is owned by the group's org, so a template can only be added to a group the
		// caller's org can load.
		emailPattern.setOrgId(emailGroup.getOrgId());
		EMailPatternManager emailPatternMgr = new EMailPatternManager(requestContext, getDataAccess());
		try {
			emailPatternMgr.insert(emailPattern, dbConnection);
		}
		catch (DatabaseException e) {
			throw serverErrorWithCauseException("Could not create a new email template", e);
		}
		// The map is built from the inserted object. A pattern created without a language is shown
		// as English by patternToMap.
		return patternToMap(emailPattern, requestContext, dbConnection);
	}

	/**
	 * Deletes one language version of a template. Deletion is refused when it is the last pattern
	 * of its group and type, so every group and type keeps at least one version.
	 */
	private final Map<String, Object> deletePattern(Long emailPatternId, RequestContext requestContext, Connection dbConnection) throws RestException, ServiceException, SQLException {

		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate", requestContext, dbConnection)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to delete email template.", 403);
		}

		EMailPatternManager emailPatternMgr = new EMailPatternManager(requestContext, getDataAccess());
		EMailPattern emailPattern = emailPatternMgr.getEmailPattern(emailPatternId, getOrgId(), dbConnection);
		if (emailPattern == null) {
			throw itemNotFoundException("EMailPattern", emailPatternId);
		}
		EMailPattern identifier = new EMailPattern();
		identifier.setEmailPatternTypeId(emailPattern.getEmailPatternTypeId());
		identifier.setEmailGroupId(emailPattern.getEmailGroupId());
		// Counts rows with the same type and group. Example: with en and de versions the count is
		// 2 and de can be deleted, and after that the en version alone counts 1 and is refused
		// with 403.
		long rowcount = emailPatternMgr.countByExample(identifier, dbConnection);
		if (rowcount == 0) {
			throw itemNotFoundException("EMailPattern", emailPatternId);
		}
		if (rowcount == 1) {
			throw new RestException("Cannot delete email template with ID '" + emailPatternId + "'. It is the only version of this email template in th email group with ID '" + emailPattern.getEmailGroupId() + "'.", 403);
		}

		EMailPattern identifierForTemplateToDelete = new EMailPattern();
		identifierForTemplateToDelete.setEmailPatternId(emailPatternId);
		// Deletes by id only, and more than one deleted row is reported as a 500.
		long deleteRowcount = emailPatternMgr.deleteByExample(identifierForTemplateToDelete, dbConnection);
		if (deleteRowcount > 1) {
			throw new RestException("Could not delete email template. Found " + deleteRowcount + " instances with ID '" + emailPatternId + "' in database. Must be exactly 1.", 500);
		}
		else if (deleteRowcount == 0) {
			throw itemNotFoundException("EMailPattern", emailPatternId);
		}
		// Returns the map of the pattern as it was loaded before deletion.
		return toMap(emailPattern);
	}

	/**
	 * Extends the generic toMap with the fields the pages and clients read. These are the subject,
	 * the type, the default email and SMS senders, the SMS or Email label, the language id, code
	 * and display name, and the message decoded as UTF-8. Package-private because listPatterns,
	 * the other package-private entry, builds its entries with it.
	 */
	final Map<String, Object> patternToMap(EMailPattern emailPattern, RequestContext requestContext, Connection dbConnection) throws SQLException, ServiceException {
		
		Map<String, Object> map = toMap(emailPattern);

		map.put("subject", emailPattern.getSubject());
		map.put("type", emailPattern.getEmailPatternTypeId());
		// Read per call from the request context, so this method does not depend on handleGet
		// having set the field.
		String defaultSenderAddress = requestContext.getServerConfig().getDefaultSenderAddress();
		if (defaultSenderAddress != null) {
			defaultSenderAddress = defaultSenderAddress.replaceAll("[<>]", " ");
		}
		map.put("defaultsenderaddress", defaultSenderAddress);
		String defaultSmsSender = "";
		// Any exception from loading or reading the org's SMS config is logged and leaves the
		// sender as the empty string, so a missing SMS setup does not fail the request.
		try {
			SmsProvConfig smsConfig = new SmsProvConfigDao(requestContext, getDataAccess()).getConfigByOrgId(emailPattern.getOrgId(), dbConnection);
			if (smsConfig.getSenderNameOrNmbr() != null) {
				defaultSmsSender = smsConfig.getSenderNameOrNmbr();
			}
		}
		catch (Exception e) {
			Log.exception(e);
			Log.error("Can't get SMS Provider Config to read default sender: " + e.getMessage());
		}
		map.put("defaultsendersms", defaultSmsSender);
		
		map.put("smsemail", EMailPatternTypeHandler.isSmsOtp(emailPattern.getEmailPatternTypeId()) ? "SMS" : "Email");
		Long language = emailPattern.getLanguageId();
		// A pattern without a language is reported as English, so languageid and languagecode are
		// never missing from the map.
		if (language == null) {
			language = Long.valueOf(LanguageHandler.getId("en"));
		}
		map.put("languageid", language);
		map.put("languagecode", LanguageHandler.getCode(language.intValue()));
		// The message is stored as bytes and decoded with the same UTF-8 charset that
		// patternFromRequest uses to encode it.
		if (emailPattern.getMessage() != null) {
			map.put("message", new String(emailPattern.getMessage(), StandardCharsets.UTF_8));
		}

		Language languageObject = new LanguageHandler(requestContext, getDataAccess()).loadLanguage(language.intValue(), dbConnection);
		if (languageObject != null) {
			// The comparison is exact and case-sensitive: only "de" gets German names, and every
			// other client language gets English.
			if (getLanguage().equals("de")) {
				map.put("language", languageObject.getGermanName());
			}
			else {
				map.put("language", languageObject.getEnglishName());
			}
		}
		else {
			// A language id with no stored language still yields a readable label, for example
			// "unknown (12)".
			map.put("language", "unknown (" + language + ")");
		}
		return map;
	}

	/**
	 * Method to generate EMailPattern with data from request.
	 * 
	 * @return EMailPattern with data from request.
	 */
	private final EMailPattern patternFromRequest() throws RestException {
		
		EMailPattern emailPattern = new EMailPattern();
		// Type and group are optional here. createPattern insists on both, and updatePattern
		// accepts them as given.
		Integer emailPatternTypeId = getInteger("emailpttrntypeid");
		if(emailPatternTypeId != null) {
			emailPattern.setEmailPatternTypeId(emailPatternTypeId);
		}
		Long emailGroupId = getLong("emailgroupid");
		if(emailGroupId != null) {
			emailPattern.setEmailGroupId(emailGroupId);
		}
		
		String languageIdString = getParameter("languageid");
		String languageCodeString = getParameter("languagecode");
		// Both spellings would name the language twice and could disagree, so the request is
		// rejected with 400.
		if(languageIdString != null && languageCodeString != null) {
			throw new RestException("Both values languageid and languagecode cannot be set at the same time.", 400);
		}
		if(languageIdString != null) {
			// The languageid value is first tried as a code. Only when that gives no positive id
			// is it parsed as a number with Long.decode, which also accepts forms such as "0x7". A
			// value that is neither makes Long.decode throw NumberFormatException.
			int languageId = LanguageHandler.getId(languageIdString);
			if(languageId > 0) {
				emailPattern.setLanguageId(Long.valueOf(languageId));
			} else {
				emailPattern.setLanguageId(Long.decode(languageIdString));
			}
		} else if (languageCodeString != null) {
			int languageId = LanguageHandler.getId(languageCodeString);
			// A code that LanguageHandler cannot map returns 0, which is rejected with 400.
			if (languageId == 0) {
				throw new RestException("Could not get language id from language code '" + languageCodeString + "'.", 400);
			}
			emailPattern.setLanguageId(Long.valueOf(languageId));
		}
		
		String description = getParameter("description");
		if(description == null) {
			description = "";
		}
		emailPattern.setDescription(description);
		// Every pattern built from a request is marked active.
		emailPattern.setActive((Boolean) true);
		// The subject is taken as sent and may stay null, unlike description and body, which
		// default to the empty string.
		emailPattern.setSubject(getParameter("subject"));
		String message = getParameter("body");
		if(message == null) {
			message = "";
		}
		// For example, "ü" becomes two bytes here and is decoded back to one character by
		// patternToMap.
		emailPattern.setMessage(message.getBytes(StandardCharsets.UTF_8));
		return emailPattern;
	}

	/**
	 * Returns a new list of the placeholder names that a template of the given type may use.
	 * Several type ids share one list through fall-through, and an id not handled below gives an
	 * empty list. Because each call builds a new list, the pattern maps never share it.
	 */
	private static List<String> placeholdersFor(int type) {
		
		List<String> list = new ArrayList<>();
		switch (type) {
		
			case 1:
				list.add("SECSIGNID");
				list.add("EMAIL_ADDRESS");
				list.add("CONFIRMATION_LINK");
				list.add("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR");
				break;
				
			case 2:
				list.add("SECSIGNID");
				list.add("LOCK_TICKET_LINK");
				list.add("LOCK_TICKET_TIMEOUT_SECONDS");
				break;
				
			case 3:
				list.add("SECSIGNID");
				list.add("GENERATED_EPHEMERAL_RESTORATION_CODE");
				list.add("EMAIL_ADDRESS");
				break;
				
			case 9:
			case 11:
				list.add("SECSIGNID");
				list.add("USER_PASSWORD");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				break;
				
			case 10:
			case 56:
			case 57:
				list.add("SECSIGNID");
				list.add("OTP");
				break;
				
			case 13:
				list.add("SECSIGNID");
				list.add("ONBOARDING_LINK");
				break;
				
			case 14:
				list.add("LASTNAME");
				list.add("SUBJECT_SURNAME");
				list.add("INITIAL_PASSWORD");
				break;
				
			case 15:
				list.add("EMAIL_ADDRESS");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				list.add("SIGNUP_LINK");
				break;
				
			case 16:
				list.add("OTP_URLENCODED");
				list.add("EMAIL_ADDRESS_URLENCODED");
				list.add("EMAIL_ADDRESS");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				break;
				
			case 17:
				list.add("OTP_RETURN_URL");
				list.add("OTP");
				list.add("SECSIGNID");
				break;
				
			case 18:
			case 26:
			case 29:
			case 33:
				list.add("WORKFLOW_NAME");
				list.add("DOCUMENT_NAMES");
				list.add("WORKFLOW_SIGNER_NOTE");
				list.add("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS");
				list.add("SIGNATURE_PORTAL_EXT_SIGNATURE_URL");
				list.add("WORKFLOW_STARTER_FIRSTNAME");
				list.add("WORKFLOW_STARTER_LASTNAME");
				list.add("WORKFLOW_STARTER_SECSIGNID");
				list.add("WORKLOW_SIGNER_FIRSTNAME");
				list.add("WORKLOW_SIGNER_LASTNAME");
				list.add("WORKLOW_SIGNER_SECSIGNID");
				break;
				
			case 19:
			case 20:
			case 21:
				list.add("WORKFLOW_NAME");
				list.add("WORKFLOW_USER_NAME");
				list.add("WORKFLOW_DOCUMENT_NAME");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				break;
				
			case 22:
				list.add("FIRSTNAME");
				list.add("LASTNAME");
				list.add("SECSIGNID");
				list.add("USER_NAME");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				list.add("WORKFLOW_NAME");
				list.add("EXTERN_SIGNATURE_URL");
				break;
				
			case 23:
			case 24:
			case 27:
			case 31:
			case 34:
			case 51:
			case 52:
			case 53:
				list.add("WORKLOW_SIGNER_FIRSTNAME");
				list.add("WORKLOW_SIGNER_LASTNAME");
				list.add("WORKLOW_SIGNER_SECSIGNID");
				list.add("WORKFLOW_NAME");
				list.add("DOCUMENT_NAMES");
				list.add("INVALIDATED_DOCUMENT_NAMES");
				list.add("WORKFLOW_CREATE_DATE");
				list.add("WORKFLOW_START_DATE");
				list.add("WORKFLOW_ACTION");
				list.add("DOCUMENT_NAMES");
				list.add("WORKFLOW_STARTER_FIRSTNAME");
				list.add("WORKFLOW_STARTER_LASTNAME");
				list.add("WORKFLOW_STARTER_SECSIGNID");
				list.add("WORKFLOW_REJECTION_DATE");
				list.add("SIGNATURE_PORTAL_DASHBOARD_URL");
				list.add("SIGNATURE_PORTAL_SIGNATURE_URL");
				list.add("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL");
				list.add("WORKFLOW_NEXT_SIGNER_FIRSTNAME");
				list.add("WORKFLOW_NEXT_SIGNER_LASTNAME");
				list.add("WORKFLOW_NEXT_SIGNER_SECSIGNID");
				list.add("WORKFLOW_PREV_SIGNER_FIRSTNAME");
				list.add("WORKFLOW_PREV_SIGNER_LASTNAME");
				list.add("WORKFLOW_PREV_SIGNER_SECSIGNID");
				list.add("WORKFLOW_NOTE");
				list.add("PORTFOLIO_NOTE");
				list.add("WORKFLOW_SIGNER_NOTE");
				list.add("ID_SERVER_SERVICE_NAME");
				list.add("ID_SERVER_URL");
				break;
				
			case 25:
			case 28:
			case 32:
				list.add("WORKFLOW_NAME");
				list.add("WORKFLOW_CREATE_DATE");
				list.add("WORKFLOW_START_DATE");
				list.add("WORKFLOW_ACTION");
				list.add("DOCUMENT_NAMES");
				list.add("WORKFLOW_STARTER_FIRSTNAME");
				list.add("WORKFLOW_STARTER_LASTNAME");
				list.add("WORKFLOW_STARTER_SECSIGNID");
				list.add("WORKFLOW_REJECTION_DATE");
				list.add("SIGNATURE_PORTAL_DASHBOARD_URL");
				list.add("SIGNATURE_PORTAL_SIGNATURE_URL");
				list.add("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL");
				list.add("WORKFLOW_NEXT_SIGNER_FIRSTNAME");
				list.add("WORKFLOW_NEXT_SIGNER_LASTNAME");
				list.add("WORKFLOW_NEXT_SIGNER_SECSIGNID");
				list.add("WORKFLOW_PREV_SIGNER_FIRSTNAME");
				list.add("WORKFLOW_PREV_SIGNER_LASTNAME");
				list.add("WORKFLOW_PREV_SIGNER_SECSIGNID");
				list.add("WORKFLOW_NOTE");
				list.add("PORTFOLIO_NOTE");
				list.add("WORKFLOW_SIGNER_NOTE");
				list.add("ID_SERVER_SERVICE_NAME");
				list.add("ID_SERVER_URL");
				break;
				
			case 30:
				list.add("WORKFLOW_NAME");
				list.add("WORKFLOW_CREATE_DATE");
				list.add("WORKFLOW_START_DATE");
				list.add("WORKFLOW_ACTION");
				list.add("DOCUMENT_NAMES");
				list.add("WORKFLOW_STARTER_FIRSTNAME");
				list.add("WORKFLOW_STARTER_LASTNAME");
				list.add("WORKFLOW_STARTER_SECSIGNID");
				list.add("SIGNATURE_PORTAL_DASHBOARD_URL");
				list.add("SIGNATURE_PORTAL_SIGNATURE_URL");
				list.add("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL");
				list.add("WORKFLOW_NEXT_SIGNER_FIRSTNAME");
				list.add("WORKFLOW_NEXT_SIGNER_LASTNAME");
				list.add("WORKFLOW_NEXT_SIGNER_SECSIGNID");
				list.add("WORKFLOW_PREV_SIGNER_FIRSTNAME");
				list.add("WORKFLOW_PREV_SIGNER_LASTNAME");
				list.add("WORKFLOW_PREV_SIGNER_SECSIGNID");
				list.add("WORKFLOW_APPROVAL");
				list.add("WORKFLOW_NOTE");
				list.add("PORTFOLIO_NOTE");
				list.add("WORKFLOW_SIGNER_NOTE");
				list.add("ID_SERVER_SERVICE_NAME");
				list.add("ID_SERVER_URL");
				break;
				
			case 35:
				list.add("WORKFLOW_NAME");
				list.add("DOCUMENT_NAMES");
				list.add("WORKFLOW_SIGNER_NOTE");
				list.add("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS");
				list.add("WORKFLOW_STARTER_FIRSTNAME");
				list.add("WORKFLOW_STARTER_LASTNAME");
				list.add("WORKFLOW_STARTER_SECSIGNID");
				list.add("WORKLOW_SIGNER_FIRSTNAME");
				list.add("WORKLOW_SIGNER_LASTNAME");
				list.add("WORKLOW_SIGNER_SECSIGNID");
				break;
				
			case 42:
			case 43:
				list.add("OTP");
				list.add("EMAIL_ADDRESS");
				list.add("EMAIL_ADDRESS_URLENCODED");
				break;
				
			case 54:
				list.add("CERT_REQUEST_DATE");
				list.add("SUBJECT_NAME");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				break;
				
			case 55:
				list.add("USER_NAME");
				list.add("DAYS_TO_EXPIRY");
				list.add("SMARTCARD_SERIAL_NUMBER");
				list.add("RENEWAL_AUTH_CODE");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				break;
				
			case 58:
				list.add("SECSIGNID");
				list.add("GENERATED_EPHEMERAL_RESTORATION_CODE");
				break;
				
			case 59:
				list.add("SECSIGNID");
				list.add("MOBILE_PHONE_NUMBER");
				break;
				
			case 60:
				list.add("SECSIGNID");
				break;
				
			case 61:
				list.add("SECSIGNID");
				list.add("OTP_RETURN_URL");
				list.add("OTP");
				break;
				
			case 65:
				list.add("USER_NAME");
				list.add("EMAIL_ADDRESS");
				list.add("CERT_PROFILE");
				list.add("CERT_REQUEST_CONTENT");
				list.add("CERT_REQUEST_PROBLEMS");
				list.add("CERT_REQUEST_VIOLATION_REASON");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				break;
				
			case 66:
				list.add("USER_NAME");
				list.add("SOFTKEY_DOWNLOAD_AUTH_CODE");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				break;
				
			case 67:
				list.add("CERT_REQUEST_DATE");
				list.add("SUBJECT_NAME");
				list.add("CERT_REQUEST_REJECT_REASON");
				list.add("ID_SERVER_URL");
				list.add("ID_SERVER_SERVICE_NAME");
				break;
				
			default:
				break;
		}
		return list;
	}

	@Override
	public StringBuilder getIndexPage() {
		// With a path parameter the details page is built, and otherwise the overview list is
		// built with translation.
		if (getPathParamCount() > 0) {
			return renderDetails();
		}
		return renderList(true);
	}

	@Override
	protected String[] getInfoParamNames() {
		return allowedParams;
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1345;
	}
	
	private final StringBuilder renderList(boolean translate) {
		
		StringBuilder output = null;
		// With no path parameter, data holds all patterns of the org, so renderByLanguage narrows
		// it to one entry per type. Otherwise every entry of data is listed.
		if(getPathParamCount() == 0) {
			output = renderByLanguage(data.values(), translate);
		} else {
			output = buildOverviewList(data, "emailtemplate", translate);
		}
		return output;
	}
	
	final StringBuilder renderByLanguage(Collection<?> emailPatterns, boolean translate) {
		
		String languageCodeFromClient = getLanguage();
		Map<String, Object> templateMapWithLanguageCode = new HashMap<>();
		// Example with client language de and three patterns of one type: in the order fr, en, de,
		// the fr entry is stored first, en replaces it and de replaces en. In the order de, en,
		// the de entry stays because en never replaces a client-language entry.
		for(Object object : emailPatterns) {
			Map<String, ?> templateMap = (Map<String, ?>) object;
			// Entries are grouped by type through the string form of their type id, so the result
			// holds at most one pattern per type.
			String templateTypeId = String.valueOf(templateMap.get("emailpttrntypeid"));
			// An entry in the client's language always overwrites what is stored for its type; an
			// English entry overwrites anything but a client-language entry. Any other language is
			// kept only while nothing is stored yet for that type. getLanguage must not return
			// null here.
			if(languageCodeFromClient.equalsIgnoreCase((String)templateMap.get("languagecode"))) {
				templateMapWithLanguageCode.put(templateTypeId, templateMap);
			} else if ("en".equalsIgnoreCase((String)templateMap.get("languagecode"))
					&& (templateMapWithLanguageCode.get(templateTypeId) == null
						|| !languageCodeFromClient.equalsIgnoreCase((String)((Map<?, ?>) templateMapWithLanguageCode.get(templateTypeId)).get("languagecode")))) {
				templateMapWithLanguageCode.put(templateTypeId, templateMap);
			} else if(!templateMapWithLanguageCode.containsKey(templateTypeId)) {
				templateMapWithLanguageCode.put(templateTypeId, templateMap);
			}
		}
		
		return buildOverviewList(templateMapWithLanguageCode, "emailtemplate", translate);
	}

	private final StringBuilder renderDetails() {
		
		// The script is loaded before the HTML template, and both end up in one buffer whose
		// placeholders are filled at the end.
		StringBuilder result = loadPattern("pattern/js/pattern_summernote.js");
		result.append(loadPattern("pattern/pattern_emailtemplate_details.html"));
		Map<String, ?> overviewData = null;
		// data holds either a single pattern or a map of patterns; prefer the English one
		if(data.get("emailpttrntypeid") == null) {
			for (Object value : data.values()) {
				Map<String, ?> emailPattern = (Map<String, ?>) value;
				// The first pattern is kept as the fallback in case none is in English.
				if(overviewData == null) {
					overviewData = emailPattern;
				}
				if(emailPattern.get("languagecode").equals("en")) {
					overviewData = emailPattern;
					break;
				}
			}
		} else {
			overviewData = data;
		}
		// The chosen pattern's values replace the placeholders in the combined script and HTML.
		StringUtils.replacePlaceholders(result, prepareRenderData(overviewData), false);
		return result;
	}

	/** Overlays the map with the values that are set on the pattern. */
	private static void applyPatternValues(Map<String, Object> map, EMailPattern values) {
		// Null values are skipped, so a field that is null in the request leaves the value already
		// in the map unchanged; for example, a missing subject keeps the stored one.
		toMap(values).forEach((key, value) -> {
			if (value != null)
				map.put(key, value);
		});
	}

	/** The values of the pattern as the %key% placeholders of the details template. */
	@SuppressWarnings("unchecked")
	private Map<String, String> prepareRenderData(Map<String, ?> values) {
		// The cast relies on toTemplateParams accepting any map of pattern values built by
		// patternToMap or toMap.
		return toTemplateParams((Map<String, Object>) values);
	}
}
