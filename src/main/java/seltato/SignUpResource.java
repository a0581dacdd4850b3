/*
 * Serves the REST endpoints that manage sign-up for the effective organisation. GET returns either
 * the active invites, keyed by email, or the stored sign-up configuration with its items. POST or
 * PUT either saves a new configuration built from request parameters or sends email invites, and
 * DELETE is always rejected. Each GET and POST branch first checks a permission string with
 * session.isAllowed and answers 403 when it is denied. The invite path trims, lowercases and
 * de-duplicates the addresses, may filter them by the ID-reuse setting, may attach a user
 * contingent, creates the invites through SignUpInviteService and mails each one a link, writing
 * counts into the inherited data map as it goes.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserContingent;

public class SignUpResource extends RestRequestHandler2{

	public SignUpResource(SecSignWebHandler parent) {
		super(parent);
	}

	/**
	 * A failed lookup is logged and counts as having no SecSignID, so that address stays in the
	 * invite set.
	 */
	private final boolean hasSecSignId(String userName, RequestContext rc, Connection con) {
		try {
			return getSecSignId(userName, false, rc, con) != null;
		} catch (RestException ex) {
			Log.error(ex, "Failed to find the SecSignID");
			return false;
		}
	}
	
	/**
	 * checkUserName signals a rejected name by throwing SeltaToException, and this method turns
	 * that into false so that the stream filter in inviteEmails drops the address.
	 */
	private final boolean canInviteUsername(String userName, RequestContext rc, Connection con) {
		SecPkiService mauthService = rc.getSecPkiService();
		try {
			mauthService.checkUserName(userName, getEffectiveOrgId(), con);
			return true;
		} catch (SeltaToException ex) {
			Log.info("SignUp: The username '"+userName+"' is not allowed and no invite will be send.");
			Log.error(ex);
			return false;
		}
	} 

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1345;
	}

	@Override
	public StringBuilder getIndexPage() {
		return null;
	}

	@Override
	public TemplatePage getTemplatePage(RequestContext rc, Connection con) {
		return null;
	}

	@Override
	protected void handleGet(RequestContext rc, Connection con) throws SQLException, ServiceException, RestException {
		// Only the first path segment is used, compared case-insensitively. A missing segment or
		// any value other than "invites" or "config" gets the unknown-parameter error.
		if (getPathParamCount() > 0) {
			if (getPathParam(0).equalsIgnoreCase("invites")) {
				if (!session.isAllowed("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList", rc, con)) {
					throw new RestException(
							"User '" + session.getUserName() + "' is not allowed to view the signup invite list.", 403);
				}
				Map inviteMap = this.loadInviteMap(rc, con);
				data.put("activeinvites", inviteMap);
			} else if (getPathParam(0).equalsIgnoreCase("config")) {
				if (!session.isAllowed("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", rc, con)) {
					throw new RestException(
							"User '" + session.getUserName() + "' is not allowed to get signup configuration.", 403);
				}
				final SignUpConfigService signupcsvc = new SignUpConfigService(rc, this.getDataAccess());
				final SignUpConf signupconf = signupcsvc.loadConfig(getEffectiveOrgId(), con);
				if (signupconf != null) {
					// The configuration's fields are merged at the top level of the response.
					// Items are added under "items" only when the list is non-null and non-empty,
					// so a missing key means there are no items.
					data.putAll(toMap(signupconf));

					if(signupconf.getSignUpItems() != null) {
						List<SignUpItem> items = signupconf.getSignUpItems(); 
						if (!items.isEmpty()) {
							List dataItems = new ArrayList();
							for (SignUpItem item: items) {
								dataItems.add(toMap(item));
							}
							data.put("items", dataItems.toArray());
						}
					}
				}

			} else {
				throw unknownParameterException();
			}
		} else {
			throw unknownParameterException();
		}
	}

	/**
	 * Returns an empty map when there are no invites. Because results are keyed by email, a later
	 * invite with the same address overwrites an earlier one.
	 */
	private final Map<String, Object> loadInviteMap(RequestContext rc, Connection con) throws ServiceException, SQLException {
		final SignUpInviteService inviteService = new SignUpInviteService(rc, this.getDataAccess());

		List<SignUpInvite> invites = inviteService.loadInvites(getEffectiveOrgId(), con);

		Map<String, Object> result = new HashMap<String, Object>();
		if (invites.isEmpty()) {
			return result;
		}
		Map map;
		for (SignUpInvite invite : invites) {
			map = toMap(invite, false);
			Timestamp date = (Timestamp) map.get("datecreated");
			if (date != null) {
				// Replaces the Timestamp with a string in the pattern below, using the JVM's
				// default time zone. Entries without a creation date keep the null value.
				SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
				map.put("datecreated", format.format(date));
			}
			result.put(invite.getEmail(), map);
		}
		return result;
	}

	@Override
	protected void handlePostOrPut(RequestContext rc, Connection con)
			throws SQLException, ServiceException, RestException {
		// Dispatches on the first path segment in the same way as handleGet.
		if (getPathParamCount() > 0) {
			if (getPathParam(0).equalsIgnoreCase("config")) {
				if (!session.isAllowed("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", rc, con)) {
					throw new RestException(
							"User '" + session.getUserName() + "' is not allowed to update signup configuration.", 403);
				}
				updateSignUpConfiguration(rc, con);
			} else if (getPathParam(0).equalsIgnoreCase("emailinvite")) {
				if (!session.isAllowed("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", rc, con)) {
					throw new RestException(
							"User '" + session.getUserName() + "' is not allowed to invite a user for signup.", 403);
				}
				// A single "emailtoinvite" takes precedence over the bulk form. A blank value is
				// rejected before any work is done.
				if (hasParameter("emailtoinvite")) {
					String emailToInvite = getParameter("emailtoinvite");
					if (!StringUtils.isNotBlank(emailToInvite)) {
						throw wrongParameterCountException();
					}
					List<String> emails = Collections.singletonList(emailToInvite);
					inviteEmails(emails, getEffectiveOrgId(), rc, con);
				} else if (hasParameter("signup-invite-attr")) {
					List<String> emails;
					try {
						emails = Arrays.asList(getParameterValues("fieldValues"));
						inviteEmails(emails, getEffectiveOrgId(), rc, con);
						data.put("success",Boolean.TRUE);
					} catch (Exception e) {
						String errMsg = "Cannot invite the user for the posted CSV formatted data : " + e.getMessage();
						Log.error(e, errMsg);
						throw new RestException(errMsg, 400);
					}
				} else {
					throw wrongParameterCountException();
				}
			} else {
				throw unknownParameterException();
			}
		} else {
			throw unknownParameterException();
		}
	}

	/**
	 * Invites the given emails and stores the invite-token.
	 * 
	 * @param emails provided emails that should get an invite
	 * @param aOrgId organisation id of the entity that get the invites
	 * @param rc request context
	 * @param con database connection
	 * @throws RestException in case of an error with the input data or other errors
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public void inviteEmails(List<String> emails, Long aOrgId, RequestContext rc, Connection con)
			throws RestException, SQLException, ServiceException {
		// An empty or missing list fails here. A list made only of blank entries fails after
		// normalisation.
		if (CollectionHelpers.isEmpty(emails)) {
			throw new RestException("No emails given", 400);
		}
		
		Log.info("SignUp: "+emails.size()+" entries provided to invite.");
		
		data.put("entriesprovided", (long)emails.size());
		Set<String> uniqueEmailsWithoutSecSignID = emails.stream().filter(StringUtils::isNotBlank)
				.map(email -> email.trim().toLowerCase()).collect(Collectors.toSet());
		if (uniqueEmailsWithoutSecSignID.isEmpty()) {
			throw new RestException("No emails given", 400);
		}
		
		//now check for existing/reused usernames
		final SignUpConfigService signupcsvc = new SignUpConfigService(rc, this.getDataAccess());
		final SignUpConf signupconf = signupcsvc.loadConfig(getEffectiveOrgId(), con);
		
		//filter users that cannot create new SecSignID
		if(BooleanUtils.isTrue(signupconf.getEnableIdReuse())) {
			// Filtering happens only when ID reuse is enabled and the username comes solely from
			// the email item. Otherwise every normalised address goes on. canInviteUsername runs
			// first, so the SecSignID lookup is made only for names the service accepts.
			String[] usernameAttributes = signupconf.getValueNamesOfSignUpItemsForUsername();
			
			//is the username mapped to the email?
			if(usernameAttributes.length == 1 && "email".equalsIgnoreCase(usernameAttributes[0])) {
				uniqueEmailsWithoutSecSignID = uniqueEmailsWithoutSecSignID
						.stream()
						.filter(userName -> canInviteUsername(userName, rc, con)) // filter usernames that cannot be used for invites
						.filter(userName -> !hasSecSignId(userName, rc, con)) // filter usernames that have SecSignID
						.collect(Collectors.toSet());
			}
		}
		
		// Fails when filtering removed every address, so that no invites are created.
		if(uniqueEmailsWithoutSecSignID.isEmpty()) {
			throw new RestException("All provided emails were filtered out because they wouldn't be able to create a SecSignID with the current settings.", 400);
		}
		Log.info("SignUp: "+uniqueEmailsWithoutSecSignID.size()+" unique entries were found.");
		// Counts the addresses after de-duplication and filtering, so it can be smaller than
		// entriesprovided.
		data.put("uniqueentries", (long)uniqueEmailsWithoutSecSignID.size());
		UserContingent uc = null;
		// A contingent is considered only when both the global configuration and the organisation
		// enable it.
		if (rc.getConfig().isUserContingentEnabled() && SignUpUserContingentUtils.isContingentEnabled(getEffectiveOrgId())) {
			// we're using user contingent and it is enabled for this org
			// so we need to add an userContingent

			Long simpleSig = 0L;
			// Each quota defaults to 0 when its parameter is absent. A non-numeric value makes
			// Long.valueOf throw NumberFormatException, which the bulk path turns into a 400.
			if (hasParameter("simpleSig")) {
				simpleSig = Long.valueOf(getParameter("simpleSig"));
			}
			Long advancedSig = 0L;
			if (hasParameter("advancedSig")) {
				advancedSig = Long.valueOf(getParameter("advancedSig"));
			}
			Long qualifiedSig = 0L;
			if (hasParameter("qualifiedSig")) {
				qualifiedSig = Long.valueOf(getParameter("qualifiedSig"));
			}
			Long simpleRmtSig = 0L;
			if (hasParameter("simpleRmtSig")) {
				simpleRmtSig = Long.valueOf(getParameter("simpleRmtSig"));
			}
			Long advancedRmtSig = 0L;
			if (hasParameter("advancedRmtSig")) {
				advancedRmtSig = Long.valueOf(getParameter("advancedRmtSig"));
			}
			Long qualifiedRmtSig = 0L;
			if (hasParameter("qualifiedRmtSig")) {
				qualifiedRmtSig = Long.valueOf(getParameter("qualifiedRmtSig"));
			}
			Long qualifiedRmtSeal = 0L;
			if (hasParameter("qualifiedRmtSeal")) {
				qualifiedRmtSeal = Long.valueOf(getParameter("qualifiedRmtSeal"));
			}
			Long identification = 0L;
			if (hasParameter("identification")) {
				identification = Long.valueOf(getParameter("identification"));
			}
			// A contingent object is created only when at least one quota is positive, so with all
			// quotas at 0 the invites get none. The seal quotas that have no request parameter are
			// fixed at 0.
			if (simpleSig.intValue() > 0 || advancedSig.intValue() > 0 || qualifiedSig.intValue() > 0 ||
					simpleRmtSig.intValue() > 0 || advancedRmtSig.intValue() > 0 || qualifiedRmtSig.intValue() > 0 ||
					qualifiedRmtSeal.intValue() > 0 || identification.intValue() > 0) {
				Log.info("Adding User Contingent to Invitation");

				uc = new UserContingent();
				uc.setOrgId(getEffectiveOrgId());
				uc.setDateCreated(new Date());
				uc.setCreatedBy(session.getUserId().getId());

				uc.setSimpleSig(simpleSig);
				uc.setAdvancedSig(advancedSig);
				uc.setAdvancedSeal(0L);
				uc.setQualifiedSealId(0L);
				uc.setQualifiedSig(qualifiedSig);
				uc.setQualifiedSeal(0L);
				uc.setSimpleRmtSig(simpleRmtSig);
				uc.setAdvancedRmtSig(advancedRmtSig);
				uc.setQualifiedRmtSig(qualifiedRmtSig);
				uc.setQualifiedRmtSeal(qualifiedRmtSeal);
				uc.setIdentification(identification);
			}
		}
		final SignUpInviteService inviteService = new SignUpInviteService(rc, this.getDataAccess());

		Log.info("SignUp: Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");
		List<SignUpInvite> invites;
		try {
			// without a session the creator of the invites stays unknown
			Long userID = null;
			if(session != null){
				userID = session.getUserId().getId();
			}

			// A FieldValidationException from invite creation is logged and rethrown as a
			// RestException, so no mail is sent.
			invites = inviteService.createInvites(uniqueEmailsWithoutSecSignID, 21, userID, aOrgId, uc, con);
		} catch(FieldValidationException ex) {
			String msg = "SignUp: An error occured when determining the SignUp otps for the provided emails.";
			Log.error(ex, msg);
			throw new RestException(msg, ex);
		}
		
		Log.info("SignUp: Determined a SignUp invite for every provided email.");

		// send the invites
		Set<String> failedEmails = new HashSet<>();

		// Prefers a two-letter "language" parameter, then the service context's language, then the
		// request locale. For example, "deu" has length 3 and falls through to the context
		// language.
		String language = getParameter("language");
		if (StringUtils.isBlank(language) || language.length() != 2) {
			language = this.serviceContext.getLanguage();
		}
		if (language == null) {
			language = rc.getLocale().getLanguage();
		}
		
		Log.info("SignUp: Start sending invite emails in language '"+language+"'.");
		// A failed send is logged and recorded without stopping the loop, so the remaining
		// addresses still get their mail.
		for (SignUpInvite inviteEntry : invites) {
			Log.info("Send new signup invite for email " + inviteEntry.getEmail());
			try {
				sendInviteMail(inviteEntry.getEmail(), inviteEntry.getOtp(), language, aOrgId, rc, con);
			} catch (Exception e) {
				Log.error(e, "SignUp: Failed to invite '" + inviteEntry.getEmail() + "'");
				failedEmails.add(inviteEntry.getEmail());
			}
		}
		
		// Derived from the unique set rather than the invite list. For example, 5 unique addresses
		// with 1 failed send gives sendinvites 4 and unsendinvites 1.
		long successfullyInvitedEmails = uniqueEmailsWithoutSecSignID.size() - failedEmails.size();
		Log.info("SignUp: "+successfullyInvitedEmails+" invites were successfully send.");
		data.put("sendinvites", successfullyInvitedEmails);
		
		Log.info("SignUp: "+failedEmails.size()+" invites couldn't be send.");
		data.put("unsendinvites", (long)failedEmails.size());
	}
	
	/**
	 * Builds the template context and the sign-up link for one address, then renders mail pattern
	 * 15 in the requested language. A false result from sendMail raises a 500 RestException, and a
	 * ServiceException is logged and wrapped. inviteEmails catches either one per address.
	 */
	private final void sendInviteMail(String emailAddress,
			String otp,
			String language,
			Long orgId,
			RequestContext rc,
			Connection con) throws RestException, ServiceException {
		Log.info("Sending new signup invite to email " + emailAddress);

		SecPkiService mobileAuthService = getSignMeService();

		String inviteToken = otp;

		// values for the placeholders of the mail template
		Map<String, String> context = new HashMap<String, String>();
		context.put("EMAIL_ADDRESS", emailAddress);

		// The link is the server base URL joined with a slash, followed by the signup path and the
		// URL-encoded invite token as the "secret" query parameter.
		String link = StringUtils.join(getServerBaseUrl(), "/") + SignupHandler.signupPath;
		link += "?secret=" + StringUtils.urlEncode(inviteToken);
		Log.debug("The invite URL for the email " + emailAddress + " was created.");
		context.put("SIGNUP_LINK", link);

		int langId = LanguageHandler.getId(language);
		try {
			EMailPattern mailPattern = mobileAuthService.createMailPattern(15, langId,
					context, null, orgId, con);
			boolean sent = mobileAuthService.sendMail(emailAddress, null, mailPattern.getSubject(),
					mailPattern.getBody(), true);
			if (!sent) {
				throw new RestException("Can't reset password because the email can't be sent", 500);
			}
		} catch (ServiceException ex) {
			String msg = "Failed to send the invite signup mail for the email '" + emailAddress + "'";
			Log.info(msg);
			Log.error(ex);
			throw new RestException(msg, ex);
		}
	}

	/**
	 * Builds a complete SignUpConf from flat request parameters and hands it to saveConfig
	 * together with the items. Boolean.valueOf yields true only for "true", ignoring case, so any
	 * other value stores false, and a non-numeric "inviteduration" throws NumberFormatException.
	 */
	private final void updateSignUpConfiguration(RequestContext rc, Connection con)
			throws ServiceException, SQLException, RestException {

		Long orgId = getEffectiveOrgId();
		Boolean twoStepSignUp = Boolean.valueOf(getParameter("twostepsignup"));
		String userGroupIds = getParameter("usergroupIDs");
		List<Long> loginMethodIds = getLongList("loginMethod");
		String loginMethodIdsStr = null;
		Long inviteDuration = Long.valueOf(getParameter("inviteduration"));
		Boolean enableSelfEnroll = Boolean.valueOf(getParameter("enableselfenroll"));
		Boolean enableIdReuse = Boolean.valueOf(getParameter("enableidreuse"));
		Boolean enableDifferingMail = Boolean.valueOf(getParameter("enabledifferingmail"));
		Boolean eIdIdentActive = Boolean.valueOf(getParameter("eididentactive"));
		String languageCode = getParameter("signuplanguage");
		Long modifiedBy = session.getUserId().getId();
		// Login method IDs are stored as one comma-joined string. For example, [3, 7] becomes
		// "3,7", and a null list leaves the value null.
		if (loginMethodIds != null) {
			loginMethodIdsStr = loginMethodIds.stream().map(Object::toString).collect(Collectors.joining(","));
		}
		List<Map> lSignUpItems = (List) MapUtils.getMapList(getRequestParamMap(), "signupitems");

		List<SignUpItem> signUpItems = new ArrayList<SignUpItem>();
		Map h;
		String columnName;
		String columnAlias;
		Boolean mandatoryField;
		Boolean isForUserName;
		// Each entry's nested "field" map supplies the name, alias and flags. The position in the
		// posted list becomes the column index.
		for (int i = 0; i < lSignUpItems.size(); i++) {
			h = lSignUpItems.get(i);
			h = (Map) h.get("field");

			SignUpItem item = new SignUpItem();
			columnName = (String) h.get("name");
			columnAlias = (String) h.get("alias");
			mandatoryField = (Boolean) h.get("mandatory");
			isForUserName = (Boolean) h.get("username");
			// A custom column looks up or creates a person data type named by its alias. The
			// column is then renamed to "ext_" plus that ID and its alias is cleared, so ID 42
			// gives "ext_42".
			if ("ext_custom".equals(columnName)) {
				Long id = new PersonDataTypeDao(rc, this.getDataAccess()).findOrCreate(con, columnAlias, orgId, true);
				if (id == null) {
					throw serverErrorException("Failed to create a personDataType for the new custom value!");
				}
				columnName = "ext_" + id;
				columnAlias = "";
			}
			// Items used to build the username are always stored as mandatory, whatever the posted
			// flag says.
			if (isForUserName) {
				mandatoryField = true;
			}
			item.setColumnIndex(i);
			item.setColumnName(columnName);
			item.setColumnAlias(columnAlias);
			item.setMandatoryColumn(mandatoryField);
			item.setForUserName(isForUserName);

			signUpItems.add(item);
		}

		final SignUpConfigService signupcsvc = new SignUpConfigService(rc, this.getDataAccess());

		SignUpConf signupconf = new SignUpConf();
		signupconf.setOrgId(orgId);
		signupconf.setTwoStepSignUp(twoStepSignUp);
		signupconf.setUserGroupIds(userGroupIds);
		signupconf.setLoginTypeIds(loginMethodIdsStr);
		signupconf.setInviteDuration(inviteDuration);
		signupconf.setModifiedBy(modifiedBy);
		signupconf.setPubSignUpPage(enableSelfEnroll);
		signupconf.setEnableIdReuse(enableIdReuse);
		signupconf.setEnableDiffMail(enableDifferingMail);
		signupconf.seteIdIdentActive(eIdIdentActive);
		signupconf.setLanguageCode(languageCode);

		/* a blank value sets the user group IDs to null */
		if (StringUtils.isBlank(userGroupIds)) {
			signupconf.setNullFields(new String[] { "userGroupIDs" });
		}

		signupcsvc.saveConfig(signupconf, signUpItems, orgId, con);
	}

	@Override
	protected void handleDelete(RequestContext rc, Connection con)
			throws RestException {
	  // Invites and configuration cannot be deleted through this resource, so every DELETE gets
	  // the method-not-allowed error.
	  throw methodNotAllowedException();
	}
}
