/*
 * Drives the public signature portal reached through an external secret: prepareModel checks the
 * session and the portfolio step, issues redirects for finished steps, OTP or eID access and
 * alternative actions, and otherwise adds the subtasks for the step to the ExternHashHolder
 * session while filling the data map. renderPage then picks the requested subtask, sends the user
 * back to the first earlier required subtask that is not done, and assembles the templates chosen
 * by getTemplates. The subtasks and the support text in supportInfoMap are produced by
 * prepareModel and read by renderPage, so rendering relies on the model having been prepared
 * first. Session flags set during preparation also steer which templates the Sign and Done pages
 * use.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

public class SignaturePublicPage extends SignatureEditorBase {
	/**
	 * Workflow settings for the effective organisation, loaded in prepareModel after the redirect
	 * checks; later reads of settings, allowed action types and skippable identification go
	 * through it.
	 */
	private WorkflowConf workflowConf;
	/**
	 * Signer of the current step, fetched lazily by fillSignerInfo on first use and reused for
	 * each later subtask it fills within this instance.
	 */
	private WorkflStepSigner workflStepSigner;
	/**
	 * Holds at most the key supportinfo with the filled support template; when the workflow
	 * context has no template it stays empty and renderPage inserts null for %supportinfo%.
	 */
	private Map<String, String> supportInfoMap = new HashMap<>();

	/**
	 * Steps whose pages are rendered without the shared includes template; getTemplates prepends
	 * that template for every other step name.
	 */
	private static final Collection<String> knownSteps = new HashSet<>(Arrays.asList("Preview", "CheckDocument","Sign","Done","Error"));

	/**
	 * Path form without the ExternSecret segment: buildPublicUrl("abc", "t") gives
	 * /rest/signatureportal/v1/ui/SignaturePublic/abc?s=t.
	 */
	public static String buildPublicUrl(String secret, String tokenName) {
		return buildSignaturePublicUrl(secret, null, tokenName);
	}

	/**
	 * The second argument lands before /ExternSecret/ and the first after it:
	 * buildExternSecretUrl("Sign", "abc") gives
	 * /rest/signatureportal/v1/ui/SignaturePublic/abc/ExternSecret/Sign, with no query string.
	 */
	public static String buildExternSecretUrl(String subtask, String secret) {
		return buildSignaturePublicUrl(subtask, secret, (String)null);
	}

	/**
	 * With a non-null secret the path is prefix, secret, /ExternSecret/, cmd; otherwise prefix
	 * plus cmd. A non-null tokenName is appended as the only query parameter s.
	 */
	public static String buildSignaturePublicUrl(String cmd, String secret, String tokenName) {
		final String urlPrefix = "/rest/signatureportal/v1/ui/SignaturePublic/";
		String url;
		if (secret != null) {
			url = urlPrefix + secret + "/ExternSecret/" + cmd;
		} else {
			url = urlPrefix + cmd;
		}

		if (tokenName != null) {
			url += "?s=" + tokenName;
		}

		return url;
	}

	/**
	 * Either stores a sendredirect target in data and returns early, or adds the subtasks for this
	 * step to the session and fills the data map. Subtasks already in the session are reused
	 * rather than rebuilt, and Form, Upload and CheckDocument are decided once and then kept or
	 * marked skipped, so repeated requests keep their progress.
	 */
	@Override
	protected void prepareModel(RequestContext requestCtx, Connection conn) throws SQLException,ServiceException,RestException {
		// Read before super.prepareModel runs: true means no session existed yet, so this request
		// is the first of a new session and gets the initial redirect rules below.
		boolean sessionInitiated = session == null;
		try {
			super.prepareModel(requestCtx, conn);
		} catch (RestException rex) {
			throw rex;
		} catch (Exception le) {
			Log.exception(le);
			throw new RestException ("Could not read secret from url.", 404);
		}

		// rights are always checked
		if (!isDataProcessRightsChecked()) {
			throw wrongParameterCountException();
		}
		// The casts to ExternHashHolder further down rely on this check.
		if (!(session instanceof ExternHashHolder)) throw new RestException("Could not process public signature request. Session is of wrong type.", 400);

		if (workflowStep == null || signaturePortfolio == null) {
			throw new RestException ("Could not find a portfolio and a step.", 404);
		}
		session.touch();

		boolean portfolioFinished, stepFinished;
		// A finished portfolio counts its step as finished too; otherwise the step counts as
		// finished only when getCompleted is Boolean.TRUE, so null means open.
		if (PortfolioChecks.isFinished(signaturePortfolio.getStatusId().intValue())) {
			portfolioFinished = stepFinished = true;
		} else {
			portfolioFinished = false;
			stepFinished = Boolean.TRUE.equals(workflowStep.getCompleted());
		}
		ExternHashHolder session = (ExternHashHolder)this.session;
		// These flags select the status template in getTemplates for the Done page.
		session.setFlag("SigningPortfolioFinished", portfolioFinished);
		session.setFlag("SigningStepFinished", stepFinished);

		// The flag persists in the session, so the Delegate subtask is still added on later
		// requests that no longer carry the Delegate step.
		if (this.getStringParam("SignaturePublic").equalsIgnoreCase("Delegate")) {
			session.setFlag("delegateRequested", true);
		}

		WflActionOptionDao wao = new WflActionOptionDao(RequestContext.getSystemContext(), null);

		// Options for the step's action; the first entry supplies the action type and signature
		// approval type used later, so at least one option is expected.
		List<WflActionOption> wflActionOptions = wao.getOptionsByWorkflowActionId(workflowStep.getActionOptionId(), conn);	// Needed later on

		// A chosen alternative trims the options to that action type when more than one exists,
		// then redirects straight to Sign without building subtasks; with a single option nothing
		// is deleted and only a warning is logged.
		if (getRequestLong(new String[]{"selectalternativeaction"}) != null) {
			Long alternativeActionType = getRequestLong(new String[]{"selectalternativeaction"});
			if (wflActionOptions.size() > 1) {
				wao.deleteOptionsExceptActionType(workflowStep.getActionOptionId(), alternativeActionType, conn);
			} else {
				Log.warn("Selected Alternative Action Type ID " + alternativeActionType + " but there is only one option");
			}

			// With the arguments in this order the target is
			// /rest/signatureportal/v1/ui/SignaturePublic/Sign/ExternSecret/ followed by the
			// session secret.
			data.put("sendredirect", buildExternSecretUrl(session.getSecret(), "Sign"));
			return;
		}
		// First request of a session: a finished step or portfolio goes to Done, and only once
		// Done is requested do the OTP or eID access gates apply to non-passive steps; an open
		// step that isVersion2Step rejects goes to the bare hash path.
		if (sessionInitiated) {
			// Session just has been initiated
			if (portfolioFinished || stepFinished) {
				// Show "done" page
				session.setFlag("CheckPortfolioProgress", true);
				if (!hasParams(new String[]{"Done"})) {
					data.put("sendredirect", getBaseUrlPath() + "/" + "Done" + "/ExternSecret/" + session.getExternHash());
					return;
				}
				else if (this.session.requiresOtpForStep(signaturePortfolio, workflowStep, requestCtx, conn) && !isPassiveStep(getStringParam("SignaturePublic"))) {
					data.put("sendredirect", getBaseUrlPath() + "/" + "OtpAccess" + "/ExternSecret/" + session.getExternHash());
					return;
				} else if (this.session.requiresEidForStep(signaturePortfolio, workflowStep, requestCtx, conn) && !isPassiveStep(getStringParam("SignaturePublic"))) {
					data.put("sendredirect", getBaseUrlPath() + "/" + "EidAccess" + "/ExternSecret/" + session.getExternHash());
					return;
				}
			} else if (!isVersion2Step(getParamValue(0))) {
				data.put("sendredirect", getBaseUrlPath() + "/" + session.getExternHash());
				return;
			}
		} else {
			// Later requests: steps accepted by isVersion2Step pass straight through; otherwise an
			// OTP requirement is checked before an eID one, so when both apply only the OtpAccess
			// redirect can happen. Passive steps are exempt, and when neither gate applies a name
			// SubtaskState does not accept sends the user to the bare hash path.
			String step = getStringParam("SignaturePublic");
			// check whether access requires an OTP or an eID

			if (isVersion2Step(step)) {
				// proceed
			} else if (this.session.requiresOtpForStep(signaturePortfolio, workflowStep, requestCtx, conn)) {
				if (!isPassiveStep(step)) {
					data.put("sendredirect", getBaseUrlPath() + "/" + "OtpAccess" + "/ExternSecret/" + session.getExternHash());
					return;
				}
			} else if (this.session.requiresEidForStep(signaturePortfolio, workflowStep, requestCtx, conn)) {
				if (!isPassiveStep(step)) {
					data.put("sendredirect", getBaseUrlPath() + "/" + "EidAccess" + "/ExternSecret/" + session.getExternHash());
					return;
				}
			} else if (!SubtaskState.isValidName(step)) {
				data.put("sendredirect", getBaseUrlPath() + "/" + session.getExternHash());
				return;
			}
		}

		workflowConf = getWorkflowConfig(getEffectiveOrgId(), requestCtx, conn);

		// An existing Done subtask is reused so its state survives; it is added last, after all
		// other subtasks.
		SubtaskState stepDone = null;
		if (session.hasSubtask("Done"))
			stepDone = session.getSubtask("Done");
		else
			stepDone = new SubtaskState("Done");

		// Also makes prepareModel build the Info subtask further down.
		final boolean showInfoPage = workflowConf.getBooleanSetting("showexterninfopage");
		data.put("infopage", showInfoPage);
		data.put("portfolioid", signaturePortfolio.getId());
		data.put("workflowstepid", workflowStep.getId());
		data.put("signercanchangesigpos", signaturePortfolio.getSigPosBySigner());

		////////////////////////////////////////////////////////////////////

		// Determine workflowActionTypeId
		Long workflowActionTypeId = wflActionOptions.get(0).getActionTypeId();
		// One entry per option with its action type id and a translated label naming the signer
		// type and the approval type, sent to the page as JSON for the choice dialog.
		List<Map<String, Object>> alternativeActionTypes = new ArrayList<Map<String, Object>>(wflActionOptions.size());
		for (WflActionOption option : wflActionOptions) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("ActionTypeId", option.getActionTypeId());
			m.put("Description", translate("80000120") + ": " + ActionTypeNames.getDocSignerName(option.getActionTypeId().intValue(), getLanguage(), getEffectiveOrgId()) + ", " + translate("82010019") + ": " + ActionTypeNames.getSigApprovalTypeName(option.getSigApprovalType().intValue(), getLanguage(), getEffectiveOrgId()));
			alternativeActionTypes.add(m);
		}
		data.put("alternativeactionstochoosefrom", JsonUtil.listToJson(alternativeActionTypes, false));
		// With several options only AlternativeActions is added and preparation stops here; once
		// the options are down to one, an existing AlternativeActions subtask is marked done and
		// the remaining subtasks are built.
		if (wflActionOptions.size() > 1) {
			// --> ask for alternative actiontypeid
			session.addSubtask(new SubtaskState("AlternativeActions"));
			return;
		} else {
			SubtaskState subtaskState = session.getSubtask("AlternativeActions");
			if(subtaskState != null) {
				subtaskState.setDone(true);
			}
		}
		data.put("explicitrightsforaction", ActionTypeRules.getExplicitRights(workflowActionTypeId.intValue(), workflowConf));

		///////////////////////////////////////////////////////////////////

		// Save session
		addSessionData(data, session.getAuthSession());

		// The Info subtask is built once per session: the signer name is the portfolio's starter
		// name, or else the starter user's display name, and for a starter user id of type 17 the
		// first and last names come from the ID profile looked up by that display name.
		if (showInfoPage) {
			if (session.getSubtask("Info") == null) {
				IdProfile signer = null;
				String sName;

				if (StringUtils.isNotEmpty(signaturePortfolio.getStarterName())) {
					sName = signaturePortfolio.getStarterName();
				} else {
					UserId uId = getUserId(signaturePortfolio.getStarterUserId(), requestCtx, conn);
					sName = getUserDisplayName(signaturePortfolio.getStarterUserId(), requestCtx, conn);
					if (uId.getUserIdTypeId().intValue() == 17) {
						signer = getIdProfile(sName, false, requestCtx, conn);
					}
				}

				SubtaskState infoSubtask = new SubtaskState("Info");

				infoSubtask.setSignerName(sName);
				infoSubtask.setSignerMessage(workflowStep.getWelcomeNote());

				if (signer != null) {
					infoSubtask.setFirstName(signer.getFirstName());
					infoSubtask.setLastName(signer.getLastName());
				}

				session.addSubtask(infoSubtask);
			}
		}

		// Defaults to false and becomes true only when the context carries a support template.
		data.put("customsupportinfo", Boolean.FALSE);
		WorkflowContext workflowContext = session.getWorkflowContext();
		// The workflow context is cached in the session and loaded from the database only when the
		// portfolio references one and none is cached yet.
		if (signaturePortfolio.getContextId() != null && workflowContext == null) {
			WorkflowContextDao cDao = new WorkflowContextDao(requestCtx, getDataAccess());
			workflowContext = cDao.findById(signaturePortfolio.getContextId(), getEffectiveOrgId(), conn);
			if (workflowContext != null) {
				session.setWorkflowContext(workflowContext);
			}
		}

		if (workflowContext != null) {
			data.put("contextname", workflowContext.getName());
			data.put("supportmanual", workflowContext.getSupportManual());
			data.put("supportwebsite", workflowContext.getSupportWebsite());

			if (StringUtils.isNotEmpty(workflowContext.getSupportInfoTemplate())) {
				data.put("customsupportinfo", Boolean.TRUE);

				String lang = getLanguage();

				// The token map gives each {token} of the template its context value; days go
				// through ActionTypeNames.getDayName in the page language, and a missing day or
				// hour maps to an empty string, so a start hour of 9 maps {supportstarthour} to 9.
				StringBuilder str = new StringBuilder(workflowContext.getSupportInfoTemplate());
				Map<String, String> supportInfoTags = new HashMap<>();

				supportInfoTags.put("{supportemail}", workflowContext.getSupportEmail());
				supportInfoTags.put("{supportwebsite}", workflowContext.getSupportWebsite());
				supportInfoTags.put("{supportmanual}", workflowContext.getSupportManual());
				supportInfoTags.put("{supportphonenumber}", workflowContext.getSupportPhoneNumber());
				if (workflowContext.getSupportStartDay() != null) {
					supportInfoTags.put("{supportstartday}", ActionTypeNames.getDayName(
							workflowContext.getSupportStartDay().intValue(), lang, workflowContext.getOrgId()));
				} else {
					supportInfoTags.put("{supportstartday}", "");
				}

				if (workflowContext.getSupportEndDay() != null) {
					supportInfoTags.put("{supportendday}", ActionTypeNames.getDayName(
							workflowContext.getSupportEndDay().intValue(), lang, workflowContext.getOrgId()));
				} else {
					supportInfoTags.put("{supportendday}", "");
				}

				if (workflowContext.getSupportStartHour() != null) {
					supportInfoTags.put("{supportstarthour}", workflowContext.getSupportStartHour().toString());
				} else {
					supportInfoTags.put("{supportstarthour}", "");
				}

				if (workflowContext.getSupportEndHour() != null) {
					supportInfoTags.put("{supportendhour}", workflowContext.getSupportEndHour().toString());
				} else {
					supportInfoTags.put("{supportendhour}", "");
				}

				StringUtils.replaceTokens(str, supportInfoTags);

				supportInfoMap.put("supportinfo", str.toString());
			}
		} else {
			// Without a context the page still receives these keys, set to null.
			data.put("contextname", null);
			data.put("supportmanual", null);
			data.put("supportwebsite", null);
		}

		//////
		if (true) {
			// The step's access type is passed to the page as the OTP type. OtpAccess is kept
			// whenever an OTP is still required or one was already provided for this portfolio and
			// step, so the page stays listed after the OTP is entered; an existing subtask only
			// has its OTP fields refreshed.
			final Long OTPTypeForAccess = workflowStep.getAccessType();
			boolean OTPForAccessRequired = this.session.requiresOtpForStep(signaturePortfolio, workflowStep, requestCtx, conn);
			boolean OTPForAccessProvided = (null != this.session.getWorkflowOtp(signaturePortfolio.getId(), workflowStep.getId())); 
			session.setFlag("OtpForAccessRequired", OTPForAccessRequired);
			session.setFlag("OtpForAccessProvided", OTPForAccessProvided);
			data.put("otptypeforaccess", OTPTypeForAccess);

			if (OTPForAccessRequired || OTPForAccessProvided) {
				SubtaskState openSubtask = session.getSubtask("OtpAccess");
				if (openSubtask == null) {
					openSubtask = new SubtaskState("OtpAccess");
					fillSignerInfo(openSubtask, requestCtx, conn);
				}
				openSubtask.setOtpType(OTPTypeForAccess);
				openSubtask.setOtpRequired(OTPForAccessRequired);
				openSubtask.setOtpProvided(OTPForAccessProvided);
				session.addSubtask(openSubtask);
			}
		}

		//////
		if (true) {
			// An eID access requirement adds EidAccess; once it no longer applies, an existing
			// EidAccess subtask is marked done instead of removed.
			boolean eidForAccessRequired = this.session.requiresEidForStep(signaturePortfolio, workflowStep, requestCtx, conn);
			session.setFlag("EidForAccessRequired", eidForAccessRequired);

			if(eidForAccessRequired) {
				SubtaskState openSubtask = session.getSubtask("EidAccess");
				if (openSubtask == null) {
					openSubtask = new SubtaskState("EidAccess");
					fillSignerInfo(openSubtask, requestCtx, conn);
				}
				session.addSubtask(openSubtask);
			} else {
				SubtaskState openSubtask = session.getSubtask("EidAccess");
				if (openSubtask != null) {
					openSubtask.setDone(true);
				}
			}
		}

		///////////////////////////////////////////////////////////////////

		// Delegation

		// Has Delegate subtask been added already?
		boolean delegateAdded = session.hasSubtask("Delegate");

		// Add delegate subtask if delegation is requested and it wasn't done so far
		if (session.getFlag("delegateRequested") && !delegateAdded) {
			// The hasSubtask check keeps Delegate from being added twice.
			session.addSubtask(new SubtaskState("Delegate"));
		}

		// IF the portfolio has been delegated REPLACE done page information
		if (session.getFlag("delegateSent")) {
			// After a delegation was sent, the Done subtask gets the translated text for key
			// 80000962 as its done message.
			stepDone.setDoneMessage(translateBuilder(new StringBuilder("80000962")).toString());
			data.put("delegatesent", Boolean.TRUE);
		}

		int actionTypeId = workflowActionTypeId.intValue();

		data.put("workflowactiontypeid", actionTypeId);
		// Same value under the older attribute name
		data.put("wrklfactiontype", actionTypeId);

		// Starts from whether the step's own action type is restricted; for action type 21, and
		// only while no Ident subtask exists, it also becomes true if any restricted action type
		// in the action state list is both allowed by the workflow configuration and marked
		// available.
		boolean isRemoteWorkflowActionType = ActionTypeRules.isRestricted(actionTypeId);
		// Make sure that there is a remote action type before determining if subtasks should remain
		if (actionTypeId == 21 && session.getSubtask("Ident") == null) {
			Map<Integer, Map<String, Object>> actionStateList = getActionStateList(requestCtx, conn);
			for (int id : actionStateList.keySet()) {
				if (ActionTypeRules.isRestricted(id)) {
					boolean idIsAllowedByWflConf = workflowConf.isActionTypeAllowed(id);
					boolean idIsAvailable = getBooleanFromMap("available", MapUtils.getMapByIntKey(actionStateList, id));
					if (idIsAllowedByWflConf && idIsAvailable) {
						isRemoteWorkflowActionType = true;
						break;
					}
				}
			}
		}

		// Identification may be skipped when the action type permits a postal finish or the
		// configuration makes identification skippable.
		boolean idCanBeSkipped = ActionTypeRules.isPostalFinishAllowed(actionTypeId, workflowConf) || workflowConf.isIdentificationSkippable();

		data.put("isremotewrkflactiontype", isRemoteWorkflowActionType);
		data.put("identificationcanbeskipped", idCanBeSkipped);
		data.put("allowed_postalfinish", ActionTypeRules.isPostalFinishAllowed(actionTypeId, workflowConf));

		// Remote action types get Preview and then Ident, each reused if already present; only
		// Ident is filled with signer contact details.
		if (isRemoteWorkflowActionType) {
			SubtaskState preview = session.getSubtask("Preview");
			if (preview == null) {
				preview = new SubtaskState("Preview");
			}
			session.addSubtask(preview);

			SubtaskState ident = session.getSubtask("Ident");
			if (ident == null) {
				ident = new SubtaskState("Ident");
				fillSignerInfo(ident, requestCtx, conn);
			}
			session.addSubtask(ident);
	}

	// Each flag reflects the session's permission for the named REST operation; the template flag
	// needs both the single and the list permission.
	data.put("sigpos_get_result_enabled", this.session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult", requestCtx, conn));
data.put("sigpos_get_template_enabled", this.session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", requestCtx, conn) 
							&& this.session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", requestCtx, conn));

		boolean formEditor = requestCtx.getConfig().isFormEditorEnabled();
		data.put("formeditorenabled", formEditor);
		data.put("formplusenabled", requestCtx.getConfig().isFormPlusEnabled());

		List<WorkflDocument> wflDocuments = null;
		// The Form subtask is decided once: it is added only when the step has form instances and
		// the portfolio has a form document, with the instance ids joined by commas (ids 4 and 9
		// give "4,9"); otherwise Form is marked skipped so later requests skip these queries.
		if (formEditor && !session.isSubtaskSkipped("Form")) {
			if (session.getSubtask("Form") == null) {
				List<FormInstance> formList;
				FormInstanceDao fDao = new FormInstanceDao(requestCtx, null);
				boolean hasFormWfDocument = false;
				try {
					formList = fDao.getByStep(workflowStep.getId(), conn);
					if (!formList.isEmpty()) {
						data.put("hasforminstance", Boolean.TRUE);
					}

					WorkflDocumentDao wfDocDao = new WorkflDocumentDao(requestCtx, getDataAccess());
					// Documents loaded here are reused by the Sign subtask below instead of being
					// fetched again.
					wflDocuments = wfDocDao.getDocuments(signaturePortfolio.getId(), true, conn);

					if (CollectionHelpers.isNotEmpty(wflDocuments)) {
						hasFormWfDocument = wflDocuments.stream().anyMatch(wfD -> WorkflowConstants.isFormDocument(wfD));

						boolean hasFormPlus = wflDocuments.stream().anyMatch(wfD -> WorkflowConstants.isFormPlusDocument(wfD));
						if (hasFormPlus) {
							data.put("hasdocumentform", Boolean.TRUE);
						}
					}// else do nothing: there is no form plus document.
				} catch (SQLException | DatabaseException e) {
					Log.exception(e);
					throw new ServiceException("Error while fetching for workflowPortfolioId "
							+ signaturePortfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
				}

				boolean requiresForm = !formList.isEmpty();
				if (requiresForm && hasFormWfDocument) {
					SubtaskState subTask = new SubtaskState("Form");
					String instanceIds = formList.stream().map(fI -> String.valueOf(fI.getId())).collect(Collectors.joining(","));
					subTask.setFormInstanceIds(instanceIds);
					subTask.setFormId((Long) null);
					subTask.setFormRequired(requiresForm);
					subTask.setFormEditorEnabled(formEditor);
					session.addSubtask(subTask);
				} else {
					session.skipSubtask("Form");
				}
			}
		}

		// Upload is likewise decided once and is mandatory only for action type 22.
		if (session.getSubtask("Upload") == null && !session.isSubtaskSkipped("Upload")) {
			UploadService uploadService = new UploadService(requestCtx, getDataAccess());
			try {
				if (uploadService.isUploadRequired(signaturePortfolio.getId(), conn)) {
					SubtaskState subTask = new SubtaskState("Upload");
					if (actionTypeId == 22) {
						subTask.setMandatory(Boolean.TRUE);
					}
					session.addSubtask(subTask);
				} else {
					session.skipSubtask("Upload");
				}
			} catch (SQLException e) {
				Log.exception(e);
				String msg = "Error while creating workflow subtask for upload documents for portfolio "
						+ signaturePortfolio.getId() + " Reason: " + e.getLocalizedMessage();
				throw new RestException(msg, e);
			}
		}

		// CheckDocument is created once, when check requests exist for this portfolio and step,
		// and starts open; without checks it is marked skipped.
		SubtaskState checkDocument = session.getSubtask("CheckDocument");
		List<WorkflPfDocCheck> checks = null;
		WorkflPfDocCheckDao wflPfDocCheckDao = new WorkflPfDocCheckDao(requestCtx, getDataAccess());
		if (checkDocument == null) {
			if (!session.isSubtaskSkipped("CheckDocument")) {
				try {
					checks = wflPfDocCheckDao.getChecks(signaturePortfolio.getId(), workflowStep.getId(), conn);
				} catch (SQLException | DatabaseException e) {
					Log.exception(e);
					String msg = "Error while fetching all check document requests for workflowPortfolioId "
							+ signaturePortfolio.getId() + " Reason: " + e.getLocalizedMessage();
					throw new RestException(msg, e);
				}

				if (CollectionHelpers.isNotEmpty(checks)) {
					checkDocument = new SubtaskState("CheckDocument");
					List<Long> docIds = checks.stream().map(WorkflPfDocCheck::getDocumentId).collect(Collectors.toList());
					checkDocument.setDocumentIds(docIds);
					checkDocument.setCheckOpen(true);
					session.addSubtask(checkDocument);
				} else {
					session.skipSubtask("CheckDocument");
				}
			}
		} 
		
		if (checkDocument != null) {
			// For a CheckDocument subtask from an earlier request the checks are fetched again so
			// its open state reflects current confirmations; a subtask created on this request
			// reuses the checks just read.
			if (CollectionHelpers.isEmpty(checks)) {
				try {
					checks = wflPfDocCheckDao.getChecks(signaturePortfolio.getId(), workflowStep.getId(), conn);
				} catch (SQLException | DatabaseException e) {
					Log.exception(e);
					String msg = "Error while fetching all check document requests for workflowPortfolioId "
							+ signaturePortfolio.getId() + " Reason: " + e.getLocalizedMessage();
					throw new RestException(msg, e);
				}
			}

			if (CollectionHelpers.isNotEmpty(checks)) {
				// The check stays open while any check request still has no confirmations; two
				// checks with a confirmation on only the first keep it open.
				checkDocument.setCheckOpen(checks.stream().anyMatch(wflPfDocCheck -> wflPfDocCheck.getConfirmations().isEmpty()));
			}
		}

		//////
		if (true) {
			// The approval type of the first option decides the Sign page extras: 2 or 3 set the
			// OTP flag, 6 the eID flag. These flags are only ever set to true here, and
			// getTemplates prefers OTP when both are set.
			Long sigOTPType = wflActionOptions.get(0).getSigApprovalType();

			if(sigOTPType != null) {
				if (sigOTPType.intValue() == 2
						|| sigOTPType.intValue() == 3) {
					session.setFlag("SigApprovalOtpRequired", Boolean.TRUE);
				} else if(sigOTPType.intValue() == 6) {
					session.setFlag("SigApprovalEidRequired", Boolean.TRUE);
				}
			}

			// True when requiresEidApproval reports that no eID approval is still needed.
			boolean eidForSigApprovalDone = !this.session.requiresEidApproval(signaturePortfolio, workflowStep, requestCtx, conn);
			session.setFlag("eidForSigApprovalDone", eidForSigApprovalDone);
			data.put("eidforsigapprovaldone", eidForSigApprovalDone);

			data.put("sigappovaltype", sigOTPType);
		}

		//////
		if (actionTypeId != 22) {
			SubtaskState sign = new SubtaskState("Sign");
			if (checkDocument != null) {
				if (CollectionHelpers.isEmpty(wflDocuments)) {
					WorkflDocumentDao wfDocDao = new WorkflDocumentDao(requestCtx, getDataAccess());
					wflDocuments = wfDocDao.getDocuments(signaturePortfolio.getId(), true, conn);
				}

				List<Long> ignoredDocIds = checkDocument.getDocumentIds();
				List<Long> signDocIds = wflDocuments.stream().map(WorkflDocument::getId)
						.filter(wfDocId -> !ignoredDocIds.contains(wfDocId)).collect(Collectors.toList());
				sign.setDocumentIds(signDocIds);
			}
			session.addSubtask(sign);
		}
		//////

		// Always add finished to the session
		session.addSubtask(stepDone);
	}

	/**
	 * Steps that bypass the OTP and eID access redirects; a null step counts as passive.
	 */
	private static boolean isPassiveStep(String step) {
		if (step == null) return true;
		return step.equals("Info") || step.equals("ExternSecret")
				|| step.equals("OtpAccess") || step.equals("EidAccess");
	}

	/**
	 * Defers to the session's own rule when it is an ExternHashHolder; otherwise a step counts as
	 * version 2 when it starts with V2_, and null never does.
	 */
	private final boolean isVersion2Step(String step) {
		if (step == null) return false;
		if (session != null && session instanceof ExternHashHolder) {
			return ((ExternHashHolder)session).isV2Subtask(step);
		}
		return step.startsWith("V2_");
	}

	/**
	 * Copies the signer's contact details into the subtask; any failure while loading the signer
	 * becomes a 403 naming the session user. A mobile number is parsed and shown as +, country
	 * code, a space and the national number masked with '*' by StringUtils.mask using the counts 3
	 * and 5, while the unmasked country code and number are stored alongside.
	 */
	private final void fillSignerInfo(SubtaskState mysubtask, RequestContext requestCtx, Connection conn) throws RestException {
		if (workflStepSigner == null) {
			try {
				workflStepSigner = getSigner(signaturePortfolio, workflowStep, false, requestCtx, conn);
			} catch (Exception e) {
				throw new RestException("User '" + session.getUserName() + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
			}
		}

		mysubtask.setEmail(workflStepSigner.getEmail());
		if (StringUtils.isNotEmpty(workflStepSigner.getMobileNumber())) {
			PhoneNumber pn = PhoneNumberParser.parse(workflStepSigner.getMobileNumber());
			String phNum = "+" + pn.getCountryCode() + " ";
			int keepFirst = 3;
			int keepLast = 5;
			char starCharacter = '*';
			phNum += "" + StringUtils.mask(pn.getNumber(), keepFirst, true, starCharacter, keepLast);
			mysubtask.setMaskedPhoneNumber(phNum);
			mysubtask.setPhoneCountryCode(pn.getCountryCode());
			mysubtask.setPhoneNumber(pn.getNumber());
		}
		mysubtask.setSalutation(workflStepSigner.getSalutation());
		mysubtask.setSignerFirstName(workflStepSigner.getFirstName());
		mysubtask.setSignerLastName(workflStepSigner.getLastName());
	}

	/**
	 * Uses getTemplates("Error"); Error is a known step, so only the process list and the error
	 * template are built.
	 */
	@Override
	public StringBuilder renderErrorPage() {
		return buildPage(getTemplates("Error").toArray(new String[0]));
	}

	/**
	 * Builds the redirect page that points to reqS's step via buildExternSecretUrl; errorMsg is
	 * inserted as a translation key and translated with the rest of the page.
	 */
	private final StringBuilder renderRedirectPage(SubtaskState reqS, String errorMsg) {
		final StringBuilder htmlText = buildPage(new String[]{"signatureportal/signatureportal_signature_external_redirect.html"});
		Map<String,String> r = new HashMap<>();
		r.put("%redirecturl%", buildExternSecretUrl(((ExternHashHolder)session).getSecret(), reqS.getName()));
		r.put("%errormsg%", errorMsg);
		StringUtils.replacePlaceholders(htmlText, r, false);
		return translateBuilder(htmlText);
	}

	@Override
	public boolean isExternal() {
		return true;
	}

	/**
	 * Resolves the requested step, falling back to the session's first subtask when no step,
	 * ExternSecret or a version 2 step is requested, and to Info when that subtask has no name.
	 */
	@Override
	public StringBuilder renderPage() {
		if (hasParams(new String[]{"Error"})) return renderErrorPage();

		ExternHashHolder session = (ExternHashHolder)this.session;

		String step = getStringParam("SignaturePublic");
		if (StringUtils.isEmpty(step) || step.equals("ExternSecret") || isVersion2Step(step)) {
			step = session.getFirstSubtask().getName();
			if (step == null) {
				Log.error("Did not find first subtask. Using 'Info' as default.");
				step = "Info";
			}
		}

		SubtaskState reqS = session.getSubtask(step);
		if (reqS == null) {
			Log.error("Did not find subtask for '" + step + "'");
		} else {
			Log.debug("Rendering subtask '" + reqS.getName() + "'");
		}

		// Placeholders from the requested subtask's fields plus %currentpage%; session variables
		// are added later and overwrite entries with the same key.
		Map<String,String> r = DashboardLoginPaths.toPlaceholderMap(BooleanUtils.toParameterMap(reqS, false));
		r.put("%currentpage%", step);

		// Check if current page is the first yet open subtask -- if not redirect
		boolean foundFirstOpenTask = false;
		// Walks the subtasks in order up to the requested one; the first earlier subtask that is
		// required but not done wins and the user is redirected there. With Info done, OtpAccess
		// required and open, a request for Sign redirects to OtpAccess.
		SubtaskState firstOpenTask = null;
		List<SubtaskState> subtasks = session.getSubtasks();
		for (SubtaskState item : subtasks) {
			if (item.equals(reqS)) {
				break;
			} else {
				if (item.isRequired() && !item.isDone()) {
					firstOpenTask = item;
					foundFirstOpenTask = true;
					break;
				}
			}
		}
		if(foundFirstOpenTask) {
			return renderRedirectPage(firstOpenTask, "80000884");
		}

		final StringBuilder htmlText = buildPage(getTemplates(step).toArray(new String[0]));

		// Render all subtasks
		StringBuilder strBld = new StringBuilder();
		// Lists every subtask by name only, as JSON objects separated by a comma and newline, for
		// the process list template.
		Iterator<SubtaskState> iter = subtasks.iterator();
		while (iter.hasNext()) {
			SubtaskState item = iter.next();

			Map<String, Object> m = new HashMap<String, Object>();
			m.put("name", item.getName());
			strBld.append(JsonUtil.mapToJson(m));
			if (iter.hasNext()) {
				strBld.append(",\n");
			}
		}

		Map<String, String> r2 = new HashMap<>();
		r2.put("%subtasklist%", strBld.toString());
		r2.put("%supportinfo%", supportInfoMap.get("supportinfo"));
		// %subtasklist% and %supportinfo% are filled before the marker pass below.
		StringUtils.replacePlaceholders(htmlText, r2, false);

		// Fill extern session variables
		r.putAll(DashboardLoginPaths.toPlaceholderMap(session.getVariables()));

		// Fill in the rest
		StringUtils.replaceMarkers(htmlText, r);

		return htmlText;
	}

	/**
	 * Stacks templates for a step: the includes template first unless the step is in knownSteps,
	 * then the process list, then the step page; any unrecognised name falls to the error
	 * template. For Done the process status view needs CheckPortfolioProgress and a finished flag,
	 * failing that delegateSent selects the external done page, and otherwise the signature status
	 * page is used.
	 */
	protected List<String> getTemplates(String subtask) {
		final List<String> templates = new ArrayList<>();
		if (!knownSteps.contains(subtask)) {
			templates.add("signatureportal/signatureportal_signature_external_template_includes.html");
		}
		templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");

		switch(subtask) {
		case "Info":				// Info about portfolio
			templates.add("signatureportal/signatureportal_signature_external_info.html");
			break;
		case "Delegate":
			templates.add("signatureportal/signatureportal_signature_external_delegate.html");
			break;
		case "Upload":				// Upload additional documents
			templates.add("signatureportal/signatureportal_signature_external_upload.html");
			break;
		case "Form":
			templates.add("signatureportal/signatureportal_signature_external_form.html");
			break;
		case "Ident":
			templates.add("signatureportal/signatureportal_signature_external_ident.html");
			break;
		case "EidAccess":
			templates.add("signatureportal/signatureportal_signature_external_eidaccess.html");
			break;
		case "OtpAccess":
			templates.add("signatureportal/signatureportal_signature_external_otpaccess.html");
			break;
		case "CheckDocument":
			// CheckDocument and Sign share the signature page; only Sign adds an approval pattern.
			templates.add("signatureportal/signatureportal_signature.html");
			break;
		case "Sign":
			templates.add("signatureportal/signatureportal_signature.html");
			ExternHashHolder session = (ExternHashHolder) this.session;
			if (session.getFlag("SigApprovalOtpRequired")) {
				templates.add("signatureportal/signatureportal_signature_otp_pattern.html");
			} else if (session.getFlag("SigApprovalEidRequired")) {
				templates.add("signatureportal/signatureportal_signature_eid_pattern.html");
			}
			break;
		case "Done":
			ExternHashHolder session2 = (ExternHashHolder) this.session;
			if (session2.getFlag("CheckPortfolioProgress") && (session2.getFlag("SigningPortfolioFinished") || session2.getFlag("SigningStepFinished"))) {
				templates.add("signatureportal/signatureportal_signatureprocess_status.html");
			} else if (session2.getFlag("delegateSent")) {
				templates.add("signatureportal/signatureportal_signature_external_done.html");
			} else {
				templates.add("signatureportal/signatureportal_signaturestatus.html");
			}
			break;
		case "AlternativeActions":
			templates.add("signatureportal/signatureportal_signature_alternative_action_options.html");
			break;
		case "Preview":              // Preview page
			templates.add("signatureportal/signatureportal_signature_external_preview.html");
			break;
		case "Error":
		default:
			templates.add("signatureportal/signatureportal_signature_external_error.html");
			break;
		}

		return templates;
	}
}
