package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WflPfStepSigner;

/**
 * Sends and verifies one-time passwords for two purposes, taken from the first path part:
 * WorkflowStepAccess and SignatureApproval. A request must carry either a "Send" or a "Verify"
 * parameter.
 */
public class OtpAuthHandler extends WorkflowSessionHandler {

	@Override
	protected void handleGet(RequestContext requestContext, Connection conn) {
		// Nothing to check for this handler.
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection conn)
			throws SQLException, ServiceException, RestException {

		if (!hasValidSession()) {
			throw createInvalidSessionException();
		}

		Long pfId = null;
		Long stepId = null;

		// An external session is tied to one portfolio and step. Once the request's secret matches
		// the session's, the ids come from the session rather than from request parameters.
		if (session instanceof ExternSession) {
			// For external sessions -> test and get the portfolio from the session.

			final ExternSession externSession = (ExternSession) session;

			String secret = getParameter("secret");
			if (secret == null) {
				throw new RestException(
						"The secret of the external signature portal session must be sent as parameter 'secret'.",
						400);
			} else if (!externSession.getSecret().equals(secret)) {
				throw new RestException(
						"The secret of the external signature portal session is different than the secret from the request.",
						400);
			}

			pfId = externSession.getPortfolioId();
			stepId = externSession.getStepId();
		} else {
			pfId = getLongParam("Portfolio");
			stepId = getLongParam("WorkflowStep");
		}

		// An unknown purpose is rejected only after the portfolio has been loaded.
		final String purpose = getPathParam(0);
		final WorkflPortfolio portfolio = loadPortfolio(pfId, requestContext, conn);
		WorkflPfStep step = null;
		Long accessType = null;
		WflPfStepSigner signer;
		// With a loaded step, the access type comes from the step or its action option. Without
		// one, it comes from the "Type" request parameter.
		if (!BooleanUtils.isFalse(portfolio.isWorkflow()) && stepId != null) {
			step = loadStep(stepId, requestContext, conn);
			signer = getStepSigner(portfolio, step, false, requestContext, conn);
		} else {
			signer = getSigner(requestContext, conn);
			accessType = getLongParam("Type");
		}

		String mobileNumber = signer.getMobileNumber();
		String emailAddress = signer.getEmail();
		String otp = null;

		// Get the access type from the step (1 if the step has none):
		// 2: OTP sent to the email address
		// 3: OTP sent to the mobile number
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			if (step != null) {
				Long tmp = step.getAccessType();
				if (tmp == null)
					accessType = 1L;
				else
					accessType = tmp;
			}
			otp = session.getWorkflowOtp(pfId, stepId);

		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			if (step != null) {
				Long tmp = new WflActionOptionDao(RequestContext.getSystemContext(), null)
						.getSigApprovalTypeId(step.getActionOptionId(), conn);

				if (tmp == null)
					accessType = 1L;
				else
					accessType = tmp;
			}
			otp = session.getApprovalOtp(pfId, stepId);

		} else {
			throw new RestException("Unknown OTP purpose " + purpose);
		}

		// This can be null only in the step-less branch, when no "Type" parameter was sent.
		if (accessType == null)
			throw new RestException("No access type was specified.",
					403);

		if (hasParameter("Send")) {
			// Access type 1, the default for a step without its own type, matches neither channel
			// and is rejected with 500 for both send and verify.
			if (accessType == 2) {
				sendEmailOtp(pfId, stepId, signer, requestContext, conn);
			} else if (accessType == 3) {
				sendSmsOtp(pfId, step, mobileNumber, requestContext, conn);
			} else {
				throw new RestException("Unknown OTP send method '" + accessType
						+ "' was specified as access type.",
						500);
			}

		} else if (hasParameter("Verify")) {
			// A verify is only accepted after an OTP was stored in the session for this purpose,
			// portfolio and step.
			if (otp == null)
				throw new RestException("Cannot verify OTP. No OTP sent to user.", 494);

			// From here on, otp holds the value entered by the user.
			otp = getParameter("otp");
			if (accessType == 2) {
				verifyEmailOtp(pfId, stepId, emailAddress, otp, requestContext, conn);
			} else if (accessType == 3) {
				verifySmsOtp(pfId, stepId, mobileNumber, otp, requestContext, conn);
			} else {
				throw new RestException("Unknown OTP send method '" + accessType
						+ "' was specified as access type.",
						500);
			}
		} else {
			throw unknownParameterException();
		}
	}

	/**
	 * Sends an OTP to the specified mailaddr to access a portfolio or
	 * workflowstep with the external portal.
	 *
	 * @param pfId
	 *            The id of the portfolio. Cannot be null.
	 * @param stepId
	 *            The id of the workflow step. If the stepId is null only access
	 *            to the portfolio will be allowed.
	 * @param signer
	 *            The signer that wants to access the documents. Used to
	 *            retrieve the mail address and other information that will be
	 *            send in the email.
	 */
	private final void sendEmailOtp(Long pfId, Long stepId,
			WflPfStepSigner signer, RequestContext iContext,
			Connection iCon) throws RestException, SQLException, ServiceException {
		WorkflPortfolio workflow = loadPortfolio(pfId, iContext, iCon);
		if (StringUtils.isEmpty(signer.getEmail()))
			throw new RestException("No email address set to send the OTP.",
					500);

		// For a non-workflow portfolio the OTP is stored for the portfolio only, and the link
		// built below carries no step.
		if (BooleanUtils.isFalse(workflow.isWorkflow()))
			stepId = null;

		String extSignatureUrl;
		// External sessions get a link built from the session secret. Other sessions get a
		// portfolio link.
		if (session instanceof ExternSession) {
			final ExternSession externSession = (ExternSession) session;
			final boolean showStepByStep = getWorkflowConf(getOrgId(), iContext,
					iCon).getBoolean("showstepbystepexternpages");
			extSignatureUrl = getServerBaseUrl() + SignatureEditorPage.createSessionUrl(externSession.getSecret(), null, showStepByStep);

		} else {
			extSignatureUrl = getServerBaseUrl() + SignatureEditorPage.portfolioEditorUrl(workflow, stepId, null);
		}

		final SecPkiService secPki = getSignMeService();
		try {
			final Map<String, Object> params = new HashMap<>();
			params.put("SECSIGNID", signer.getSecSignId());
			params.put("USER_NAME", signer.getEmail());
			params.put("FIRSTNAME", signer.getFirstName());
			params.put("LASTNAME", signer.getLastName());
			params.put("WORKFLOW_NAME", workflow.getName());
			params.put("EXTERN_SIGNATURE_URL", extSignatureUrl);
			params.put("EXTERN_SIGNATURE_URL_WITHOUT_PROTOCOL",
					ConfigLookup.stripProtocol(extSignatureUrl));
			String otpId = secPki.sendEmailOtp(signer.getEmail(), 22, params, getOrgId(),
					iCon);
			// The id returned by the service is stored under the purpose from the path.
			storeOtp(otpId, pfId, stepId);
		} catch (SeltaToException e) {
			throw serverErrorWithCauseException(
					"Cannot send OTP by email", e);
		}
	}

	/**
	 * Verifies an OTP that was send to the specified mailaddr to access a
	 * portfolio or workflowstep with the external portal.
	 * 
	 * @param pfId
	 *            The id of the portfolio. Cannot be null.
	 * @param stepId
	 *            The id of the workflow step. If the stepId is null only access
	 *            to the portfolio will be allowed.
	 * @param mailAddress
	 *            The mail address of the signer that should work with the
	 *            workflow.
	 * @param otp
	 *            The one time password to authenticate the signer.
	 */
	private final void verifyEmailOtp(Long pfId, Long stepId, String mailAddress, String otp,
			RequestContext iContext, Connection iCon) throws RestException {
		final SecPkiService secPki = getSignMeService();
		try {
			if (StringUtils.isEmpty(mailAddress))
				throw new RestException("No email address set to verify the OTP.",
						500);

			// Status 495 marks a wrong code, distinct from 494, which means no OTP was sent.
			if (!secPki.verifyEmailOtp(mailAddress, otp, getOrgId(), iCon)) {
				throw new RestException("OTP sent by email is not valid.",
						495);
			}

			// The session is confirmed only after the service has accepted the OTP.
			confirmOtp(otp, pfId, stepId);
		} catch (SeltaToException e) {
			throw serverErrorWithCauseException(
					"Cannot verify OTP sent by email", e);
		}
	}

	/**
	 * Sends an OTP to the specified mobilenumber to access a portfolio or
	 * workflowstep with the external portal.
	 * 
	 * @param pfOrWorkflowId
	 *            The id of the portfolio or workflow.
	 * @param step
	 *            The workflowstep to access.
	 * @param mobileNumber
	 *            The mobilenumber to send the OTP to.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private final void sendSmsOtp(Long pfOrWorkflowId, WorkflPfStep step,
			String mobileNumber, RequestContext iContext, Connection iCon)
			throws SQLException, ServiceException, RestException {
		// Collect parameters:
		final WorkflPortfolio portfolio = loadPortfolio(pfOrWorkflowId, iContext, iCon);
		final WorkflDocumentDao wfDocDao = new WorkflDocumentDao(iContext, getDaoSettings());
		List steps = null;
		// Document names only fill the message. A lookup failure is logged, steps stays null, and
		// the SMS is still sent.
		try {
			List allFiles = wfDocDao.getDocuments(portfolio.getId(), false, iCon);
			// Without a workflow or a step, all documents of the portfolio are named. Otherwise
			// only the step's documents are named.
			if (BooleanUtils.isFalse(portfolio.isWorkflow()) || step == null) {
				steps = PortfolioExporter.getDocumentNames(allFiles);
			} else {
				List filesOfStep = PortfolioExporter.filterDocuments(allFiles, portfolio,
						step.getId(), true, true, iContext, iCon);
				steps = PortfolioExporter.getDocumentNames(filesOfStep);
			}
		} catch (ServiceException se) {
			Log.error(se);
			steps = null;
		} catch (SQLException se) {
			Log.error(se);
			steps = null;
		}

		// Insertion order decides which placeholder gets its share first when shortening: workflow
		// name, then service name, then document names.
		final Map params = new LinkedHashMap<>();
		params.put("%workflowname%", portfolio.getName());
		params.put("%servicename%", getServerName(getOrgId(), iCon));
		params.put("%documentname%", CollectionHelpers.join(steps, ", "));

		final String phoneParamName = "%otp%";
		if (StringUtils.isEmpty(mobileNumber))
			throw new RestException("No phone number set to send the OTP.",
					500);

		final String purpose = getPathParam(0);
		final String patternId;
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			patternId = "80000610";
		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			patternId = "80000611";
		} else {
			throw new RestException("Cannot send OTP via SMS as the prupose is unknown: "
					+ purpose);
		}

		SecPkiService secPki = getSignMeService();
		final PinTanAdmin pintanAdmin;
		try {
			pintanAdmin = secPki.getPasswordPolicy(
					getOrgId(), 5, iCon);
		} catch (SeltaToException e) {
			throw serverErrorWithCauseException(
					"Could not find a policy for SMS OTP. Create one in the password policies first.", e);
		}
		// The OTP is not in the text yet. %otp% stays in the message and is passed on to the
		// service, so its length is reserved in the budget.
		int passwordLength = 6;

		if (pintanAdmin.getPasswordLength() != null)
			passwordLength = pintanAdmin.getPasswordLength();

		// If the text is still too long after shortening, it is cut hard below. E.g. an OTP length
		// of 6 and the 5-character %otp% cut it to 70 - 1 - 1 = 68 characters.
		int smsLength = 70;

		String finalMsg = translate(patternId);
		final StringBuilder tmpMsg = new StringBuilder(finalMsg);

		StringUtils.replacePlaceholders(tmpMsg, params, false);
		finalMsg = tmpMsg.toString();
		try {
			if (finalMsg.length() > smsLength) {

				final String pattern = translate(patternId);
				// The fixed text is the pattern minus the placeholder names it contains. E.g. a
				// 60-character pattern with %otp% (5) and %workflowname% (14) leaves 41
				// characters.
				int msgWithoutParamLength = pattern.length();
				if (pattern.contains(phoneParamName)) {
					msgWithoutParamLength -= phoneParamName.length();
				}

				final Set<String> existingParams = new LinkedHashSet<>();
				for (final String param : (Set<String>) params.keySet()) {
					if (pattern.contains(param)) {
						msgWithoutParamLength -= param.length();
						existingParams.add(param);
					}
				}

				// With the example above and an OTP length of 6: 70 - (41 + 6) = 23 characters are
				// left for the placeholder values.
				final int availableContentLength = smsLength -
						(msgWithoutParamLength + passwordLength);
				if (availableContentLength < 0) {
					throw serverErrorException("Cannot send OTP via SMS. "
							+ "The message with pattern id "
							+ patternId
							+ " is to long. "
							+ "SMS message can have a length of 70 characters only.");
				}

				// Shorten each param by the same amount of chars.
				// Chars not needed by a shorter param are handed on to the
				// following params.
				if (!existingParams.isEmpty()) {
					// The budget grows as it goes. E.g. 23 characters over 2 params gives 11 each.
					// If the first value is only 5 long, the unused 6 go to the second, which then
					// may use 17.
					int charsPerContent = availableContentLength
							/ existingParams.size();
					int i = 1;

					for (final String existingParam : existingParams) {
						String tmp = (String) params.get(existingParam);

						if (tmp.length() > charsPerContent) {
							// A cut value is exactly charsPerContent long, including the "...". A
							// budget below 3 makes substring throw, which the catch below logs.
							tmp = tmp.substring(0, (charsPerContent) - 3)
									+ "...";
						} else {
							int remainingChars = charsPerContent - tmp.length();
							int charsPerParamLeft;
							if (i < existingParams.size()) {
								// make available
								int paramsLeft = existingParams.size() - i;
								charsPerParamLeft = remainingChars
										/ paramsLeft;
							} else {
								charsPerParamLeft = remainingChars;
							}

							charsPerContent += charsPerParamLeft;
						}
						params.put(existingParam, tmp);

						i++;
					}
				}

				// The message is rebuilt from the pattern with the shortened values.
				finalMsg = formatMessage(patternId, params);
			}
		} catch (Exception e) {
			// send the message anyway
			Log.error(e);
		}

		// cut the message so that the OTP still fits into the SMS.
		if (finalMsg.length() > smsLength)
			finalMsg = finalMsg.substring(0, smsLength - 1
					- (Math.abs(passwordLength - phoneParamName.length())));

		try {
			Long groupId = getOrgId();
			final Long secSignId;
			// A session with a user name must resolve to a SecSignID. Sessions without a user name
			// send with a null id.
			if (session.getUserName() != null) {
				final SecSignID signature = getSecSignId(session.getUserName(), false, iContext, iCon);

				if (signature == null) {
					Log.warn("No SecSignId could be found for the given username "
							+ session.getUserName());
					throw serverErrorException(
							"Cannot send OTP via SMS");
				}

				secSignId = signature.getId();
			} else {
				secSignId = null;
			}
			String externalId = null;
			if (AbstractServerSession.isExternalSession(session)) {
				ExternSession externalSession = (ExternSession) session;
				externalId = externalSession.getExternalId();
			}

			// When the request has no group, the portfolio's group is used.
			if (groupId == null) {
				groupId = portfolio.getOrgId();
			}

			// An unparsable number is passed to the service as an empty string.
			final PhoneNumber number = PhoneNumberParser.parse(mobileNumber);

			final String otpId = secPki.sendSmsOtp(
					number == null ? "" : number.getNumber(), finalMsg, phoneParamName,
					secSignId, externalId, portfolio, step, groupId, iCon);
			Long stepId = null;
			// A step id is stored only for workflow portfolios that have a step, matching the
			// email path.
			if (BooleanUtils.isTrue(portfolio.isWorkflow())) {
				if (step != null) {
					// step id stays null if no step constrains the otp
					// handling
					stepId = step.getId();
				}
			}
			storeOtp(otpId, pfOrWorkflowId, stepId);
		} catch (SeltaToException e) {
			throw serverErrorWithCauseException(
					"Cannot send OTP via SMS", e);
		}
	}

	/** The text of the message ID with the values in place of its placeholders. */
	private String formatMessage(String messageId, Map<String, Object> values) {
		return StringUtils.replacePlaceholders(new StringBuilder(translate(messageId)), values, false).toString();
	}

	/**
	 * Verifies an OTP that was send to the specified mobile number to access a
	 * portfolio or workflowstep with the external portal.
	 * 
	 * @param pfId
	 *            The id of the portfolio. Cannot be null.
	 * @param stepId
	 *            The id of the workflow step. If the stepId is null only access
	 *            to the portfolio will be allowed.
	 * @param mobileNumber
	 *            The mobilenumber to verify the OTP.
	 * @param otp
	 *            The one time password to validate.
	 */
	private final void verifySmsOtp(Long pfId, Long stepId, String mobileNumber,
			String otp, RequestContext iContext, Connection iCon) throws RestException {
		final SecPkiService secPki = getSignMeService();
		try {
			if (StringUtils.isEmpty(mobileNumber))
				throw new RestException("No phone number set to verify the OTP.",
						500);

			final PhoneNumber number = PhoneNumberParser.parse(mobileNumber);

			final boolean otpCheck = secPki.verifySmsOtp(
					number == null ? "" : number.getNumber(), otp, getOrgId(), iCon);

			if (!otpCheck)
				throw new RestException("OTP sent via SMS is not valid.",
						495);

			confirmOtp(otp, pfId, stepId);

		} catch (SeltaToException e) {
			throw serverErrorWithCauseException(
					"Cannot verify OTP sent via SMS", e);
		}
	}

	/**
	 * Sets an OTP to the session. Depending on the purpose, the OTP will be
	 * set as step access OTP or as signature approval OTP.
	 * 
	 * @param otp
	 *            The OTP (one time password) to set for later
	 *            validation/authentication.
	 * @param portfolioId
	 *            The id of the portfolio for which the OTP is sent. Cannot be
	 *            null.
	 * @param stepId
	 *            The id of the workflow step for which the OTP is sent.
	 * @throws RestException
	 *             If the purpose of the OTP is unknown.
	 */
	private final void storeOtp(String otp, Long portfolioId, Long stepId)
			throws RestException {
		// The purpose is read from the path again. A new purpose has to be added here, in
		// confirmOtp, in process and in sendSmsOtp.
		final String purpose = getPathParam(0);
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			session.setWorkflowOtp(otp, portfolioId, stepId);
		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			session.setApprovalOtp(otp, portfolioId, stepId);
		} else {
			throw new RestException("Unknown OTP purpose " + purpose);
		}
	}

	/**
	 * Passes a verified OTP to the session. Depending on the purpose, the
	 * step access or the signature approval is confirmed.
	 * 
	 * @param otp
	 *            The verified OTP (one time password).
	 * @param portfolioId
	 *            The id of the portfolio for which the OTP is sent. Cannot be
	 *            null.
	 * @param stepId
	 *            The id of the workflow step for which the OTP is sent.
	 * @throws RestException
	 *             If the purpose of the OTP is unknown.
	 */
	private final void confirmOtp(String otp, Long portfolioId, Long stepId)
			throws RestException {
		final String purpose = getPathParam(0);
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			session.setWorkflowOtpConfirmed(otp, portfolioId, stepId);
		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			session.setApprovalOtpConfirmed(otp, portfolioId, stepId);
		} else {
			throw new RestException("Unknown OTP purpose " + purpose);
		}
	}

	/**
	 * Requests rejected by the base handler are answered as method not allowed.
	 */
	@Override
	protected void handleDelete(RequestContext iContext, Connection iCon)
			throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getIndexPage() {
		return null;
	}

	@Override
	public TemplatePage getTemplatePage(RequestContext iContext, Connection iCon) {
		return new DefaultView(serviceContext, iCon);
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_134;
	}

}
