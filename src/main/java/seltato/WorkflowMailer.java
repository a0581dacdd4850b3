/*
 * Builds and sends the notification emails of a signature workflow: invitations, reminders,
 * delegation and edit notices to signers, status and closure mails to signers, external addresses,
 * starters, managers and observers, and notices about inactive or deleted portfolios. Most sends
 * follow the same path: resolve the recipient's profile and address, skip addresses already
 * recorded in one of the per-instance informed sets, fill a placeholder map, turn it into an
 * EMailPattern through the PKI service, send it, and write email-history rows. Lookups of IDs,
 * profiles, steps, documents and filtered document lists are cached in instance maps for the
 * mailer's lifetime. The create...Task methods return Callables that open their own connection,
 * run all sends in one transaction and roll back on any failure.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import welroren.bo.EMailPattern;
import welroren.forms.bo.FormInstance;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflEmailHistory;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApproval;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * State lives in the instance: the caches and the informed sets persist across calls, so one
 * mailer used for several sends never mails the same lowercased address twice for the same kind of
 * notice. All maps and sets are plain HashMap and HashSet without synchronization.
 */
public class WorkflowMailer {
	
	/**
	 * Workflow configuration that decides which notices are sent, which attachments each role
	 * gets, the fallback languages, reminder limits and intervals, and whether user names may
	 * serve as addresses.
	 */
	private final WorkflowConf config;
	/**
	 * Two views of one SecSignID cache, keyed by user-ID id and by lowercased user name;
	 * getSecSignIdByUserId and getSecSignIdByName each fill both maps on a successful lookup.
	 */
	private	Map<Long, SecSignID> secSignIdsById;
	private	Map<String, SecSignID> secSignIdsByName;
	private	Map<Long, UserId> userIdsById;
	/**
	 * Entries are added only when the lookup throws; a lookup that returns null is not recorded
	 * here and is retried on the next call.
	 */
	private Set<Long> unresolvableUserIds; // user IDs whose lookup failed
	/**
	 * Profiles keyed by lowercased user name; getUserProfile also stores null results, which a
	 * later get cannot tell apart from a miss, so those names are looked up again.
	 */
	private	Map<String, IdProfile> profilesByName;
	private	Map<Long, Workflow> workflowsById;
	/**
	 * Contexts and steps by id; failed lookups are stored as null and therefore retried on the
	 * next call.
	 */
	private	Map<Long, WorkflowContext> workflowContextsById;
	private	Map<Long, WorkflPfStep> stepsById;
	/**
	 * Steps filled only by loadSteps, each with previous and next links and its signer list
	 * attached, used for neighbor-signer placeholders and step signers.
	 */
	private Map<Long, WorkflPfStep> stepsWithNeighbors;
	/**
	 * Non-empty document lists per portfolio id, filled by getPortfolioDocuments; empty lists are
	 * never stored.
	 */
	private Map<Long, List<WorkflDocument>> documentsByPortfolioId;
	/**
	 * getSignerNames and getSignableSignerNames build the same key format, so they share entries.
	 */
	private Map<String, List<? extends PatternPart>> signerListCache; // portfolio ID @ step ID with filter flags > filtered documents
	/**
	 * Lowercased addresses that already received a starter-side mail (creator, inactivity, status,
	 * approval, placeholder); because one set is shared, a starter mailed once by this instance
	 * gets none of the other kinds.
	 */
	private	HashSet<String> informedStarters;
	/**
	 * Shared by internal reminders, external reminders and edit notices, so any one of them blocks
	 * the others for the same address.
	 */
	private	HashSet<String> remindedSigners;
	/**
	 * Addresses of internal signers already invited to sign.
	 */
	private	HashSet<String> informedToSign;
	/**
	 * Addresses of external signers already invited; getExternalSignerAddress checks it, so it
	 * also gates download-link mails.
	 */
	private	HashSet<String> informedExternalToSign;
	/**
	 * Separate sets for delegation notices to internal and external signers.
	 */
	private	HashSet<String> informedDelegated;
	private	HashSet<String> informedExternalDelegated;
	/**
	 * Addresses already sent a status mail as internal signers and as external signers,
	 * respectively.
	 */
	private	HashSet<String> informedFinished;
	private	HashSet<String> informedExternalFinished;
	/**
	 * Config id read once from the WorkflowConf; used for pattern creation, base URLs, directory
	 * lookups, action names and connector lookups.
	 */
	private Long configId;
	/**
	 * Request context captured in the constructor; sendMail, buildEmailPattern and
	 * sendClosureEmail use it even when a method receives a different context for its DAOs.
	 */
	private RequestContext services;
	/**
	 * Optional session; besides feeding the directory cache it is checked for an OIDC resource
	 * when profiles are looked up in Azure.
	 */
	private AbstractServerSession serverSession;
	private ResultCache directoryCache;
	
	/**
	 * Captures RequestContext.current() at construction, and that captured context is the one
	 * every mail is sent and every pattern is built through.
	 */
	public WorkflowMailer(WorkflowConf workflowConf, AbstractServerSession as) {
		
		config = workflowConf;
		
		secSignIdsById = new HashMap<Long, SecSignID>();
		secSignIdsByName = new HashMap<String, SecSignID>();
		profilesByName = new HashMap<String, IdProfile>();
		userIdsById = new HashMap<Long, UserId>();
		unresolvableUserIds = new HashSet<Long>();
		workflowsById = new HashMap<Long, Workflow>();
		workflowContextsById = new HashMap<Long, WorkflowContext>();
		documentsByPortfolioId = new HashMap<Long, List<WorkflDocument>>();
		signerListCache = new HashMap<String, List<? extends PatternPart>>();
		stepsWithNeighbors = new HashMap<Long, WorkflPfStep>();
		stepsById = new HashMap<Long, WorkflPfStep>();
		informedStarters = new HashSet<String>();
		remindedSigners = new HashSet<String>();
		informedToSign = new HashSet<String>();
		informedExternalToSign = new HashSet<String>();
		informedDelegated = new HashSet<String>();
		informedExternalDelegated = new HashSet<String>();
		informedFinished = new HashSet<String>();
		informedExternalFinished = new HashSet<String>();
		serverSession = as;
		
		// Without a session, a fresh ResultCache serves directory lookups. The generic group
		// branch of the status task reads serverSession directly and needs a non-null session.
		if (serverSession != null) {
			directoryCache = serverSession.getPortalContext();
		} else {
			directoryCache = new ResultCache<>();
		}
		
		// Taken from the same WorkflowConf as config, so getConfigId() and config.getConfigId()
		// agree.
		configId = workflowConf.getConfigId();
		services = RequestContext.current();
		
	}
	
	/**
	 * Compares the summed size of all portfolio documents, converted from bytes to MB, with the
	 * configured limit. Example: limit 10 and 15,728,640 bytes give 15.0 MB, which is too large. A
	 * missing limit becomes -1, and any limit of 0 or less never marks a portfolio as too large.
	 */
	private final boolean isAttachmentTooLarge(
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection
	) throws ServiceException, SQLException {
	
		int maxSize = config.getMaxAttachmentSizeMb() != null 
			? config.getMaxAttachmentSizeMb().intValue() : -1;
		
		// Dividing by a float keeps fractions, so 10,485,761 bytes is just over 10 MB and already
		// exceeds a limit of 10.
		float pfSize = getPortfolioSize(
			portfolio, serviceContext, connection) / (1024 * 1024f);
		
		boolean isTooLarge = maxSize > 0 && pfSize > maxSize;
		
		if (isTooLarge) {
			Log.warn("The max email attachment size of " + maxSize
				+ "MB is exceeded by portfolio with size of " + pfSize
				+ " and with ID '" + portfolio.getId() + "'.");
		
		} else {
			Log.debug("The max email attachment size of " + maxSize
					+ "MB does not exceed the portfolio with size of " + pfSize
					+ " and with ID '" + portfolio.getId() + "'.");
		}
		
		return isTooLarge;
		
	}
	
	/**
	 * Loads the portfolio's documents straight from the DAO, bypassing documentsByPortfolioId, and
	 * sums their sizes with WorkflDocumentDao.sumDocumentSizes.
	 */
	private static long getPortfolioSize(
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection
	) throws ServiceException, SQLException {
	
		var dao = new WorkflDocumentDao(serviceContext, null);
		
		return WorkflDocumentDao.sumDocumentSizes(
			dao.getDocuments(portfolio.getId(), false, connection));
		
	}
	
	/**
	 * Entry point for workflow start: only an explicit false in informSignerAtEnd suppresses the
	 * mail, null or true lets it through as a BasicStepSigner request.
	 */
	public void informSigner(
			WflPfStepSigner signer,
			WorkflPortfolio portfolio,
			RequestContext serviceContext,
			Connection connection) 
	throws ServiceException, RestException, SQLException {
		
		if (BooleanUtils.isFalse(signer.getInformSignerAtEnd())) {
			Log.debug("Do not inform signer " + signer 
					+ " about signing. Workflow step signer option informSignerAtEnd is set and false.");
			return;
		}
		
		sendSignerNotification(
			new BasicStepSigner(signer, portfolio), 
			serviceContext, 
			connection
		);
		
	}

	/**
	 * Routes one request by signer type and by request kind (delegation, reminder, edit, otherwise
	 * invitation). External signers go to the external senders, single users with a SecSignID are
	 * mailed directly, and user-ID signers and user-group members are first collected into a name
	 * map that is mailed at the end. Group signers with an additional address get exactly one mail
	 * to that address instead of member mails.
	 */
	private final void sendSignerNotification(
		SignerMailRequest request,
		RequestContext serviceContext,
		Connection connection)
	throws ServiceException, RestException, SQLException {
		
		WflPfStepSigner signer = (WflPfStepSigner) request.getSigner();
		WorkflPortfolio portfolio = request.getPortfolio();
		
		Log.debug("About to inform signer " + signer + " via mail");
		
		SignerType signerType = new SignerType(
			signer.getSignerType().intValue());
		
		// Starter fields have no real signer yet, so nothing is sent; grouped starter fields are
		// handled by the placeholder mail in createSignerNotificationTask.
		if (signerType.isStarterField()) {
			return;
		}
		
		// Collects recipients by user name; a name reached twice maps to one entry and is mailed
		// once.
		Map<String, SecSignID> map = new HashMap<String, SecSignID>();
		
		if (signerType.isExternal()) {
			// external email address
			if (request.isDelegation()) {
				sendExternalDelegationEmail(signer, portfolio, 
					request.getStepHolder(),
					serviceContext, connection);
				
			} else if (request.isReminder()) {
				sendExternalReminderEmail(signer, portfolio, serviceContext, connection);
				
			} else if (request.isEdit()) {
				
				// Edit notices for externals use the external address as the user name and the
				// invite address as the destination.
				SignatureMailVariables variables = new ExternalEmailSignatureVariables();
				
				variables.setUserName(signer.getExternalEmail());
				variables.setEmailAddress(signer.getInviteEmail());
				
				buildFieldsAndSend(variables, null, portfolio, signer, 
						serviceContext, connection);
				
			} else {
				sendExternalSignatureEmail(signer, portfolio, serviceContext, connection);
			}
			
		} else if (!signerType.isUserGroupType() && !signerType.isGenericGroupType()) {
			
			if (signer.getSecSignId() != null) {
				
				// An additional address overrides the profile's address, or stands in as an
				// ExternalProfile when no profile was found.
				IdProfile profile = getUserProfile(signer.getSecSignId(), serviceContext, connection);
				String additionalEmail = signer.getAdditionalEmail();
				
				if (!StringUtils.isEmpty(additionalEmail)) {
					if (profile == null) {
						profile = new ExternalProfile(additionalEmail);
					} else {
						profile.setEmailAddress(additionalEmail);
					}
				}
				
				if (request.isDelegation()) {
					sendDelegationEmail(signer.getSecSignId(), signer, profile, portfolio, 
						request.getStepHolder(),
						serviceContext, connection);
					
				} else if (request.isReminder()) {
					sendSignReminder(signer.getSecSignId(), signer, profile, portfolio, 
						serviceContext, connection);
					
				} else if (request.isEdit()) {
					
					SignatureMailVariables variables = new UserSignatureVariables();
					
					variables.setUserName(signer.getSecSignId());
					variables.setEmailAddress(getEmailAddress(signer.getSecSignId(), profile));
					
					buildFieldsAndSend(variables, profile, portfolio, signer, 
							serviceContext, connection);
					
				} else {
					sendSignInvitation(signer.getSecSignId(), signer, profile, portfolio, 
						serviceContext, connection);
				}
				
			} else if (signer.getUserIdId() != null) {
				
				// Only the SecSignID is resolved here; the mail goes out in the loop at the end,
				// where the additional address is applied again through getUserProfiles.
				SecSignID id = getSecSignIdByUserId(
					signer.getUserIdId(), serviceContext, connection);
				
				if (id != null) {
					map.put(id.getUserName(), id);
				}
			}
			
		} else {
			
			// For user groups and generic groups a configured additional address replaces mailing
			// every member; user groups then get document variables, generic groups signature
			// variables.
			if (!StringUtils.isEmpty(signer.getAdditionalEmail())) {
				// send to the additional address
				ExternalProfile externalProfile = new ExternalProfile(
						signer.getAdditionalEmail());
				
				SignatureMailVariables variables;
				
				if (signerType.isUserGroupType()) {
					variables = new InternalDocumentVariables();
					
				} else {
					variables = new InternalSignatureVariables();
				}
				
				variables.setUserName(signer.getAdditionalEmail());
				variables.setEmailAddress(getEmailAddress(signer.getAdditionalEmail(), externalProfile));
				
				sendSignerNotificationTo(request, signer.getAdditionalEmail(), variables, externalProfile, 
						serviceContext, connection);
				
				return;
			}
			
			if (signer.getUserGroupId() != null) {
				// members of a user group
				
				Long[] members = new UserGroupDao(
					serviceContext, null).getMemberIds(
						signer.getUserGroupId(), connection);
				
				// Members without a SecSignID are skipped with a debug log; the others are added
				// to the name map.
				if (members != null) {
					for (Long memberId : members) {
						SecSignID id = getSecSignIdByUserId(
							memberId, serviceContext, connection);
						
						if (id == null) {
							Log.debug("Did not find a secsign id for useridid " + memberId);
						} else {
							map.put(id.getUserName(), id);
						}
					}
				}
				
			} else if (signer.getExtUserGroup() != null
					&& signer.getGenericUserGroupId() == null) {
				
				// An external group set without a generic group id sends nothing.
				Log.warn(
					"Not yet implemented: WorkflStepSigner::getExtUserGroup is set, but WorkflStepSigner::getGenericUserGroupId isn't");
				
			} else if (signer.getGenericUserGroupId() != null) {
				
				// members of a generic user group
				
				DirectoryUser group = 
					DirectoryServices.forContext(
						serverSession, config.getConfigId())
					.activateTypeFor(DirectoryType.LDAP, Integer.valueOf(14))
					.activateType(DirectoryType.AZUREAD)
					.withContext(directoryCache)
					.getGenericUserGroupById(signer.getGenericUserGroupId(), connection, true);
				
				for (UserAttributes user : group.getUsers(connection)) {
					
					String id = null;
					
					// Member addresses are lowercased so they match the lowercased keys the
					// informed sets compare against; a member without an address keeps a null id.
					if (user.getEmail().isPresent()) {
						id = user.getEmail().get().toLowerCase();
					}
					
					ExternalProfile externalProfile = new ExternalProfile(id);
					SignatureMailVariables variables = new InternalSignatureVariables();
					
					variables.setUserName(group.getUsername());
					variables.setEmailAddress(id);
					
					sendSignerNotificationTo(request, signer.getAdditionalEmail(), variables, externalProfile, 
							serviceContext, connection);
				}
			}
		}
	
		// Mails every collected user once. getUserProfiles applies the signer's additional address
		// to each profile; for group signers it is always empty here, because a non-empty one
		// returned earlier.
		if (!map.isEmpty()) {
			Map<String, IdProfile> profiles = getUserProfiles(map.keySet(), 
				signer.getAdditionalEmail(), serviceContext, connection);
			
			for (String recipient : map.keySet()) {
				
				SignatureMailVariables variables = new InternalDocumentVariables();
				
				variables.setUserName(recipient);
				variables.setEmailAddress(getEmailAddress(recipient, profiles.get(recipient)));
				
				sendSignerNotificationTo(request, recipient, variables, profiles.get(recipient), 
						serviceContext, connection);
			}
		}
	}
	
	/**
	 * Same request-kind dispatch as in the external branch, for one internal recipient; only the
	 * edit case uses the prepared variables, the other senders derive the address from the
	 * recipient name and profile.
	 */
	private final void sendSignerNotificationTo(
			SignerMailRequest request,
			String recipient,
			SignatureMailVariables variables,
			IdProfile profile,
			RequestContext serviceContext,
			Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		WflPfStepSigner signer = (WflPfStepSigner) request.getSigner();
		
		if (request.isDelegation()) {
			
			sendDelegationEmail(recipient, signer, profile, request.getPortfolio(), 
				request.getStepHolder(),
				serviceContext, connection);
			
		} else if (request.isReminder()) {
			
			sendSignReminder(recipient, signer, profile, request.getPortfolio(), 
				serviceContext, connection);
			
		} else if (request.isEdit()) {
			
			buildFieldsAndSend(variables, profile, request.getPortfolio(), signer, 
					serviceContext, connection);
			
		} else {
			sendSignInvitation(recipient, signer, profile, request.getPortfolio(), 
				serviceContext, connection);
		}
	}

	/**
	 * Sends through the PKI service of the captured context with the pattern's subject; any
	 * exception is logged and rethrown as a RestException with status 500, so callers see one
	 * exception type.
	 */
	private final void sendMail(
		String emailTo,
		List<NamedPayload> attachments,
		int languageId,
		EMailPattern data)
	throws RestException {
		
		SecPkiService service = services.getService();
		
		try {
			
			service.sendMail(
				emailTo,
				data.getSubject(),
				attachments.toArray(new NamedPayload[0]),
				data,
				languageId
			);
			
		} catch (Exception e) {
			Log.error(e);
			throw new RestException("Could not sent an email: "
					+ e.getMessage(), 500, e);
		}
	}
	
	/**
	 * Turns a pattern id, language and placeholder maps into an EMailPattern. With a portfolio,
	 * the initiator id (taken from its workflow context when present) and the portfolio's property
	 * map are passed as well; without one both are null, as for deletion and creator mails.
	 */
	private final EMailPattern buildEmailPattern(
		WorkflPortfolio portfolio,
		int emailId,
		int emailLanguageId,
		Map<String, String> placeholders,
		Set<String> removePlaceholders,
		Connection connection)
	throws RestException {
		
		OrgAccessService service = services.getService();
		
		// The pattern can only be built by the PKI service, so any other service type fails with
		// status 500 before any lookup is done.
		if (!(service instanceof SecPkiService)) {
			throw new RestException("Cannot send signature portal e-mail since "
					+ "the mobile authentication service is not available.",
					500);
		}
		
		SecPkiService pki = (SecPkiService) service;
		
		try {
			Long initiatorId = null;
			Map<String, String> requestMap = null;
			
			if (portfolio != null) {
				initiatorId = getInitiatorId(
					portfolio, services, connection);
				
				requestMap = new PortfolioPropertyDao(
					services, null).getMap(portfolio.getId(), connection);
			}
				
			return pki.createEmailPattern(
				initiatorId,
				emailId,
				emailLanguageId,
				placeholders,
				removePlaceholders,
				configId,
				requestMap,
				connection
			);
			
		} catch (Exception e) {
			// Initiator, property and pattern errors are wrapped the same way as send errors.
			Log.error(e);
			throw new RestException("Could not sent an email: "
					+ e.getMessage(), 500, e);
		}
	}

	/**
	 * Invites one internal signer with pattern 23: resolve language and address, skip addresses
	 * already invited by this instance, fill workflow, neighbor-signer, document and signer
	 * placeholders, send without attachments and record INFORM_SIGNER_ABOUT_SIGNATURE history.
	 */
	private final void sendSignInvitation(
		String userName,
		WflPfStepSigner signer,
		IdProfile profile,
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection)
	throws RestException, ServiceException, SQLException {
		
		int emailId = 23;
		
		// get email language id
		int languageId = getLanguageId(profile);
		
		// get email address
		String emailTo = getEmailAddress(userName, profile);
		
		// Without a profile address and without a usable user name as address, the signer is
		// skipped with a warning rather than failing the task.
		if (StringUtils.isEmpty(emailTo)) {
			Log.warn("Cannot send an email to workflow signer " + userName 
					+ " as no email address in user's profile nor the "
					+ "username is an email address.");
			return;
		}
		
		// The address is recorded as soon as it is first seen, before the placeholders are built
		// and the mail is sent.
		if (markAlreadyInformed(informedToSign, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
					+ userName + "' as the user was already informed to sign.");
			return;
		}
		
		// get step
		Long stepId = signer.getStepId();
		// get document names
		List<String> signerNames = getSignerNames(portfolio, stepId, true, 
				false, serviceContext, connection);
		// Built for the signer side (starter false), so with the dashboard enabled the dashboard
		// link ends in Signer/.
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				stepId, languageId, false, serviceContext, connection);
		
		Set<String> removePlaceholders = new HashSet<String>();
			
		// Adds neighbor-signer names to the map or marks the neighbor sections for removal,
		// depending on config and on whether neighbor steps have signers.
		fillRemovePlaceholders(userName, portfolio, stepId, placeholders, removePlaceholders,
				serviceContext, connection);
		
		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(signerNames, ", ")); //$NON-NLS-1$
		// REMOVE_DOCUMENT_NAMES maps to an empty string here, as in the other signer mails.
		placeholders.put("REMOVE_DOCUMENT_NAMES", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
        // assign signer related placeholders
		fillSignerPlaceholders(userName, profile, null, 
			portfolio, placeholders, serviceContext, connection);

		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, removePlaceholders,
				connection);
		
		Log.debug("Send email about started workflow in workflow step " + stepId
				+ " to user '" + userName + "' with email address '" 
				+ emailTo + "' to inform about signing."); //$NON-NLS-1$ //$NON-NLS-2$
		
		sendMail(emailTo, Collections.emptyList(), 
				languageId, pattern);
		
		// The recipient id comes from the profile, so recipients without a profile are recorded
		// with a null id.
		recordEmailHistory(emailTo, 
				WorkflowNotification.INFORM_SIGNER_ABOUT_SIGNATURE, 
				null, 
				profile != null ? profile.getUserIdId() : null, 
				pattern.getSubject(), 
				portfolio.getId(),
				stepId,
				serviceContext,
				connection);
		
	}
	
	/**
	 * Writes one history row per attachment key, or a single row without document data when there
	 * are none; all rows of one call share one timestamp. Example: a status mail carrying a
	 * document and a web form writes two rows with the same address and subject.
	 */
	private static void recordEmailHistory(
			String emailTo,
			WorkflowNotification notificationType,
			Set<DocumentEntryKey<Long, String, ZipEntryType>> attachmentKeys,
			Long recipientId,
			String message,
			Long portfolioId,
			Long stepId,
			RequestContext serviceContext,
			Connection connection) throws ServiceException {
		
		var dao = new WflEmailHistoryDao(serviceContext);
		Date date = new Date();
		
		if (CollectionHelpers.isEmpty(attachmentKeys)) {
			dao.insertHistory(
				createEmailHistory(
					date, emailTo, notificationType, null, 
					recipientId, message, portfolioId, stepId),
				connection);
			
		} else {
			for (DocumentEntryKey<Long, String, ZipEntryType> key : attachmentKeys) { 
				dao.insertHistory(
					createEmailHistory(
						date, emailTo, notificationType, key, 
						recipientId, message, portfolioId, stepId),
					connection);
			}
		}
		
	}
	
	/**
	 * Copies the send data into a new entity. The key's first value becomes the document id only
	 * for entry types listed in ZipEntryType.documentTypes(); name and entry type are copied for
	 * every key.
	 */
	private static WflEmailHistory createEmailHistory(
			Date sendDate,
			String emailTo,
			WorkflowNotification notificationType,
			DocumentEntryKey<Long, String, ZipEntryType> attachmentKey,
			Long recipientId,
			String message,
			Long portfolioId,
			Long stepId) {
		
		var history = new WflEmailHistory();
		
		history.setSendDate(sendDate);
		history.setEmailAddress(emailTo);
		// Stores the notification's tagName value, not the enum constant name.
		history.setNotificationType(notificationType.tagName);
		history.setSubject(message);
		history.setPortfolioId(portfolioId);
		history.setStepId(stepId);
		
		if (attachmentKey != null) {
			
			if (ZipEntryType.documentTypes().contains(
					attachmentKey.getThird())) {
				
				history.setDocumentId(
					attachmentKey.getFirst());
			}
			
			history.setDocumentName(attachmentKey.getSecond());
			history.setZipEntryType(attachmentKey.getThird());
		}
		
		history.setRecipientId(recipientId);
		
		return history;
	}
	
	/**
	 * Same steps as sendSignInvitation with pattern 34, the informedDelegated set and
	 * INFORM_SIGNER_ABOUT_DELEGATION history, plus the name of the signer the step was delegated
	 * to.
	 */
	private final void sendDelegationEmail(
		String userName,
		WflPfStepSigner signer,
		IdProfile profile,
		WorkflPortfolio portfolio,
		WorkflPfStepHolder stepHolder,
		RequestContext serviceContext,
		Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		int emailId = 34;
		
		// get email language id
		int languageId = getLanguageId(profile);
		
		// get email address
		String emailTo = getEmailAddress(userName, profile);
		
		if (StringUtils.isEmpty(emailTo)) {
			Log.warn("Cannot send an email to workflow signer " + userName 
					+ " as no email address in user's profile nor the "
					+ "username is an email address.");
			return;
		}
		
		if (markAlreadyInformed(informedDelegated, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
					+ userName + "' as the user was already informed to be delegated."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		
		// get step
		Long stepId = signer.getStepId();
		// get document names
		List<String> signerNames = getSignerNames(portfolio, stepId, true, 
				false, serviceContext, connection);
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				stepId, languageId, false, serviceContext, connection);
		
		Set<String> removePlaceholders = new HashSet<String>();
			
		fillRemovePlaceholders(userName, portfolio, stepId, placeholders, removePlaceholders,
				serviceContext, connection);
		
		// Runs after buildPlaceholders has created the map; fills WORKFLOW_SIGNER_DELEGATED_NAME
		// from the step holder's second signer or with an empty string.
		fillDelegatedName(stepHolder, placeholders);
		
		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(signerNames, ", ")); //$NON-NLS-1$
		placeholders.put("REMOVE_DOCUMENT_NAMES", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
        // assign signer related placeholders
		fillSignerPlaceholders(userName, profile, null, 
			portfolio, placeholders, serviceContext, connection);

		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, removePlaceholders,
				connection);
		
		Log.debug("Send email about delegation in workflow step " + stepId
				+ " to user '" + userName + "' with email address '" 
				+ emailTo + "'  to inform about delegation."); //$NON-NLS-1$ //$NON-NLS-2$
		
		sendMail(emailTo, Collections.emptyList(), 
				languageId, pattern);
		
		recordEmailHistory(emailTo, 
				WorkflowNotification.INFORM_SIGNER_ABOUT_DELEGATION, 
				null, 
				profile != null ? profile.getUserIdId() : null,
				pattern.getSubject(), 
				portfolio.getId(), 
				stepId,
				serviceContext,
				connection);
		
	}
	
	/**
	 * Reminds one internal signer with pattern 36 and records REMIND_USER_ABOUT_SIGNATURE; dedup
	 * uses remindedSigners, which external reminders and edit notices share.
	 */
	private final void sendSignReminder(
		String userName,
		WflPfStepSigner signer, 
		IdProfile profile,
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		int emailId = 36;
		
		// get email language id
		int languageId = getLanguageId(profile);
		
		// get email address
		String emailTo = getEmailAddress(userName, profile);
		
		if (StringUtils.isEmpty(emailTo)) {
			Log.warn("Cannot send an email reminder to workflow signer " + userName
					+ " as no email address in user's profile nor "
					+ "the username is an email address.");
			return;
		}
		
		if (markAlreadyInformed(remindedSigners, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
					+ userName + "' as the user was already informed to sign.");
			return;
		}
		
		// get step
		Long stepId = signer.getStepId();
		// get document names
		List<String> signerNames = getSignerNames(portfolio, stepId, true, 
				false, serviceContext, connection);
		// replace optional placeholders
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				stepId, languageId, false, serviceContext, connection);
		
		// Only the neighbor-name map entries are used here: the removal marks land in a fresh set,
		// and buildEmailPattern below receives null for removals.
		fillRemovePlaceholders(userName, portfolio, stepId, placeholders, new HashSet<String>(),
				serviceContext, connection);
		
		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(signerNames, ", ")); //$NON-NLS-1$
		placeholders.put("REMOVE_DOCUMENT_NAMES", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
        // assign signer related placeholders
		fillSignerPlaceholders(userName, profile, null, portfolio, placeholders,
			serviceContext, connection);
		
		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, null,
				connection);
		
		Log.debug("Send email to remind signing in workflow step " + stepId
				+ " to user '" + userName + "' with email address '" 
				+ emailTo + "' to inform about signing."); //$NON-NLS-1$ //$NON-NLS-2$
		
		sendMail(emailTo, Collections.emptyList(), languageId, pattern);
		
		recordEmailHistory(emailTo, 
				WorkflowNotification.REMIND_USER_ABOUT_SIGNATURE, 
				null, 
				profile != null ? profile.getUserIdId() : null, 
				pattern.getSubject(), 
				portfolio.getId(), 
				stepId,
				serviceContext,
				connection);
		
		remindedSigners.add(emailTo);
		
	}
	
	/**
	 * Sends the notice about an edited portfolio. The variables object decides external versus
	 * internal, the pattern (41 for ExternalEmailSignatureVariables, 40 otherwise) and the
	 * address, and builds both placeholder collections from this mailer, the portfolio, step,
	 * language, profile and signer.
	 */
	private final void buildFieldsAndSend(
			SignatureMailVariables variables, 
			IdProfile profile,
			WorkflPortfolio portfolio, 
			WflPfStepSigner signer, 
			RequestContext serviceContext,
			Connection connection) 
					throws RestException, ServiceException, SQLException {
		
		boolean external = variables.isExternal();
		boolean internal = variables.isInternal();
		
		// Config can switch off edit notices separately for externals and internals; a variables
		// object that reports neither passes both checks.
		if (external && !config.isInformExternalSignerOnEdit()) {
			
			Log.debug("Informing an external signer about edited or updated workflow portfolio steps was switched off in workflow config.");
			
			return;
			
		} else if (internal && !config.isInformSignerOnEdit()) {
			
			Log.debug("Informing an signer about edited or updated workflow portfolio steps was switched off in workflow config.");
			
			return;
		}
		
		int emailId;
		int languageId;
		
		if (variables instanceof ExternalEmailSignatureVariables) {
			emailId = 41;
			
		} else {
			emailId = 40;
		}
		
		// Externals use the configured external language or -1; everyone else uses the profile
		// language with the config default as fallback.
		if (external) {
			// get email language id
			languageId = config.getExternalLanguageId() != null 
				? config.getExternalLanguageId().intValue() : -1;
			
		} else {
			languageId = getLanguageId(profile);
		}
		
		// get email address
		String emailTo = variables.getEmailAddress();
		
		if (StringUtils.isEmpty(emailTo)) {
			Log.warn("Cannot send an email to workflow signer " + variables.getUserName() 
					+ " as no email address in user's profile nor the "
					+ "username is an email address.");
			return;
		}
		
		// Dedup uses remindedSigners, so an address already reminded by this instance gets no edit
		// notice, and an edit notice blocks a later reminder in turn.
		if (markAlreadyInformed(remindedSigners, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
					+ variables.getUserName() + "' as the user was already informed to sign.");
			return;
		}
		
		// get step
		Long stepId = signer.getStepId();

		Map<String, String> placeholders = variables.buildPlaceholders(
				this, serviceContext, connection, portfolio, stepId, languageId, profile,
				signer);
		Set<String> removePlaceholders = variables.buildRemovePlaceholders(
				this, serviceContext, connection, portfolio, stepId, languageId, profile,
				placeholders);

		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, removePlaceholders,
				connection);
		
		Log.debug("Send email about edited workflow in workflow step " + stepId
				+ " to user '" + variables.getUserName() + "' with email address '" 
				+ emailTo + "'  to inform about signing."); //$NON-NLS-1$ //$NON-NLS-2$
		
		sendMail(emailTo, Collections.emptyList(), 
				languageId, pattern);
		
		// Falls back to the signer's user-ID id when no profile is known, unlike the other
		// senders.
		recordEmailHistory(emailTo, 
				WorkflowNotification.WORKFLOW_EDITED, 
				null, 
				profile != null ? profile.getUserIdId() : signer.getUserIdId(), 
				pattern.getSubject(), 
				portfolio.getId(), 
				stepId,
				serviceContext,
				connection);
		
	}
	
	/**
	 * Sends one summary mail (pattern 62) per starter or manager listing all their deleted
	 * portfolios, then records one history row per portfolio. Example: user 7 started A and
	 * manages B, so one mail says 2 and names A and B. Observers are not included.
	 */
	public void informDeletedPortfolios(
		List<WorkflPortfolio> deleted, 
		Date deletionDate,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException, RestException {
		
		if (CollectionHelpers.isEmpty(deleted)) {
			return;
		}
		
		// Keyed by user-ID id; a user who is both starter and manager of one portfolio gets that
		// portfolio added to the list twice.
		Map<Long, List<WorkflPortfolio>> starterPortfolios = new HashMap<>();
		
		for (var portfolio: deleted) {
			
			List<Long> ids = collectUserIds(
				portfolio, true, true, false, 
				serviceContext, connection);
			
			if (CollectionHelpers.isNotEmpty(ids)) {
				for (Long id: ids) {
					
					starterPortfolios.computeIfAbsent(
						id, key -> new ArrayList<>())
					.add(portfolio);
				}
			}
		}
		
		int emailId = 62;
		
		for (var entry : starterPortfolios.entrySet()) {
			
			var portfolios = entry.getValue();
			
			// Names go into a set for the text while the count below uses the list size, so
			// duplicate names appear once.
			Set<String> portfolioNames = portfolios.stream()
				.map(Entity::getName)
				.collect(Collectors.toSet());
			
			// get secsign id
			SecSignID initiator = getSecSignIdByUserId(
				entry.getKey(), serviceContext, connection);
			
			// Users without a SecSignID are skipped silently; no history row is written for them.
			if (initiator == null) {
				continue;
			}
			
			IdProfile profile = getUserProfile(
				initiator.getUserName(), serviceContext, connection);
			
			String emailTo = getEmailAddress(initiator.getUserName(), profile);
			
			if (StringUtils.isEmpty(emailTo)) {
				Log.warn("Cannot send an email to workflow starter " + initiator.getUserName() 
						+ " as no email address in user's profile nor the "
						+ "username is an email address.");
				continue;
			}
			
			int languageId = getLanguageId(profile);
			
			// Unknown language ids fall back to English for the date format.
			String languageCode = LanguageHandler.getCode(languageId);
			
			if (languageCode == null) {
				languageCode = "en";
			}
			
			String formattedDate = DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.forLanguageTag(
							languageCode)).format(deletionDate);
			
			Map<String, String> placeholders = new HashMap<>();
			
			// These keys carry percent signs, unlike the bare keys filled by buildPlaceholders.
			placeholders.put("%NUMBER_DELETED_PORTFOLIOS%", 
					String.valueOf(portfolios.size()));
			placeholders.put("%DELETED_PORTFOLIOS%", 
					CollectionHelpers.join(portfolioNames, ", "));
			placeholders.put("%DELETION_DATE%", formattedDate);

			// The initiator passed here is the recipient, so the starter placeholders name the
			// addressed user, not necessarily each portfolio's starter.
			fillStarterPlaceholders(null, initiator, 
				placeholders, serviceContext, connection);

			EMailPattern pattern = buildEmailPattern(null, 
					emailId, languageId, placeholders, null,
					connection);
			
			Log.debug("Send email to workflow starter '" 
					+ initiator.getUserName() + "' with email address '"
					+ emailTo + "' to inform that workflows and "
					+ "portfolios are going to be deleted.");
			
			sendMail(emailTo, Collections.emptyList(), 
					languageId, pattern);
			
			for (var portfolio : portfolios) {
				
				recordEmailHistory(emailTo, 
					WorkflowNotification.INFORM_STARTER_ABOUT_DELETION, 
					null, 
					initiator.getUserIdId(), 
					pattern.getSubject(), 
					portfolio.getId(), 
					portfolio.getCurrentStepId(),
					serviceContext,
					connection);
			}
		}
	}
	
	/**
	 * Returns a task that mails pattern 64 to the starter and managers of a portfolio; a null
	 * portfolio yields a task that does nothing. No history row is written for these mails.
	 */
	public Callable<Void> createCreatorNotificationTask(
		WorkflPortfolio portfolio) {
		
		if (portfolio == null) {
			return () -> null;
		}
		
		return () -> {
			Connection connection = null;
			// The context is looked up when the task runs, not when it is created.
			var serviceContext = RequestContext.current();
			var connectionProvider = serviceContext.getDatabase();
			
			try {
				connection = connectionProvider.getConnection();
				// Autocommit is off so all reads of the task share one transaction, committed only
				// after every mail went out.
				connection.setAutoCommit(false);
				
				try {
					List<Long> ids = collectUserIds(
						portfolio, true, true, false, 
						serviceContext, connection);
					
					if (CollectionHelpers.isEmpty(ids)) {
						Log.debug("Cannot inform workflow creator and workflow manager for "
								+ "portfolio with ID '" + portfolio.getId() 
								+ ". No workflow manager set for the workflow portfolio.");
						
						return null;
					}
					
					int emailId = 64;
					
					for (Long id : ids) {
					
						// get secsign id
						SecSignID initiator = getSecSignIdByUserId(
							id, serviceContext, connection);
						
						if (initiator == null) {
							continue;
						}
						
						IdProfile profile = getUserProfile(
							initiator.getUserName(), serviceContext, connection);
						
						String emailTo = getEmailAddress(initiator.getUserName(), profile);
						
						if (StringUtils.isEmpty(emailTo)) {
							Log.warn("Cannot send an email to workflow starter " + initiator.getUserName() 
									+ " as no email address in user's profile nor the "
									+ "username is an email address.");
							continue;
						}
						
						// Shares informedStarters with the other starter mails of this instance.
						if (markAlreadyInformed(informedStarters, emailTo)) {
							Log.debug("Skip email address '" + emailTo + "' of workflow starter '"
								+ initiator.getUserName() + "' as the user was already informed that "
								+ "a workflow was created and is waiting to be started.");
							continue;
						}
						
						int languageId = getLanguageId(profile);
						
						// Built with starter true but no initiator, so the starter fields are
						// first filled from the portfolio's starter and then overwritten for this
						// recipient by fillStarterPlaceholders.
						Map<String, String> placeholders = buildPlaceholders(portfolio, 
								null, languageId, true, serviceContext, connection);
						
						fillStarterPlaceholders(null, initiator, 
								placeholders, serviceContext, connection);

						// The pattern gets no portfolio, so no initiator id or property map is
						// passed to it.
						EMailPattern pattern = buildEmailPattern(null, 
								emailId, languageId, placeholders, null,
								connection);
								
						Log.debug("Send email to workflow creator '" 
								+ initiator.getUserName() + "' with email address '"
								+ emailTo + "' to inform that workflows and "
								+ "portfolios are going to be deleted.");
						
						sendMail(emailTo, Collections.emptyList(), 
								languageId, pattern);
					}
					
				} catch (Exception e) {
	
					// Wrapping in a RuntimeException lets the outer catch treat every failure
					// alike: log, roll back and rethrow as ServiceException.
					throw new RuntimeException(
						"SignaturePortalMailer-SignerInformer-" 
							+ ThreadIds.describe(Thread.currentThread()) 
								+ " Reason: " + e.getMessage(), 
									e);
				}
				
				connection.commit();
				
				return null;
			} catch (Exception e) {
				// Roll back.
				Log.error("Rollback getting user contig due to: " + e.getMessage());
				Log.error(e);
				
				try {
					// A failing rollback is only logged, so the ServiceException below still
					// carries the original cause's message.
					connectionProvider.rollback(connection, e);
				} catch (SQLException e1) {
					Log.error(e1);
					Log.error("Rollback getting user config failed due to: " + e1.getMessage());
				}
				
				throw new ServiceException("Can't get user config: " + e.getMessage()); //$NON-NLS-1$
			} finally {
				try {
					// Release runs on success and failure alike; its errors are only logged.
					connectionProvider.release(connection);
				} catch (Exception e) {
					Log.error(e);
				}
			}
		};
		
	}
	
	/**
	 * Reminds every signer of a step, limited by the per-step reminder record: at most
	 * getMaxSignerReminders reminders, and none before the configured interval after the last one.
	 * Example with max 3: a record with count 2 lets one reminder through and is saved with count
	 * 3; the next call stops at the limit.
	 */
	public void sendSignReminders(
			WorkflPortfolio portfolio,
			WorkflPfStep step,
			RequestContext serviceContext,
			Connection connection) throws ServiceException {
		
		if (portfolio == null || step == null) {
			return;
		}
		
		WrkflPfSgnrRmdr reminder = findSignerReminder(
				portfolio, step.getId(), serviceContext, connection);
		
		boolean exists = reminder != null;
		// A missing record or a null count counts as zero reminders sent.
		int reminderCount = 0;
		
		if (exists && reminder.getSignerReminderCount() != null) {
			reminderCount = reminder.getSignerReminderCount();
		}
		
		// Once the stored count reaches the configured maximum, this step gets no further signer
		// reminders while the record stays unchanged.
		if (exists && reminderCount >= config.getMaxSignerReminders().intValue()) {
			return;
		}
		
		// The current time, used both for the interval check and as the new last-reminder time.
		Date last = new GregorianCalendar().getTime();
		
		// Still before the stored time plus the configured interval, as computed by
		// DateParser.add, means no reminder yet.
		if (exists && reminder.getLastSignerReminder() != null
				&& last.before(DateParser.add(
					reminder.getLastSignerReminder(), 
					config.getSignerReminderInterval().intValue()))) {
			return;
		}
		
		// remind every signer of the step
		
		final var dao = new PortfolioStepSignerDao(serviceContext, null);
		List<WflPfStepSigner> signers;
		
		try {
			signers = dao.getStepSigners(
				step.getId(), portfolio.getId(), connection);
			
		} catch (SQLException e) {
			
			throw new ServiceException(
				"Error while getting workflow signer for workflow portfolio step: "
						+ step, e);
		}
		
		// Without signers nothing is sent and the record is not updated.
		if (signers.isEmpty()) {
			// no signers for the workflow portfolio step
			return;
		}
		
		// Each signer goes through sendSignerNotification as a CopyStepSigner request; the first
		// failure aborts the loop and leaves the record unchanged.
		for (WflPfStepSigner signer : signers) {
			
			try {
				
				sendSignerNotification(
					new CopyStepSigner(signer, portfolio),
					serviceContext, connection);
				
			} catch (ServiceException | RestException | SQLException e) {
				
				throw new ServiceException(
					"Error while sending reminder email to workflow signer: " 
						+ signer, e);
			}
		}
		
		// save reminder
		saveSignerReminder(portfolio, step, last, reminderCount + 1,
				false, exists, serviceContext, connection);
		
	}
	
	/**
	 * Reminds the workflow starter and the workflow managers of an inactive portfolio by email.
	 * 
	 * @throws ServiceException while getting the document names failed.
	 * @throws SQLException while accessing the database failed.
	 * @throws RestException
	 */
	public void sendInactiveReminder(
		WflPfStepSigner signer, 
		WorkflPortfolio portfolio, 
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, SQLException, RestException {
		
		if (portfolio == null) {
			return;
		}
		
		// Only an explicit true in skipReminder stops the reminder; null or false lets it through.
		if (BooleanUtils.isTrue(portfolio.getSkipReminder())) {
			// do not remind
			return;
		}
		
		WrkflPfSgnrRmdr reminder = findSignerReminder(
			portfolio, portfolio.getCurrentStepId(), serviceContext, connection);
		
		boolean exists = reminder != null;
		int reminderCount = 0;
		
		if (exists) {
			// saveSignerReminder sets both counts to 0 on insert when they are missing, so an
			// existing record carries an inactivity count.
			reminderCount = reminder.getInactivityReminderCount().intValue();
		}
		
		if (exists && reminderCount >= config.getMaxInactivityReminders().intValue()) {
			return;
		}
		
		Date last = new GregorianCalendar().getTime();
		
		if (exists && reminder.getLastInactivityReminder() != null
				&& last.before(DateParser.add(
					reminder.getLastInactivityReminder(), 
					config.getInactivityReminderInterval().intValue()))) {
			return;
		}
		
		// Recipients are the starter and the managers that have a SecSignID.
		List<SecSignID> starters = collectSecSignIds(
			portfolio, true, true, false, serviceContext, connection);
		
		// With none, the log tells an unknown starter apart from a starter without a SecSignID.
		if (CollectionHelpers.isEmpty(starters)) {
			
			UserId user = getUserId(
				portfolio.getStarterId(), serviceContext, connection);
			
			if (user == null) {
				
				Log.warn("Cannot send an email to workflow starter "
						+ "as the user with ID '"
						+ portfolio.getStarterId() + "' could not be found.");
				
			} else {
				
				Log.debug("Cannot send an email to workflow starter "
						+ "as it is not a SecSign ID. "
						+ "Workflow was started by user with ID '"
						+ user + "'.");
			}
			return;
		}
		
		// A missing current step ends the reminder without sending or updating the record.
		var step = getStep(
			portfolio.getCurrentStepId(), serviceContext, connection);
		
		if (step == null) {
			Log.warn("Did not find a workflow portfolio step for "
					+ "portfolio with ID '" + portfolio.getId() + "'. "
					+ "Skip email reminder.");
			return;
		}
		
		for (SecSignID starter : starters) {
		
			IdProfile profile = getUserProfile(
					starter.getUserName(), serviceContext, connection);
			
			String emailTo = getEmailAddress(starter.getUserName(), profile);
			
			if (StringUtils.isEmpty(emailTo)) {
				Log.warn("Cannot send an email to workflow starter " + starter.getUserName() 
						+ " as no email address in user's profile nor the "
						+ "username is an email address.");
				continue;
			}
			
			if (markAlreadyInformed(informedStarters, emailTo)) {
				Log.debug("Skip email address '" + emailTo + "' of workflow starter '"
					+ starter.getUserName() + "' as the user was already informed about "
					+ "inactive portfolios.");
				continue;
			}
			
			int languageId = getLanguageId(profile);
			// Placeholders are built for this starter, so the starter fields name the recipient.
			Map<String, String> placeholders = buildPlaceholders(portfolio, 
					step.getId(), languageId, true, starter, serviceContext, connection);
			
			Set<String> removePlaceholders = new HashSet<String>();
			
			// Neighbor sections are always removed from inactivity mails.
			removePlaceholders.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
			removePlaceholders.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
			
			List<WflPfStepSigner> signers = null;
			
			// Errors loading the step signers are logged and treated as no signers.
			try {
				signers = getStepSigners(portfolio, step.getId(),
						serviceContext, connection);
				
			} catch (Exception e) {
				Log.error(e);
			}
			
	        IdProfile signerProfile = null;
	        String signerEmailAddress = null;
	        
			if (CollectionHelpers.isNotEmpty(signers)) {
				// fill signer name fields from the first signer of the step
				var first = signers.get(0);
				
	            signerEmailAddress = first.getSignerIdentifier();
	        
	            SignerType type = new SignerType(
	            	first.getSignerType().intValue());
	            
	            // Only an internal user's identifier is looked up as a profile; for other types it
	            // fills the SECSIGNID field and, through fillSignerPlaceholders, the last name.
	            if (type.isInternalUser() && StringUtils.isNotEmpty(
	            		signerEmailAddress)) {
	            	
	            	signerProfile = getUserProfile(
						signerEmailAddress, 
						serviceContext, 
						connection);
				}
			}	
			
	        fillSignerPlaceholders(
        		signerEmailAddress, 
        		signerProfile, null, portfolio, placeholders, 
        		serviceContext, 
        		connection);
			
			placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
					CollectionHelpers.join(getDocumentNames(
						portfolio, 
						serviceContext, connection), ", ")); //$NON-NLS-1$
			placeholders.put("REMOVE_DOCUMENT_NAMES", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			Log.debug("Send email to workflow starter '" 
					+ starter.getUserName() + "' with email address '"
					+ emailTo + "' to inform about inactive workflow for portfolio status "
					+ PortfolioChecks.statusName(portfolio.getStatus().intValue()) + "."); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Pattern 38 with the removal set, so the neighbor sections are dropped.
			var pattern = buildEmailPattern(
					portfolio,
					38,
					languageId, 
					placeholders, 
					removePlaceholders,
					connection);
			
			sendMail(emailTo, 
					Collections.emptyList(), 
					languageId, 
					pattern);
			
			recordEmailHistory(emailTo, 
					WorkflowNotification.INACTIVE_PORTFOLIOS, 
					null, 
					starter.getUserIdId(), 
					pattern.getSubject(), 
					portfolio.getId(), 
					step.getId(),
					serviceContext,
					connection);
		}
		
		// store or update the reminder state
		
		saveSignerReminder(portfolio, step, last, reminderCount + 1,
				true, exists, serviceContext, connection);
	}
	
	/**
	 * Finds the reminder record by portfolio id and step id (the reminderId parameter is the step
	 * id); the first match is used and no match gives null.
	 */
	private static WrkflPfSgnrRmdr findSignerReminder(
			WorkflPortfolio portfolio,
			Long reminderId,
			RequestContext serviceContext,
			Connection connection) throws ServiceException {
		
		var dao = new WrkflPfSgnrRmdrDao(serviceContext, null);
		var key = new WrkflPfSgnrRmdr();
		
		key.setPortfolioId(portfolio.getId());
		key.setStepId(reminderId);
		
		List<WrkflPfSgnrRmdr> results;
		
		try {
			results = dao.findByExample(key, connection);
			
			if (results.isEmpty()) {
				return null;
			}
			
			return results.get(0);
			
		} catch (SQLException e) {
			throw new ServiceException(
				"Error while getting signer reminder entry "
				+ "for workflow portfolio with ID '"
					+ portfolio.getId() + "'", e);
		}
	}
	
	/**
	 * Writes either the inactivity or the signer fields. An existing record is updated by
	 * portfolio and step id with only those fields set; a new record also gets both ids and a 0
	 * for the other count. Example: the first inactivity reminder inserts inactivity count 1 and
	 * signer count 0.
	 */
	private static void saveSignerReminder(
			WorkflPortfolio portfolio,
			WorkflPfStep step,
			Date last,
			int reminderCount,
			boolean inactivity,
			boolean exists,
			RequestContext serviceContext,
			Connection connection) throws ServiceException {
		
		var dao = new WrkflPfSgnrRmdrDao(serviceContext, null);
		var reminder = new WrkflPfSgnrRmdr();
		
		if (inactivity) {
			reminder.setLastInactivityReminder(last);
			reminder.setInactivityReminderCount(Integer.valueOf(reminderCount));
		} else {
			reminder.setLastSignerReminder(last);
			reminder.setSignerReminderCount(Integer.valueOf(reminderCount));
		}
		
		if (exists) {
			// update
			
			var criteria = new WrkflPfSgnrRmdr();
			
			criteria.setStepId(step.getId());
			criteria.setPortfolioId(portfolio.getId());
			
			try {
				dao.update(reminder, criteria, connection);
				
			} catch (DatabaseException | ServiceException | SQLException e) {
				throw new ServiceException(
					"Error while updating workflow signer reminder for reminder: " 
						+ reminder, e);
			}
			
		} else {
			// insert
			
			reminder.setStepId(step.getId());
			reminder.setPortfolioId(portfolio.getId());
			
			// On insert, the count that was not written this time is set to 0.
			if (reminder.getSignerReminderCount() == null) {
				reminder.setSignerReminderCount(Integer.valueOf(0));
			}
			
			if (reminder.getInactivityReminderCount() == null) {
				reminder.setInactivityReminderCount(Integer.valueOf(0));
			}
			
			try {
				dao.insert(reminder, connection);
				
			} catch (DatabaseException | ServiceException | SQLException e) {
				throw new ServiceException(
					"Error while persisting workflow signer reminder information for reminder: " 
					+ reminder, e);
			}
		}
	}
	
	/**
	 * Mails a status notice to the given starter-side recipients. Statuses 3 and 11 use pattern
	 * 25, 4 and 19 use 28, 5 uses 32 and 33 uses 52; any other status throws before anything is
	 * sent.
	 */
	private final void sendStatusEmailToStarters(
		int portfolioStatus, 
		WorkflPortfolio portfolio, 
		List<SecSignID> starters,
		List<NamedPayload> attachments,
		Set<DocumentEntryKey<Long, String, ZipEntryType>> attachmentKeys,
		PortfolioEntry status,
		RequestContext serviceContext,
		Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		int emailId;
		
		switch (portfolioStatus) {
		case 3:
		case 11:
			emailId = 25;
			break;
		case 4:
		case 19:
			emailId = 28;
			break;
		case 5:
			emailId = 32;
			break;
		case 33:
			emailId = 52;
			break;
		default:
			throw new RestException("Unknown portfolio status '" 
					+ portfolioStatus + "'. No email could be sent "
					+ "to the worklow starter.");
		}
	
		// An empty list only logs; the starter's UserId is looked up just for the message.
		if (CollectionHelpers.isEmpty(starters)) {
			UserId id = getUserId(portfolio.getStarterId(), serviceContext, connection);
			
			Log.warn("Cannot send an email to workflow starter as "
					+ "it is not a SecSign ID. "
					+ "Workflow was started by "
					+ id + ".");
			return;
		}
		
		for (SecSignID starter : starters) {
		
			IdProfile profile = getUserProfile(
					starter.getUserName(), serviceContext, connection);
			
			String emailTo = getEmailAddress(starter.getUserName(), profile);
			
			if (StringUtils.isEmpty(emailTo)) {
				Log.warn("Cannot send an email to workflow starter " + starter.getUserName() 
						+ " as no email address in user's profile nor the "
						+ "username is an email address.");
				continue;
			}
			
			if (markAlreadyInformed(informedStarters, emailTo)) {
				Log.debug("Skip email address '" + emailTo + "' of workflow starter '"
					+ starter.getUserName() + "' as the user was already informed about "
					+ "the portfolio status " + portfolioStatus + ".");
				continue;
			}
			
			int languageId = getLanguageId(profile);
			Map<String, String> placeholders = buildPlaceholders(portfolio, 
					null, languageId, true, starter, serviceContext, connection);
			placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
					CollectionHelpers.join(getDocumentNames(
							portfolio, 
							serviceContext, connection), ", ")); //$NON-NLS-1$
			// Invalidated names list documents whose valid flag is exactly false.
			placeholders.put("INVALIDATED_DOCUMENT_NAMES", //$NON-NLS-1$
					CollectionHelpers.join(getInvalidatedDocumentNames(
							portfolio, 
							serviceContext, connection), ", ")); //$NON-NLS-1$
			
			// Reason and reason signer come from the status entry; without a reason both
			// placeholders are set to empty strings.
			if (status != null && status.hasReason()) {
				placeholders.put("WORKFLOW_EMAIL_REASON", 
						status.getReason());
				placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", 
						StringUtils.nullToEmpty(status.getReasonSigner()));
			} else {
				placeholders.put("WORKFLOW_EMAIL_REASON", 
						""); //$NON-NLS-1$
				placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", 
						""); //$NON-NLS-1$
			}
			
			EMailPattern pattern = buildEmailPattern(portfolio, 
					emailId, languageId, placeholders, null,
					connection);
			
			Log.debug("Send email to workflow starter '" 
					+ starter.getUserName() + "' with email address '"
					+ emailTo + "' for portfolio status "
					+ PortfolioChecks.statusName(portfolioStatus) 
						+ "."); //$NON-NLS-1$ //$NON-NLS-2$
			
			// The same attachment list and keys go to every recipient in the list.
			sendMail(emailTo, attachments, languageId, pattern);
			
			recordEmailHistory(emailTo, 
					WorkflowNotification.WORKFLOWSTATUS_CHANGED, 
					attachmentKeys, 
					starter.getUserIdId(), 
					pattern.getSubject(), 
					portfolio.getId(), 
					portfolio.getCurrentStepId(),
					serviceContext,
					connection);
		}
	}
	
	/**
	 * Inform the workflow starter and the workflow managers about the need to
	 * approve something of a workflow portfolio using email addresses.
	 * 
	 * @throws ServiceException while getting the document names failed.
	 * @throws SQLException while accessing the database failed.
	 * @throws RestException
	 */
	public void sendApprovalEmail(
		WorkflPortfolio portfolio, 
		WorkflApproval approval,
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, RestException, SQLException {
				
		// Pattern 30 goes to the starter and managers with a SecSignID, deduplicated through
		// informedStarters.
		int emailId = 30;
		
		List<SecSignID> starters = collectSecSignIds(
			portfolio, 
			true, true, false, serviceContext, connection);
		
		if (CollectionHelpers.isEmpty(starters)) {
			UserId id = getUserId(portfolio.getStarterId(), serviceContext, connection);
			
			Log.warn("Cannot send an email to workflow starter for approval as "
					+ "it is not a SecSign ID. "
					+ "Workflow was started by "
					+ id + ".");
			return;
		}
		
		for (SecSignID starter : starters) {
			
			IdProfile profile = getUserProfile(
					starter.getUserName(), serviceContext, connection);
			
			String emailTo = getEmailAddress(starter.getUserName(), profile);
			
			if (StringUtils.isEmpty(emailTo)) {
				Log.warn("Cannot send an email to workflow starter " + starter.getUserName() 
						+ " for approval as no email address in user's profile nor the "
						+ "username is an email address.");
				continue;
			}
			
			if (markAlreadyInformed(informedStarters, emailTo)) {
				Log.debug("Skip email address '" + emailTo + "' of workflow starter '"
					+ starter.getUserName() + "' as the user was already informed about "
					+ "something waiting for approval.");
				continue;
			}
			
			// A missing approval or approval type becomes -1 before its display name is looked up.
			int approvalType = approval != null && approval.getApprovalType() != null 
				? approval.getApprovalType().intValue() : -1;
			
			int languageId = getLanguageId(profile);
			Map<String, String> placeholders = buildPlaceholders(portfolio, 
					null, languageId, true, starter, serviceContext, connection);
			placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
					CollectionHelpers.join(getDocumentNames(
							portfolio, 
							serviceContext, connection), ", ")); //$NON-NLS-1$
			placeholders.put("WORKFLOW_APPROVAL", 
					ActionTypeNames.getSigApprovalTypeName(
							approvalType, 
							LanguageHandler.getCode(languageId),
							configId));
			
			EMailPattern pattern = buildEmailPattern(portfolio, 
					emailId, languageId, placeholders, null,
					connection);
				
			Log.debug("Send email to workflow starter '" 
					+ starter.getUserName() + "' with email address '"
					+ emailTo + "' for portfolio approval "
					+ ActionTypeNames.getSigApprovalTypeName(approvalType, LanguageHandler.getCode(languageId), configId) 
					+ "."); //$NON-NLS-1$ //$NON-NLS-2$
		
			sendMail(emailTo, Collections.emptyList(), languageId, pattern);
			
			recordEmailHistory(emailTo, 
				WorkflowNotification.WORKFLOW_APPROVAL_NEEDED, 
				null, 
				starter.getUserIdId(), 
				pattern.getSubject(), 
				portfolio.getId(), 
				portfolio.getCurrentStepId(),
				serviceContext,
				connection);
		}
	}
	
	/**
	 * Inform the workflow starter and the workflow managers about the need to set placeholders using email addresses.
	 * 
	 * @param portfolio
	 * @throws ServiceException while getting the document names failed.
	 * @throws SQLException while accessing the database failed.
	 * @throws RestException
	 */
	public void sendPlaceholderEmail(
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		// Pattern 39; createSignerNotificationTask calls it when a grouped step holds only starter
		// fields.
		int emailId = 39;
		
		List<SecSignID> starters = collectSecSignIds(
			portfolio, 
			true, true, false, serviceContext, connection);
		
		if (CollectionHelpers.isEmpty(starters)) {
			UserId id = getUserId(portfolio.getStarterId(), serviceContext, connection);
			
			Log.warn("Cannot send an email to workflow starter to inform "
					+ "that placeholder needs to be set. "
					+ "Workflow was started by "
					+ id + ".");
			
			return;
		}
		
		for (SecSignID starter : starters) {
			
			IdProfile profile = getUserProfile(
					starter.getUserName(), serviceContext, connection);
			
			String emailTo = getEmailAddress(starter.getUserName(), profile);
			
			if (StringUtils.isEmpty(emailTo)) {
				Log.warn("Cannot send an email to workflow starter " + starter.getUserName() 
						+ " as no email address in user's profile nor the "
						+ "username is an email address.");
				continue;
			}
			
			if (markAlreadyInformed(informedStarters, emailTo)) {
				Log.debug("Skip email address '" + emailTo + "' of workflow starter '"
					+ starter.getUserName() + "' as the user was already informed that "
					+ "placeholder need to be set.");
				continue;
			}
			
			int languageId = getLanguageId(profile);
			Map<String, String> placeholders = buildPlaceholders(portfolio, 
					null, languageId, true, starter, serviceContext, connection);
			placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
					CollectionHelpers.join(getDocumentNames(
							portfolio, 			
							serviceContext, connection), ", ")); //$NON-NLS-1$
			placeholders.put("INVALIDATED_DOCUMENT_NAMES", //$NON-NLS-1$
					CollectionHelpers.join(getInvalidatedDocumentNames(
							portfolio, 
							serviceContext, connection), ", ")); //$NON-NLS-1$
			
			EMailPattern pattern = buildEmailPattern(portfolio, 
					emailId, languageId, placeholders, null,
					connection);
			
			Log.debug("Send email to workflow starter '" 
					+ starter.getUserName() + "' with email address '"
					+ emailTo + "' to inform that placeholder "
							+ "need to be set."); //$NON-NLS-1$ //$NON-NLS-2$
				
			sendMail(emailTo, Collections.emptyList(), languageId, pattern);
			
			recordEmailHistory(emailTo, 
				WorkflowNotification.WAITING_FOR_PLACEHOLDERS, 
				null, 
				starter.getUserIdId(), 
				pattern.getSubject(), 
				portfolio.getId(), 
				portfolio.getCurrentStepId(),
				serviceContext,
				connection);
		}
	}
	
	/** Informs an external signer about the portfolio status.
	 * 
	 * @throws ServiceException while getting a document name failed.
	 * @throws SQLException while accessing the database failed.
	 * @throws RestException 
	 */
	private final void sendStatusEmailToExternal(
		int portfolioStatus,
		WflPfStepSigner signer,
		List<NamedPayload> attachments,
		WorkflPortfolio portfolio,
		Set<DocumentEntryKey<Long, String, ZipEntryType>> attachmentKeys,
		PortfolioEntry status,
		RequestContext serviceContext,
		Connection connection) 
	throws RestException, ServiceException, SQLException {

		// get email address
		String emailTo = signer.getExternalEmail();
		
		// Uses the signer's external address directly and dedups in informedExternalFinished.
		if (StringUtils.isEmpty(emailTo)) {
			Log.warn("Cannot send an email to external user '" + signer.describe(true)
					+ "' as no email address was specified.");
			return;
		}
		
		if (markAlreadyInformed(informedExternalFinished, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
				+ signer.describe(false) + "' as the user was already informed "
				+ "about the finished portfolio.");
			return;
		}
		
		// getStatusPatternId gives 29 for 4 and 19, 53 for 33, 26 otherwise.
		int emailId = getStatusPatternId(portfolioStatus);

		int languageId = config.getExternalLanguageId() != null 
			? config.getExternalLanguageId().intValue() : -1;
		
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				signer.getStepId(), languageId, false, serviceContext, connection);
		
		// The external address is provided to the pattern as its own placeholder.
		placeholders.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", emailTo);
		
        // assign signer related placeholders
		fillSignerPlaceholders(emailTo, 
			null, signer, portfolio, placeholders, 
			serviceContext, connection);
		
		// Document names are those filtered for the signer's step, while invalidated names cover
		// the whole portfolio.
		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getSignerNames(portfolio, signer.getStepId(), 
						true, false, serviceContext, connection), ", ")); //$NON-NLS-1$
		
		placeholders.put("INVALIDATED_DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getInvalidatedDocumentNames(
						portfolio, 
						serviceContext, connection), ", ")); //$NON-NLS-1$
		
		if (status != null && status.hasReason()) {
			placeholders.put("WORKFLOW_EMAIL_REASON", 
					status.getReason());
			placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", 
					StringUtils.nullToEmpty(status.getReasonSigner()));
		} else {
			placeholders.put("WORKFLOW_EMAIL_REASON", 
					""); //$NON-NLS-1$
			placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", 
					""); //$NON-NLS-1$
		}
		
		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, null,
				connection);
		
		Log.debug("Send email to external user '" + emailTo 
				+ "' for portfolio status "
				+ PortfolioChecks.statusName(portfolioStatus) 
					+ "."); //$NON-NLS-1$ //$NON-NLS-2$
		
		sendMail(emailTo, attachments, languageId, pattern);
		
		recordEmailHistory(
			emailTo, 
			WorkflowNotification.WORKFLOWSTATUS_CHANGED, 
			attachmentKeys, 
			signer.getUserIdId(), 
			pattern.getSubject(), 
			portfolio.getId(), 
			signer.getStepId(),
			serviceContext,
			connection);
	}

	/**
	 * Fills the signer fields in priority order: profile names, then the signer's names, then the
	 * user name as last name with empty first name and title, else all empty. The SECSIGNID field
	 * always gets userName, which may be null. Example: an external with a signer record and no
	 * profile gets the signer's names.
	 */
	public static void fillSignerPlaceholders(
			String userName,
			IdProfile profile,
			WflPfStepSigner signer,
			WorkflPortfolio portfolio,
			Map<String, String> placeholders,
			RequestContext serviceContext,
			Connection connection) {
		
        placeholders.put("WORKLOW_SIGNER_SECSIGNID", 
                userName);
        
        if (profile != null) {
            placeholders.put("WORKLOW_SIGNER_FIRSTNAME", 
            	profile.getFirstName());
            placeholders.put("WORKLOW_SIGNER_LASTNAME", 
            	profile.getLastName());
            placeholders.put("WORKLOW_SIGNER_TITLE", 
            	profile.getTitle());
            
        } else if (signer != null) {
            placeholders.put("WORKLOW_SIGNER_FIRSTNAME", 
            	signer.getFirstName());
            placeholders.put("WORKLOW_SIGNER_LASTNAME", 
            	signer.getLastName());
            placeholders.put("WORKLOW_SIGNER_TITLE", 
            	signer.getTitle());
            
        } else if (userName != null) {
        	placeholders.put("WORKLOW_SIGNER_FIRSTNAME", 
        		""); //$NON-NLS-1$
            placeholders.put("WORKLOW_SIGNER_LASTNAME", 
            	userName);
            placeholders.put("WORKLOW_SIGNER_TITLE", 
            	""); //$NON-NLS-1$
        } else {
        	placeholders.put("WORKLOW_SIGNER_FIRSTNAME", 
        		""); //$NON-NLS-1$
	        placeholders.put("WORKLOW_SIGNER_LASTNAME", 
	            ""); //$NON-NLS-1$
	        placeholders.put("WORKLOW_SIGNER_TITLE", 
	            ""); //$NON-NLS-1$
        }
	}

	/**
	 * With neighbor signers shown, the REMOVE_ map entries become empty and each neighbor side is
	 * filled from its first signer, or marked for removal when it has no signers; otherwise both
	 * sections are marked. Example: for the first step there is no previous step, so only
	 * %REMOVE_WORKFLOW_PREV_SIGNER% is added.
	 */
	public void fillRemovePlaceholders(
			String userName,
			WorkflPortfolio portfolio,
			Long stepId,
			Map<String, String> placeholders,
			Collection<String> removePlaceholders,
			RequestContext serviceContext,
			Connection connection) throws ServiceException, SQLException {

		if (config.isShowNeighborSigners()) {
		
        	placeholders.put("REMOVE_WORKFLOW_PREV_SIGNER", //$NON-NLS-1$
				""); //$NON-NLS-1$
			placeholders.put("REMOVE_WORKFLOW_NEXT_SIGNER", //$NON-NLS-1$
				""); //$NON-NLS-1$
			
			List<WflPfStepSigner> signers = null;
			
			try {
				// Errors while loading neighbor steps are logged and treated as no signers, so
				// that section is removed.
				signers = getPreviousStepSigners(
					portfolio, stepId, 
					serviceContext, connection);
			} catch (Exception e) {
				Log.error(e);
			}
			
			if (CollectionHelpers.isEmpty(signers)) {
				removePlaceholders.add("%REMOVE_WORKFLOW_PREV_SIGNER%"); //$NON-NLS-1$
			} else {
				fillNeighborSignerPlaceholders(true, signers.get(0),
					placeholders,
					serviceContext, 
					connection);
			}
			
			signers = null;
			
			try {
				signers = getNextStepSigners(portfolio, stepId,
						serviceContext, connection);
			} catch (Exception e) {
				Log.error(e);
			}
			if (CollectionHelpers.isEmpty(signers)) {
				removePlaceholders.add("%REMOVE_WORKFLOW_NEXT_SIGNER%"); //$NON-NLS-1$
			} else {
				fillNeighborSignerPlaceholders(false, signers.get(0),
					placeholders,
					serviceContext,
					connection);
			}
		} else {
			
			removePlaceholders.add("%REMOVE_WORKFLOW_PREV_SIGNER%"); //$NON-NLS-1$
			removePlaceholders.add("%REMOVE_WORKFLOW_NEXT_SIGNER%"); //$NON-NLS-1$

		}
	}
	
	/**
	 * Only a StepSignerPair carries a delegate; its second signer's identifier becomes
	 * WORKFLOW_SIGNER_DELEGATED_NAME, and every other case sets an empty string.
	 */
	private static void fillDelegatedName(
		WorkflPfStepHolder stepHolder,
		Map<String, String> placeholders) {
		
		if (stepHolder instanceof StepSignerPair) {
			
			var signer = (WflPfStepSigner) 
				((StepSignerPair) stepHolder).getSecondSigner();
			
			if (signer != null) {
				
				String name = signer.getSignerIdentifier();
				
				if (SignerType.isInternalUser(signer)) {
				}
				
				placeholders.put("WORKFLOW_SIGNER_DELEGATED_NAME", 
						name);
			}
			else {
				placeholders.put("WORKFLOW_SIGNER_DELEGATED_NAME", 
					"");
			}
		} else {
			
			placeholders.put("WORKFLOW_SIGNER_DELEGATED_NAME", 
				"");
		}
	}
	
	/**
	 * Resolves the portfolio's starter to a SecSignID and fills the starter fields from it.
	 */
	private final void fillStarterPlaceholders(
		WorkflPortfolio portfolio, 
		Map<String, String> placeholders,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException {
		fillStarterPlaceholders(portfolio, getInitiatorSecSignId(
			portfolio, serviceContext, connection), 
				placeholders, serviceContext, connection);
	}
	
	/**
	 * With a SecSignID, names come from its profile and the id field from its user name. Without
	 * one, names are empty and the id field shows the starter's UserId via toString(false), or
	 * stays empty when it cannot be resolved; that branch reads the portfolio, so it needs a
	 * non-null one.
	 */
	private final void fillStarterPlaceholders(
		WorkflPortfolio portfolio, 
		SecSignID initiator,
		Map<String, String> placeholders,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException {
		
		if (initiator != null) {
			IdProfile profile = getUserProfile(
				initiator.getUserName(), serviceContext, connection);
			
            placeholders.put("WORKFLOW_STARTER_FIRSTNAME", //$NON-NLS-1$
                    profile != null ? profile.getFirstName() : ""); //$NON-NLS-1$
            placeholders.put("WORKFLOW_STARTER_LASTNAME", //$NON-NLS-1$
                    profile != null ? profile.getLastName() : ""); //$NON-NLS-1$
            placeholders.put("WORKFLOW_STARTER_SECSIGNID", //$NON-NLS-1$
                    initiator.getUserName());
            
		} else {
            placeholders.put("WORKFLOW_STARTER_FIRSTNAME", //$NON-NLS-1$
                    ""); //$NON-NLS-1$
            placeholders.put("WORKFLOW_STARTER_LASTNAME", //$NON-NLS-1$
                    ""); //$NON-NLS-1$
            
            UserId user = getUserId(
            	portfolio.getStarterId(), serviceContext, connection);
            
        	if (user == null) {
        		placeholders.put("WORKFLOW_STARTER_SECSIGNID", //$NON-NLS-1$
            			""); //$NON-NLS-1$
        		
        	} else {
        		
        		Log.debug("Workflow portfolio started by " 
						+ user + ".");
        		
        		placeholders.put("WORKFLOW_STARTER_SECSIGNID", //$NON-NLS-1$
            			user.toString(false));
        	}
		}
	}


	/**
	 * Status mail to one internal or group-resolved signer. The address comes from the SecSignID
	 * name or the signer's secSignId through getEmailAddress with the given profile; pattern 27
	 * for 4 and 19, 31 for 5, 51 for 33, 24 otherwise; dedup uses informedFinished.
	 */
	private final void sendClosureEmailStatus(
		int status,
		WflPfStepSigner signer,
		SecSignID signerSecSign,
		IdProfile profile,
		List<NamedPayload> attachments,
		WorkflPortfolio portfolio,
		Set<DocumentEntryKey<Long, String, ZipEntryType>> attachmentKeys,
		PortfolioEntry statusEntry,
		RequestContext serviceContext,
		Connection connection)
	throws RestException, ServiceException, SQLException {
				
		// get user name
		String email = null;
		
		if (signerSecSign != null) {
			email = signerSecSign.getUserName();
			
		} else {
			
			// When neither source gives a name, only the profile's address can be used.
			if (!StringUtils.isEmpty(signer.getSecSignId())) {
				
				email = signer.getSecSignId();
			}
		}
		
		String emailTo = getEmailAddress(email, profile);
		
		if (StringUtils.isEmpty(emailTo)) {
			Log.debug("Did not find an email address for workflow step signer '"
				+ signer.describe(false) + "'.");
			return;
		}
		
		if (markAlreadyInformed(informedFinished, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
				+ signer.describe(false) + "' as the user was already informed "
				+ "about the finished portfolio.");
			return;
		}
		
		int emailId;
		
		switch (status) {
		case 4:
		case 19:
			emailId = 27;
			break;
		case 5:
			emailId = 31;
			break;
		case 33:
			emailId = 51;
			break;
		default:
			emailId = 24;
			break;
		}
	
		// The step is read through the stepsById cache by the signer's step id.
		WorkflPfStep step = getStep(
			signer.getStepId(), 
			serviceContext, connection);
		
		int languageId = getLanguageId(profile);
		
		Map<String, String> placeholders = buildPlaceholders(
				portfolio, step.getId(), languageId, false,
					serviceContext, connection);
		
		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getSignerNames(
					portfolio,
					step.getId(), 
					true, 
					false, 
					serviceContext, 
					connection), ", ")
					); //$NON-NLS-1$
		
		// Here INVALIDATED_DOCUMENT_NAMES lists the step-filtered documents whose valid flag is
		// false.
		placeholders.put("INVALIDATED_DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getSignableSignerNames(
						portfolio, 
						step.getId(), 
						true, 
						false, 
						serviceContext, 
						connection),
							", ")); //$NON-NLS-1$
		
		if (statusEntry != null && statusEntry.hasReason()) {
			placeholders.put("WORKFLOW_EMAIL_REASON", 
					statusEntry.getReason());
			placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", 
					StringUtils.nullToEmpty(statusEntry.getReasonSigner()));
		} else {
			placeholders.put("WORKFLOW_EMAIL_REASON", 
					""); //$NON-NLS-1$
			placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", 
					""); //$NON-NLS-1$
		}
		
        // assign signer related placeholders
		fillSignerPlaceholders(email, profile, signer, 
				portfolio, placeholders, 
				serviceContext, connection);

		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, null,
				connection);
		
		Log.debug("Send email to workflow step signer '" 
				+ email + "' with email address '"
				+ emailTo + "' for portfolio with ID '" 
					+ portfolio.getId() + "' with status "
					+ PortfolioChecks.statusName(status) 
					+ "."); //$NON-NLS-1$ //$NON-NLS-2$
		
		sendMail(emailTo, attachments, languageId, pattern);
		
		// The recipient id prefers the resolved SecSignID's user id over the signer's own.
		Long recipientId = signerSecSign != null
			? signerSecSign.getUserIdId() : signer.getUserIdId();
		
		recordEmailHistory(
			emailTo, 
			WorkflowNotification.WORKFLOWSTATUS_CHANGED, 
			attachmentKeys, 
			recipientId, 
			pattern.getSubject(), 
			portfolio.getId(), 
			portfolio.getCurrentStepId(),
			serviceContext,
			connection);
	}
	
	/**
	 * Picks the invite address, else the signer identifier, and returns null when that lowercased
	 * address was already invited by this instance. An empty result is returned as is after a
	 * warning, since markAlreadyInformed ignores empty addresses; callers check for empty.
	 */
	private final String getExternalSignerAddress(
			WflPfStepSigner signer) {
		
		String emailTo = signer.getInviteEmail();
		
		if (StringUtils.isEmpty(emailTo)) {
			emailTo = signer.getSignerIdentifier();
		}
			
		if (StringUtils.isEmpty(emailTo)) {
			Log.warn("Cannot send an email to external user '" + signer.describe(true)
					+ "' to inform that she or he is requested a signature"
					+ " as no email address was specified.");
		}
		
		if (markAlreadyInformed(informedExternalToSign, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
				+ signer.describe(false) + "' as the user was already informed to sign.");
			return null;
		}
		return emailTo;
	}
	
	/**
	 * Maps a status to an external status pattern: 29 for 4 and 19, 53 for 33, 26 for anything
	 * else.
	 */
	private static int getStatusPatternId(int status) {
		switch(status) {
		case 4:
		case 19:
			return 29;
		case 33:
			return 53;
		default:
			return 26;
		}
	}
	
	/**
	 * Mails an external signer a download link instead of attachments. The address goes through
	 * getExternalSignerAddress, so an address already invited by this instance gets no link, and
	 * the send writes no history row.
	 */
	public void sendDownloadLinkToExternal(
		WflPfStepSigner signer,
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, RestException, SQLException {
	
		// get email address
		String emailTo = getExternalSignerAddress(signer);

		if (StringUtils.isEmpty(emailTo)) {
			return;
		}
		
		// Uses the external status pattern for the portfolio's current status.
		int emailId = getStatusPatternId(portfolio.getStatus().intValue());
		
		int languageId = config.getExternalLanguageId() != null 
			? config.getExternalLanguageId().intValue() : -1;
			
		// A token is created for the signer and appended to the download path under the configured
		// base URL.
		String token = ExternHashHolder.createHash(signer, 
				serviceContext, connection);
		
		String currentOrigin = OrgConfigService.getBaseUrl(configId);
		String downloadURI = currentOrigin 
				+ "/rest/signatureportal/v1/ui/SignatureDownload/";
		downloadURI += token;
		
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				signer.getStepId(), languageId, false, serviceContext, connection);
		
		placeholders.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", emailTo);
		placeholders.put("DOWNLOAD_PORTFOLIO_LINK", downloadURI);
		// The lifetime placeholder is the config value's toString().
		placeholders.put("DOWNLOAD_PF_LINK_LIFE", config.getDownloadLinkLifetime().toString());
		
        // assign signer related placeholders
		fillSignerPlaceholders(emailTo, 
			null, signer, portfolio, placeholders, 
			serviceContext,
			connection);

		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, null,
				connection);
		
		Log.debug("Send mail to external user '" + emailTo 
			+ "' with download link for portfolio "
				+ portfolio.getId() + ".");
		
		sendMail(emailTo, Collections.emptyList(), languageId, pattern);
		
	}
	
	/**
	 * Invites an external signer with pattern 18 and a session link built from a fresh token; the
	 * showstepbystepexternpages option selects the step-by-step external pages.
	 */
	private final void sendExternalSignatureEmail(
		WflPfStepSigner signer,
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, RestException, SQLException {
	
		// get email address
		String emailTo = getExternalSignerAddress(signer);

		if (emailTo == null || emailTo.isEmpty()) {
			return;
		}
		
		int emailId = 18;
		
		int languageId = config.getExternalLanguageId() != null 
			? config.getExternalLanguageId().intValue() : -1;
		
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				signer.getStepId(), languageId, false, serviceContext, connection);
		
		placeholders.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", emailTo);
		
        // assign signer related placeholders
		fillSignerPlaceholders(emailTo, 
			null, signer, portfolio, placeholders, 
			serviceContext, connection);

		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getSignerNames(
						portfolio, 
						signer.getStepId(), 
						true, 
						false, 
						serviceContext, 
						connection), ", ")); //$NON-NLS-1$
		
		String token = ExternHashHolder.createHash(signer, 
				serviceContext, connection);
		// Read from config on each call, so a changed option affects the next link built.
		boolean stepByStep = config.isOptionEnabled("showstepbystepexternpages");
		
		String currentOrigin = OrgConfigService.getBaseUrl(configId);
		String signatureURI = currentOrigin 
			+ SignatureEditorPage.createSessionUrl(
				token, null, stepByStep);
		
		placeholders.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", 
				signatureURI);
		// A variant without the protocol prefix is provided as well, via
		// ConfigLookup.stripProtocol.
		placeholders.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL_WITHOUT_PROTOCOL", 
				ConfigLookup.stripProtocol(signatureURI));
		
		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, null,
				connection);
		
		sendMail(emailTo, Collections.emptyList(), languageId, pattern);
		
		recordEmailHistory(emailTo, 
			WorkflowNotification.INFORM_EXTERNAL_SIGNATURE, 
			null, 
			signer.getUserIdId(), 
			pattern.getSubject(), 
			portfolio.getId(), 
			portfolio.getCurrentStepId(),
			serviceContext,
			connection);
	}

	/**
	 * Pattern 35; uses only the invite address, with no fallback to the identifier, and dedups in
	 * informedExternalDelegated.
	 */
	private final void sendExternalDelegationEmail(
		WflPfStepSigner signer,
		WorkflPortfolio portfolio,
		WorkflPfStepHolder stepHolder,
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, RestException, SQLException {
	
		// get email address
		String emailTo = signer.getInviteEmail();

		if (StringUtils.isEmpty(emailTo)) {
			Log.warn("Cannot send an email to external user '" + signer.describe(true)
					+ "' to inform that she or he was delegated"
					+ " as no email address was specified.");
			return;
		}
		
		if (markAlreadyInformed(informedExternalDelegated, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
				+ signer.describe(false) + "' as the user was already informed "
				+ "about the delegation.");
			return;
		}
		
		int emailId = 35;
		
		int languageId = config.getExternalLanguageId() != null 
			? config.getExternalLanguageId().intValue() : -1;
			
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				signer.getStepId(), languageId, false, serviceContext, connection);
		
		placeholders.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", emailTo);
		
        // assign signer related placeholders
		fillDelegatedName(stepHolder, placeholders);
		
		fillSignerPlaceholders(emailTo, 
			null, signer, portfolio, placeholders, 
			serviceContext, connection);

		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getSignerNames(
						portfolio, 
						signer.getStepId(), 
						true, 
						false, 
						serviceContext, 
						connection), ", ")); //$NON-NLS-1$
		
		
		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, null,
				connection);
		
		sendMail(emailTo, Collections.emptyList(), languageId, pattern);
		
		recordEmailHistory(emailTo, 
			WorkflowNotification.INFORM_EXTERNAL_ABOUT_DELEGATION, 
			null, 
			signer.getUserIdId(), 
			pattern.getSubject(), 
			portfolio.getId(), 
			signer.getStepId(),
			serviceContext,
			connection);
		
	}
	
	/**
	 * Pattern 37 with a fresh session link; dedups in remindedSigners together with internal
	 * reminders and edit notices.
	 */
	private final void sendExternalReminderEmail(
			WflPfStepSigner signer,
			WorkflPortfolio portfolio,
			RequestContext serviceContext,
			Connection connection) 
	throws ServiceException, RestException, SQLException {
	
		// get email address
		String emailTo = signer.getInviteEmail();

		if (StringUtils.isEmpty(emailTo)) {
			Log.warn("Cannot send an email to external user '" + signer.describe(true)
					+ "' to remind that she or he is "
					+ "requested a signature as no email address was specified.");
			return;
		}
		
		if (markAlreadyInformed(remindedSigners, emailTo)) {
			Log.debug("Skip email address '" + emailTo + "' of workflow step signer '"
				+ signer.describe(false) + "' as the user was already informed to sign.");
			return;
		}
		
		int emailId = 37;
		
		int languageId = config.getExternalLanguageId() != null 
			? config.getExternalLanguageId().intValue() : -1;
		
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				signer.getStepId(), languageId, false, serviceContext, connection);
		
		placeholders.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", emailTo);
		
        // assign signer related placeholders
		fillSignerPlaceholders(emailTo, 
			null, signer, portfolio, placeholders, 
			serviceContext, connection);

		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getSignerNames(
						portfolio, 
						signer.getStepId(), 
						true, 
						false, 
						serviceContext, 
						connection)
							, ", ")); //$NON-NLS-1$
		
		String token = ExternHashHolder.createHash(signer, 
				serviceContext, connection);
		boolean stepByStep = config.isOptionEnabled("showstepbystepexternpages");
		
		String currentOrigin = OrgConfigService.getBaseUrl(configId);
		String signatureURI = currentOrigin 
			+ SignatureEditorPage.createSessionUrl(
				token, null, stepByStep);
		
		placeholders.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", 
				signatureURI);
		placeholders.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL_WITHOUT_PROTOCOL", 
				ConfigLookup.stripProtocol(signatureURI));
		
		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, null,
				connection);
		
		sendMail(emailTo, Collections.emptyList(), languageId, pattern);
		
		recordEmailHistory(emailTo, 
			WorkflowNotification.REMIND_EXTERNAL_SIGNATURE, 
			null, 
			signer.getUserIdId(), 
			pattern.getSubject(), 
			portfolio.getId(), 
			portfolio.getCurrentStepId(),
			serviceContext,
			connection);
		
	}

	/**
	 * Creates a task that informs the signers of the given requests by email.
	 * If all requests of a grouped step only concern starter fields, the
	 * starter is informed that placeholders need to be set.
	 * 
	 * @param signerRequests
	 */
	public Callable<Void> createSignerNotificationTask(
			List<SignerMailRequest> signerRequests) {
		
		// A null or empty list yields a task that does nothing.
		if (CollectionHelpers.isEmpty(signerRequests)) {
			return () -> null;
		}
		
		return () -> {
			Connection connection = null;
			var serviceContext = RequestContext.current();
			var connectionProvider = serviceContext.getDatabase();
			
			try {
				connection = connectionProvider.getConnection();
				connection.setAutoCommit(false);
				
				try {
					
					// Grouped requests are bucketed by step id for the starter-field check that
					// runs after all signers are mailed.
					Map<Long, List<SignerMailRequest>> groupedRequests = new HashMap<>();
					
					for (var request : signerRequests) {
						var portfolio = request.getPortfolio();
						var signer = (WflPfStepSigner) request.getSigner();
						
						var type = new SignerType(
							signer.getSignerType().intValue());
						
						// Grouped starter fields are only collected; other grouped signers are
						// still mailed individually below.
						if (signer.isGrouped()) {
							
							groupedRequests
							.computeIfAbsent(
								signer.getStepId(), 
								key -> new ArrayList<>())
							.add(request);
							
							if (type.isStarterField()) {
								continue;
							}
						}
						
						// Workflow-start requests go through informSigner, which honours
						// informSignerAtEnd; others are routed directly.
						if (request.isWorkflowStart()) {
							
							informSigner(
								signer, 
								portfolio, 
								serviceContext, 
								connection);
						} else {
							sendSignerNotification(
								request, 
								serviceContext, 
								connection);
						}
						
					}
					
					for (var requests : groupedRequests.values()) {
						
						// Example: a step with two grouped starter-field requests triggers one
						// placeholder mail; a step mixing a starter field with a user does not.
						var onlyStarterFields = requests.stream()
							.allMatch(next -> new SignerType(next.getSigner()
								.getSignerType().intValue())
									.isStarterField());
						
						if (onlyStarterFields) {
							
							var request = requests.get(0);
							
							// sendPlaceholderEmail dedups through informedStarters, so several
							// such steps of one portfolio produce one mail per address.
							sendPlaceholderEmail(
								request.getPortfolio(), 
								serviceContext, 
								connection);
						}
					}
					
				} catch (Exception e) {
					
					throw new RuntimeException(
						"SignaturePortalMailer-SignerInformer-" 
							+ ThreadIds.describe(Thread.currentThread()) 
								+ " Reason: " + e.getMessage(), 
									e);
				}
				
				connection.commit();
				
				return null;
			} catch (Exception e) {
				// Roll back.
				Log.error("Rollback getting user contig due to: " + e.getMessage());
				Log.error(e);
				
				try {
					connectionProvider.rollback(connection, e);
				} catch (SQLException e1) {
					Log.error(e1);
					Log.error("Rollback getting user config failed due to: " + e1.getMessage());
				}
				
				throw new ServiceException("Can't get user config: " + e.getMessage()); //$NON-NLS-1$
			} finally {
				try {
					connectionProvider.release(connection);
				} catch (Exception e) {
					Log.error(e);
				}
			}
		};
	}
	
	/**
	 * Creates a task that sends status emails to the signers, the workflow
	 * starter, the workflow managers and the observers.
	 * 
	 * @param portfolio
	 * @param step
	 * @param status
	 */
	public Callable<Void> createPortfolioStatusTask(
		WorkflPortfolio portfolio,
		WorkflPfStep step,
		PortfolioEntry status) {
		
		// The task reads status.getStatus(), so status must not be null; statuses outside the
		// switch make it return without sending.
		return () -> {
			Connection connection = null;
			var serviceContext = RequestContext.current();
			var connectionProvider = serviceContext.getDatabase();
			
			try {
				
				connection = connectionProvider.getConnection();
				connection.setAutoCommit(false);
				
				try {
					
					final int portfolioStatus = status.getStatus();
					// Computed once; only the signer-side exports check it, while starter-side
					// exports and form PDFs are attached regardless.
					boolean attachmentTooLarge = isAttachmentTooLarge(
						portfolio, 
						serviceContext, 
						connection);
					
					boolean finished = false;
					boolean allSigners = true;
					boolean skipCurrentStep = false;
					
					// attachment flags per recipient role:
					// 1 signer, 2 external signer, 4 starter, 8 manager, 16 observer
					int documentFlags;
					int signatureFlags;
					int verificationFlags;
					int protocolFlags;
					
					boolean sendForSigner;
					boolean sendForExternal;
					boolean sendForStarter;
					boolean sendForManager;
					boolean sendForObserver;
					
					// Each status group picks its four attachment flag sets and five recipient
					// switches from config: 3 and 11 the finished settings, 4, 19 and 33 the
					// canceled ones, 5 and 25 the error ones.
					switch (portfolioStatus) {
					case 3:
					case 11:
						
						documentFlags = config.getFinishedDocumentFlags() != null 
							? config.getFinishedDocumentFlags().intValue() : 0;
						signatureFlags = config.getFinishedSignatureFlags() != null 
							? config.getFinishedSignatureFlags().intValue() : 0;
						verificationFlags = config.getFinishedVerificationFlags() != null 
							? config.getFinishedVerificationFlags().intValue() : 0;
						protocolFlags = config.getFinishedProtocolFlags() != null 
							? config.getFinishedProtocolFlags().intValue() : 0;
						
						sendForSigner = config.isInformSignersOnFinish();
						sendForExternal = config.isInformExternalsOnFinish();
						sendForStarter = config.isInformStarterOnFinish();
						
						sendForManager = config.isOptionEnabled("infrm_wflmanager_onfinish");
						sendForObserver = config.isOptionEnabled("infrm_wflobserver_onfinish");
						
						finished = true;
						
						// A portfolio's informAllOnFinish, when set, overrides the starter,
						// manager and observer switches in both directions; signer and external
						// switches stay as configured.
						if (portfolio.getInformAllOnFinish() != null) {
							boolean informAll = portfolio.getInformAllOnFinish();
							sendForObserver = informAll;
							sendForManager = informAll;
							sendForStarter = informAll;
						}
						break; 
					case 4:
					case 19:
					case 33:
					
						allSigners = false;
						// For 4 and 33 the current step's signers are left out when only previous
						// signers are informed; 19 includes them.
						skipCurrentStep = portfolioStatus != 19;
						
						documentFlags = config.getCanceledDocumentFlags() != null 
							? config.getCanceledDocumentFlags().intValue() : 0;
						signatureFlags = config.getCanceledSignatureFlags() != null 
							? config.getCanceledSignatureFlags().intValue() : 0;
						verificationFlags = config.getCanceledVerificationFlags() != null 
							? config.getCanceledVerificationFlags().intValue() : 0;
						protocolFlags = config.getCanceledProtocolFlags() != null 
							? config.getCanceledProtocolFlags().intValue() : 0;
						
						sendForSigner = config.isInformSignersOnCancel();
						sendForExternal = config.isInformExternalsOnCancel();
						sendForStarter = config.isInformStarterOnCancel();
						
						sendForManager = config.isOptionEnabled("infrm_wflmanager_oncancel");
						sendForObserver = config.isOptionEnabled("infrm_wflobserver_oncancel");
						
						break;
					case 5:
					case 25:
					
						allSigners = false;
						
						documentFlags = config.getErrorDocumentFlags() != null 
							? config.getErrorDocumentFlags().intValue() : 0;
						signatureFlags = config.getErrorSignatureFlags() != null 
							? config.getErrorSignatureFlags().intValue() : 0;
						verificationFlags = config.getErrorVerificationFlags() != null 
							? config.getErrorVerificationFlags().intValue() : 0;
						protocolFlags = config.getErrorProtocolFlags() != null 
							? config.getErrorProtocolFlags().intValue() : 0;
						
						sendForSigner = config.isInformSignersOnError();
						sendForExternal = config.isInformExternalsOnError();
						sendForStarter = config.isInformStarterOnError();
						
						sendForManager = config.isOptionEnabled("infrm_wflmanager_onerror");
						sendForObserver = config.isOptionEnabled("infrm_wflobserver_onerror");
						
						break;
					default:
						return null;
					}
					
					// Bit 1 of each flag set selects attachments for internal signers, bit 2 for
					// externals. Example: documentFlags 5 (1|4) gives signers and starters the
					// original documents but not externals.
					boolean signerPdfo = (documentFlags & 1) != 0;
					boolean signerPdfs = (signatureFlags & 1) != 0;
					boolean signerVrfy = (verificationFlags & 1) != 0;
					boolean signerPrtc = (protocolFlags & 1) != 0;
					
					boolean externalPdfo = (documentFlags & 2) != 0;
					boolean externalPdfs = (signatureFlags & 2) != 0;
					boolean externalVrfy = (verificationFlags & 2) != 0;
					boolean externalPrtc = (protocolFlags & 2) != 0;
					
					// One template-features map is shared by every signer-side export call of this
					// task.
					HashMap<String, String> templateFeatures = new HashMap<>();
					
					if (sendForSigner || sendForExternal) {
						
						Long portfolioId = portfolio.getId();
						
						List<WflPfStepSigner> signers = new ArrayList<WflPfStepSigner>();
						
						var signerDao = new PortfolioStepSignerDao(
								serviceContext, null);
						
						// With allSigners false (cancel and error groups) and the portfolio's
						// informPreviousSignersOnly set, only previous signers and possibly the
						// current step's are informed; otherwise all portfolio signers.
						if (!allSigners && portfolio.isInformPreviousSignersOnly()) {
							
							signers.addAll(signerDao.getPreviousSigners(
								portfolio.getId(), connection));
							
							if (!skipCurrentStep) {
								
								List<WflPfStepSigner> currentSigners = signerDao.getStepSigners(
										portfolio.getCurrentStepId(), portfolioId, connection);
								
								if (!CollectionHelpers.isEmpty(currentSigners)) {
									signers.addAll(currentSigners);
								}
							}
						} else {
							signers.addAll(signerDao.getPortfolioSigners(portfolio.getId(), 
									connection));
						}
						
						if (!CollectionHelpers.isEmpty(signers)) {
							
							// Dedups by signer row id within this task; signers without an id are
							// never deduplicated here.
							Set<Long> informedSigners = new HashSet<Long>();
							
							for (WflPfStepSigner signer : signers) {
								
								if (signer.getId() != null) {
									
									if (informedSigners.contains(signer.getId())) {
										Log.debug("Do not inform signer " + signer 
												+ " about portfolio status. Workflow step signer was already informed.");
										continue;
									}
									
									informedSigners.add(signer.getId());
								}
								
								// At the finished statuses an explicit false in informSignerAtEnd
								// keeps the signer out.
								if (finished && BooleanUtils.isFalse(signer.getInformSignerAtEnd())) {
									Log.debug("Do not inform signer " + signer 
											+ " about finished worklow. Workflow step signer option informSignerAtEnd is set and false.");
									continue;
								}
								
								SignerType signerType = new SignerType(
									signer.getSignerType().intValue());
								
								if (signerType.isStarterField()) {
									continue;
								}
								
								// email sent to the email address of an external user
								boolean sendToExternal = signerType.isExternal() 
									&& signer.getExternalEmail() != null;
								
								// An external type without an external address counts as internal
								// for these switches.
								if ((sendToExternal && !sendForExternal) 
										|| (!sendToExternal && !sendForSigner)) {
									continue;
								}
								
								HashSet<DocumentEntryKey<Long, String, ZipEntryType>> attachmentKeys = new HashSet<>();
								Long stepId = signer.getStepId();
								List<NamedPayload> attachments = new ArrayList<NamedPayload>();
								
								// Exports one attachment per signer for its step, unless the
								// portfolio is too large, no flag is set for the role, or the
								// status is 25.
								if (!attachmentTooLarge) {
									boolean addFiles;
									
									if (sendToExternal) {
										addFiles = externalPdfo 
											|| externalPdfs
											|| externalVrfy 
											|| externalPrtc;
									} else {
										addFiles = signerPdfo 
											|| signerPdfs
											|| signerVrfy 
											|| signerPrtc;
									}
									
									if (addFiles && portfolioStatus != 25) {
										
										HttpResponse attachment = PortfolioExporter
												.exportAttachment(portfolioId, stepId,
														signer, templateFeatures,
														true, 
														sendToExternal ? externalPdfo : signerPdfo,
														sendToExternal ? externalPdfs : signerPdfs,
														sendToExternal ? externalVrfy : signerVrfy,
														sendToExternal ? externalPrtc : signerPrtc, 
														false,
														attachmentKeys,
														serviceContext,
														connection);
										
										attachments.add(new NamedPayload(
											attachment.getFileName(),
											attachment.getData()));
									}
								}
	
								// Externals get mail only when sendDocuments is true; with the
								// config's sendDownloadLink they receive a link instead of the
								// status mail.
								if (sendToExternal) {
									
									if (BooleanUtils.isTrue(signer.getSendDocuments())) {
									
										if (Boolean.TRUE.equals(config.getSendDownloadLink())) {
											
											sendDownloadLinkToExternal(
												signer, 
												portfolio,
												serviceContext,
												connection);
											
											continue;
										}
										
										sendStatusEmailToExternal(portfolioStatus, signer, attachments,
												portfolio, attachmentKeys, status,
												serviceContext, connection);
									}
									continue;
								}
								
								// Internal users are resolved to a SecSignID; without one the mail
								// still goes out when the signer has its own secSignId name, then
								// with no profile.
								if (signerType.isInternalUser()) {
									
									SecSignID secSignId = findSignerSecSignId(
										portfolioId, 
										signer, 
										serviceContext, 
										connection);
									
									IdProfile profile = null;
									
									if (secSignId == null) {
										Log.debug("Did not find a secsign id for workflow step "
												+ "signer " + signer.describe(true));
										
										if (StringUtils.isEmpty(signer.getSecSignId())) {
											continue;
										}
										
									} else {
										profile = getUserProfile(
											secSignId.getUserName(), serviceContext, connection);
									}
									
									sendClosureEmailStatus(portfolioStatus, signer, 
											secSignId, profile, attachments, 
											portfolio, attachmentKeys, status,
											serviceContext, connection);
									
									continue;
								}
								
								// Any remaining type other than the two group types receives
								// nothing.
								if (!signerType.isUserGroupType() && !signerType.isGenericGroupType()) {
									continue;
								}
								
								String address = signer.getAdditionalEmail();
								
								// A group's additional address gets one mail instead of the
								// members.
								if (StringUtils.isNotEmpty(address)) {
									
									sendClosureEmailStatus(portfolioStatus, signer, 
										null, 
										new ExternalProfile(address), 
										attachments, 
										portfolio, 
										attachmentKeys, 
										status,
										serviceContext, connection);
									continue;
								}
								
								if (signer.getUserGroupId() != null) {
									
									// send completion notifications to group members
									
									Long[] members = new UserGroupDao(
										serviceContext, null).getMemberIds(
											signer.getUserGroupId(), connection);
									
									if (members != null) {
										for (Long memberId : members) {
											SecSignID secSignId = getSecSignIdByUserId(
												memberId, serviceContext, connection);
											
											if (secSignId == null) {
												Log.debug("Did not find a secsign id for useridid " + memberId
													+ " and workflow step signer " + signer.describe(true));
												
											} else {
												
												IdProfile profile = getUserProfile(
													secSignId.getUserName(), serviceContext, connection);
												
												// A failing member mail is logged and the loop goes
												// on, unlike the other branches, where a failure
												// aborts the whole task.
												try {
													sendClosureEmailStatus(portfolioStatus, signer, 
															secSignId, profile, attachments, 
															portfolio, attachmentKeys, status,
															serviceContext, connection);
												} catch (Exception e) {
													// continue with the other members
													Log.error("Cannot send email to group member '" 
															+ secSignId + "': " + e.getMessage());
													Log.error(e);
												}
											}
										}
									}
									continue;
								}
								
								if (signer.getGenericUserGroupId() != null) {
									
									// Unlike sendSignerNotification, this query uses
									// serverSession's portal context rather than directoryCache.
									for (UserAttributes user : DirectoryServices.forContext(
											serverSession, configId)
										.activateTypeFor(DirectoryType.LDAP, Integer.valueOf(14))
										.activateType(DirectoryType.AZUREAD)
										.withContext(serverSession.getPortalContext())
										.getGenericUserGroupById(signer.getGenericUserGroupId(), 
												connection, true).getUsers(connection)) {
										
										// Members without an address are skipped; names and title
										// prefer the signer's values over the directory's.
										if (!user.getEmail().isPresent()) {
											continue;
										}
										
										String mailAddress = user.getEmail().get().toLowerCase();
										
										IdProfile profile = new ExternalProfile(mailAddress);
										
										if (StringUtils.isNotEmpty(signer.getFirstName())) {
											profile.setFirstName(signer.getFirstName());
										} else if (user.getFirstName().isPresent()) {
											profile.setFirstName(user.getFirstName().get());
										}
										
										if (StringUtils.isNotEmpty(signer.getLastName())) {
											profile.setLastName(signer.getLastName());
										} else if (user.getLastName().isPresent()) {
											profile.setLastName(user.getLastName().get());
										}
										
										if (StringUtils.isNotEmpty(signer.getTitle())) {
											profile.setTitle(signer.getTitle());
										} else if (user.getTitle().isPresent()) {
											profile.setTitle(user.getTitle().get());
										}
										
										sendClosureEmailStatus(portfolioStatus, signer, 
												null, profile, attachments, 
												portfolio, attachmentKeys, status,
												serviceContext, connection);
									}
								}
							}
						}
					}
					
					// Status 25 is excluded here because sendStatusEmailToStarters has no pattern
					// for it and would throw.
					if (portfolioStatus != 25
						&& (sendForStarter || sendForManager
							|| sendForObserver)) {
						// send workflow starter, manager and observer informations
						
						Set<DocumentEntryKey<Long, String, ZipEntryType>> attachmentKeys = new HashSet<>();
						List<NamedPayload> formAttachments = new ArrayList<NamedPayload>();
						
						try {
							// Web-form PDFs of the given step are read in full and added to every
							// starter-side mail, with WEB_FORM history keys.
							List<FormInstance> instances = new FormInstanceDao(
								serviceContext, null).getByStep(step.getId(), connection);
							
							if (!instances.isEmpty()) {
								WorkflDocumentDao formDao = new WorkflDocumentDao(
										serviceContext, null);
								
								for (FormInstance instance : instances) {
									
									List<WorkflDocument> instanceFiles = formDao.getFormDocuments(
											instance.getId(),
											connection);
									
									if (!instanceFiles.isEmpty()) {
										
										for (WorkflDocument file : instanceFiles) {
											
											if (WorkflowConstants.isPdfAttachment(file)) {
												
												// get file data
												byte[] docData = WorkflDocumentDao.readDocumentBytesUpTo(
													file, Integer.MAX_VALUE);
												
												formAttachments.add(new NamedPayload(
													file.getFileName(), docData));
												
												attachmentKeys.add(new DocumentEntryKey<>(
													file.getId(), file.getFileName(), 
													ZipEntryType.WEB_FORM));
											}
										}
									} else {
										Log.warn("Form instance assigned to portfolio, but no web forms were found!");
									}
								}
							}
						} catch (DatabaseException dbe) {
							Log.error(dbe);
							throw new ServiceException("Error while preparing web form date as PDF attachments " +
									portfolio.getId() + " Reason: " + dbe.getLocalizedMessage(), 
										dbe);
						}
						
						// Kept parallel to roles below: index 0 starter, 1 manager, 2 observer.
						boolean[] sendForTypes = { 
							sendForStarter, 
							sendForManager, 
							sendForObserver
						};
						
						// role bits of the attachment flags: starter, manager, observer
						int[] roles = {
							4, 
							8, 
							16
						};
						
						// roles[pos] is both the recipient kind and its bit in the flag sets.
						for (int pos = 0; pos < roles.length; pos++) {
							
							if (sendForTypes[pos]) {
								
								List<SecSignID> receivers = null;
								
								switch (roles[pos]) {
									case 4:
										
										receivers = getStarterSignIds(portfolio,
											serviceContext, connection);
										
										break;
									case 8:
										
										receivers = getManagerSignIds(portfolio,
											serviceContext, connection);
										
										break;
									case 16:
										
										receivers = getObserverSignIds(portfolio,
											serviceContext, connection);
										
										break;
									default:
										break;
								}
								
								if (!CollectionHelpers.isEmpty(receivers)) {
									
									// Example: verificationFlags 24 (8|16) gives managers and
									// observers the verification report but not the starter.
									boolean pdfo = (documentFlags & roles[pos]) != 0;
									boolean pdfs = (signatureFlags & roles[pos]) != 0;
									boolean vrfy = (verificationFlags & roles[pos]) != 0;
									boolean prtc = (protocolFlags & roles[pos]) != 0;
									
									List<NamedPayload> attachments = new ArrayList<NamedPayload>();
									
									if (pdfo || pdfs || vrfy || prtc) {
										
										// One portfolio-wide export with no step and no signer per
										// role, built only when that role has at least one flag
										// set.
										HttpResponse attachmentDoc = PortfolioExporter.exportAttachment(
												portfolio.getId(),
												null, null, 
												templateFeatures,
												false, 
												pdfo, 
												pdfs, 
												vrfy, 
												prtc, 
												false,
												attachmentKeys,
												serviceContext,
												connection);
										
										attachments.add(new NamedPayload(
												attachmentDoc.getFileName(), 
													attachmentDoc.getData()));
									}
									
									// Form PDFs are appended after the export, so a role with no
									// flags still gets them.
									if (CollectionHelpers.isNotEmpty(formAttachments)) {
										
										attachments.addAll(formAttachments);
									}
									
									sendStatusEmailToStarters(portfolioStatus, portfolio, 
										receivers, 
										attachments,
										attachmentKeys,
										status,
										serviceContext,
										connection);
								}
							}
						}
					}
				} catch (Exception e) {
					
					throw new RuntimeException(
						"SignaturePortalMailer-PortfolioStatusInformer-" 
							+ ThreadIds.describe(Thread.currentThread()) 
								+ " Reason: " + e.getMessage(), 
									e);
				}
				
				connection.commit();
				
				return null;
			} catch (Exception e) {
				// Roll back.
				Log.error("Rollback getting user contig due to: " + e.getMessage());
				Log.error(e);
				
				try {
					connectionProvider.rollback(connection, e);
				} catch (SQLException e1) {
					Log.error(e1);
					Log.error("Rollback getting user config failed due to: " + e1.getMessage());
				}
				
				throw new ServiceException("Can't get user config: " + e.getMessage());
			} finally {
				try {
					connectionProvider.release(connection);
				} catch (Exception e) {
					Log.error(e);
				}
			}
		};
	}
	
	/**
	 * These three wrappers each select one recipient kind of collectSecSignIds.
	 */
	private final List<SecSignID> getStarterSignIds(
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection) 
				throws SQLException {
		
		return collectSecSignIds(portfolio, true, false, false, 
				serviceContext, connection);
	}
	
	private final List<SecSignID> getManagerSignIds(
			WorkflPortfolio portfolio,
			RequestContext serviceContext,
			Connection connection) 
					throws SQLException {
		
		return collectSecSignIds(portfolio, false, true, false, 
				serviceContext, connection);
	}
	
	private final List<SecSignID> getObserverSignIds(
			WorkflPortfolio portfolio,
			RequestContext serviceContext,
			Connection connection) 
					throws SQLException {
		
		return collectSecSignIds(portfolio, false, false, true, 
				serviceContext, connection);
	}
	
	/**
	 * Collects SecSignIDs of the starter, the managers and the observers as requested, in that
	 * order, skipping users without one. A user who is both starter and manager appears twice; the
	 * informed sets later keep such users from being mailed twice.
	 */
	private final List<SecSignID> collectSecSignIds(
		WorkflPortfolio portfolio,
		boolean forStarter,
		boolean forManager,
		boolean forObserver,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException {
		
		List<SecSignID> secSignIdUserIds = new ArrayList<>();
		
		if (forStarter) {
		
			SecSignID secSignId = getSecSignIdByUserId(
				portfolio.getStarterId(), serviceContext, connection);
			
			if (secSignId != null) {
				// starter has secsign id
				secSignIdUserIds.add(secSignId);
			}
		}
		
		if (forManager) {
			// get list of workflow manager of portfolio
			
			var dao = new PortfolioManagerWriter(serviceContext, null);
			var key = new WorkflPfManager();
			
			key.setPortfolioId(portfolio.getId());
			
			List<WorkflPfManager> managers = dao.findByExample(key, connection);
			
			for (WorkflPfManager manager : managers) {
				
				if (manager.getUserIdId() != null) {
					
					SecSignID secSignId = getSecSignIdByUserId(
						manager.getUserIdId(), serviceContext, connection);
					
					if (secSignId != null) {
						// manager has secsign id
						secSignIdUserIds.add(secSignId);
					}
				}
			}
		}
		
		if (forObserver) {
			// get list of observer of portfolio
			
			var dao = new PortfolioObserverWriter(serviceContext, null);
			var key = new WorkflPfObserver();
			
			key.setPortfolioId(portfolio.getId());
			
			List<WorkflPfObserver> observers = dao.findByExample(key, connection);
			
			for (WorkflPfObserver observer : observers) {
				
				if (observer.getUserIdId() != null) {
					
					SecSignID secSignId = getSecSignIdByUserId(
						observer.getUserIdId(), serviceContext, connection);
					
					if (secSignId != null) {
						// observer has secsign id
						secSignIdUserIds.add(secSignId);
					}
				}
			}
		}
		
		return secSignIdUserIds;
	}
	
	/**
	 * Same selection as collectSecSignIds but returns raw user-ID ids; the starter id is added
	 * unchecked, even when null, while managers or observers without one are skipped.
	 */
	private static List<Long> collectUserIds(
		WorkflPortfolio portfolio,
		boolean forStarter,
		boolean forManager,
		boolean forObserver,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException {
		
		List<Long> userIdUserIds = new ArrayList<>();
		
		if (forStarter) {
			// starter
			
			userIdUserIds.add(portfolio.getStarterId());
		}
		
		if (forManager) {
			// get list of workflow manager of portfolio
			
			var dao = new PortfolioManagerWriter(serviceContext, null);
			var key = new WorkflPfManager();
			
			key.setPortfolioId(portfolio.getId());
			
			List<WorkflPfManager> managers = dao.findByExample(key, connection);
			
			for (WorkflPfManager manager : managers) {
				
				if (manager.getUserIdId() != null) {
					userIdUserIds.add(manager.getUserIdId());
				}
			}
		}
		
		if (forObserver) {
			// get list of observer of portfolio
			
			var dao = new PortfolioObserverWriter(serviceContext, null);
			var key = new WorkflPfObserver();
			
			key.setPortfolioId(portfolio.getId());
			
			List<WorkflPfObserver> observers = dao.findByExample(key, connection);
			
			for (WorkflPfObserver observer : observers) {
				
				if (observer.getUserIdId() != null) {
					userIdUserIds.add(observer.getUserIdId());
				}
			}
		}
		
		return userIdUserIds;
	}
	
	/**
	 * Returns a task that mails the closure recipients of a portfolio plus the status-specific
	 * global address from config. A null or empty closure list yields a task that does nothing,
	 * even when a global address is configured.
	 */
	public Callable<Void> createClosureTask(
			List<WorkflPfClosure> closures, 
			PortfolioEntry status,
			WorkflPortfolio portfolio,
			WorkflPfStep step) {
		
		if (CollectionHelpers.isEmpty(closures)) {
			return () -> null;
		}
		
		return () -> {
			Connection connection = null;
			var serviceContext = RequestContext.current();
			var connectionProvider = serviceContext.getDatabase();
			
			try {
				connection = connectionProvider.getConnection();
				connection.setAutoCommit(false);
				
				try {
					
					final int portfolioStatus = status.getStatus();
					boolean attachmentTooLarge = isAttachmentTooLarge(
						portfolio, 
						serviceContext, 
						connection);
					
					// Recipients are keyed by address, so a later closure or the global address
					// replaces an earlier entry's attachments; the global address keeps a subject
					// only if a closure set one for it.
					Map<String, List<NamedPayload>> recipients = new HashMap<>();
					Map<String, String> subjects = new HashMap<>();
					HashMap<String, String> placeholders = new HashMap<>();
					HashSet<DocumentEntryKey<Long, String, ZipEntryType>> attachmentKeys = new HashSet<>();
					
					for (WorkflPfClosure closure : closures) {
						
						// get recipient address and subject
						String recipient = closure.getEmailAddress();
						String subject = closure.getSubject();
						
						if (StringUtils.isEmpty(recipient)) {
							Log.warn("WorkflClosure for workflow portfolio with ID '" 
									+ portfolio.getId() + "' has an empty email address.");
							continue;
						}
							
						Log.debug("Send email about finished workflow in workflow portfolio step '"
							+ step.getId() + "' to email address '" + recipient + ".");
						
						LinkedList<NamedPayload> attachments = new LinkedList<NamedPayload>();
						
						// Null flags count as false.
						boolean pdfo = BooleanUtils.isTrue(closure.getAddDocuments());
						boolean pdfs = BooleanUtils.isTrue(closure.getAddSignatures());
						boolean vrfy = BooleanUtils.isTrue(closure.getAddVerificationReport());
						boolean prtc = BooleanUtils.isTrue(closure.getAddProtocol());
						
						// A too-large portfolio still gets the mail, just without the export.
						if (!attachmentTooLarge && (pdfo || pdfs || vrfy || prtc)) {
							
							HttpResponse attachmentDoc = PortfolioExporter
									.exportAttachment(portfolio.getId(),
											null, null,
											placeholders,
											false, pdfo, pdfs,
											vrfy, prtc,
											false,
											attachmentKeys,
											serviceContext,
											connection);
							
							attachments.add(new NamedPayload(
									attachmentDoc.getFileName(), 
										attachmentDoc.getData()));
						}
						
						recipients.put(recipient, attachments);
						subjects.put(recipient, subject);
					}
					
					// The four config switches, read in the order documents, signatures,
					// verification report, protocol, feed exportAttachment's four include flags in
					// the same positions as pdfo, pdfs, vrfy and prtc above.
					boolean globallyEmail = false;
					boolean globalPdfo = true;
					boolean globalPdfs = true;
					boolean globalPrtc = true;
					
					String globalEmail = null;
					
					// Global addresses: finished for 3 and 11, canceled for 4, 19 and 33, error
					// for 5, 8, 9 and 41; other statuses mail only the closures.
					switch (portfolioStatus)
					{
					case 3:
					case 11:
						globalEmail = config.getFinishedMailAddress();
						globallyEmail = BooleanUtils.isTrue(config.getFinishedMailAddDocuments());
						globalPdfo = BooleanUtils.isTrue(config.getFinishedMailAddSignatures());
						globalPdfs = BooleanUtils.isTrue(config.getFinishedMailAddVerificationReport());
						globalPrtc = BooleanUtils.isTrue(config.getFinishedMailAddProtocol());
						break;
					case 4:
					case 19:
					case 33:
						globalEmail = config.getCanceledMailAddress();
						globallyEmail = config.isOptionEnabled("mailaddressoncancl_adddocuments");
						globalPdfo = config.isOptionEnabled("mailaddressoncancl_addsignatures");
						globalPdfs = config.isOptionEnabled("mailaddressoncancl_addvrfyreport");
						globalPrtc = config.isOptionEnabled("mailaddressoncancl_addprotocol");
						break;
					case 5:
					case 8:
					case 9:
					case 41:
						globalEmail = config.getErrorMailAddress();
						globallyEmail = config.isOptionEnabled("mailaddressonerror_adddocuments");
						globalPdfo = config.isOptionEnabled("mailaddressonerror_addsignatures");
						globalPdfs = config.isOptionEnabled("mailaddressonerror_addvrfyreport");
						globalPrtc = config.isOptionEnabled("mailaddressonerror_addprotocol");
						break;
					default:
						break;
					}
					
					// An empty or unset global address adds no recipient.
					if (!StringUtils.isEmpty(globalEmail)) {
						
						LinkedList<NamedPayload> attachments = new LinkedList<NamedPayload>();
						
						if (!attachmentTooLarge && (globallyEmail || globalPdfo || globalPdfs || globalPrtc)) {
							
							HttpResponse attachmentDoc = PortfolioExporter
								.exportAttachment(portfolio.getId(),
									null, null,
									placeholders,
									false, 
									globallyEmail, 
									globalPdfo, 
									globalPdfs,
									globalPrtc, 
									false,
									attachmentKeys,
									serviceContext,
									connection);
							
							attachments.add(new NamedPayload(
									attachmentDoc.getFileName(), 
										attachmentDoc.getData()));
						}
						
						recipients.put(globalEmail, attachments);
					}
					
					if (!recipients.isEmpty()) {
						
						for (Map.Entry<String, List<NamedPayload>> entry : recipients.entrySet()) {
							
							var email = entry.getKey();
							var docs = entry.getValue();
							var subject = subjects.get(email);
									
							// Null docs become a null array; every recipient gets the same
							// attachmentKeys set for its history rows.
							sendClosureEmail(portfolioStatus, 
								email, subject, 
								docs != null ? docs.toArray(new NamedPayload[0]) : null,
								portfolio, 
								step,
								attachmentKeys,
								serviceContext,
								connection);
						}
					
					} else {
						Log.debug("Found no email address for closures or in the workflow configuration "
								+ "to send documents from portfolio with ID '" + portfolio.getId() 
								+ "' for workflow portfolio status '"
								+ PortfolioChecks.statusName(portfolioStatus) 
										+ "'.");
					}
				} catch (Exception e) {
					
					throw new RuntimeException(
						"SignaturePortalMailer-Closures-" 
							+ ThreadIds.describe(Thread.currentThread()) 
								+ " Reason: " + e.getMessage(), 
									e);
				}
				
				connection.commit();
				
				return null;
			} catch (Exception e) {
				// Roll back.
				Log.error("Rollback getting user contig due to: " + e.getMessage());
				Log.error(e);
				
				try {
					connectionProvider.rollback(connection, e);
				} catch (SQLException e1) {
					Log.error(e1);
					Log.error("Rollback getting user config failed due to: " + e1.getMessage());
				}
				
				throw new ServiceException("Can't get user config: " + e.getMessage()); //$NON-NLS-1$
			} finally {
				try {
					connectionProvider.release(connection);
				} catch (Exception e) {
					Log.error(e);
				}
			}
		};
	}
	
	/**
	 * Sends one closure mail with pattern 21 for 4, 19 and 33, 20 for 5, 8, 9 and 41, 19
	 * otherwise, in the configured external language. The closure's own subject is handed to the
	 * PKI service along with the pattern.
	 */
	private final void sendClosureEmail(
		int portfolioStatus,
		String emailTo,
		String subject,
		NamedPayload[] attachments,
		WorkflPortfolio portfolio,
		WorkflPfStep step,
		Set<DocumentEntryKey<Long, String, ZipEntryType>> attachmentKeys,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException, RestException {
		
		int emailId;
		
		switch (portfolioStatus) {
		case 4:
		case 19:
		case 33:
			emailId = 21;
			break;
		case 5:
		case 8:
		case 9:
		case 41:
			emailId = 20;
			break;
		default:
			emailId = 19;
			break;
		}
	
		int languageId = config.getExternalLanguageId();
		
		Map<String, String> placeholders = buildPlaceholders(portfolio, 
				null, languageId, true, serviceContext, connection);
		placeholders.put("DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getDocumentNames(portfolio, 
						serviceContext, connection), ", ")); //$NON-NLS-1$
		placeholders.put("INVALIDATED_DOCUMENT_NAMES", //$NON-NLS-1$
				CollectionHelpers.join(getInvalidatedDocumentNames(
						portfolio, 
						serviceContext, connection),
							", ")); //$NON-NLS-1$
		
		EMailPattern pattern = buildEmailPattern(portfolio, 
				emailId, languageId, placeholders, null,
				connection);
		
		SecPkiService service = services.getService();
		
		// Only SeltaToException is caught here, unlike sendMail, which catches every exception.
		try {
			service.sendMail(
				emailTo,
				subject, 
				attachments,
				pattern,
				languageId
			);
		} catch (SeltaToException e) {
			Log.error(e);
			throw new RestException("Could not sent an email: "
					+ e.getMessage(), 500, e);
		}
		
		String message = pattern.getSubject();
		
		// History records the closure subject or, when it is empty, the pattern's subject, without
		// a recipient id.
		if (!StringUtils.isNotEmpty(subject)) {
			subject = message;
		}
		
		recordEmailHistory(emailTo, 
			WorkflowNotification.CLOSURE, 
			attachmentKeys, 
			null, 
			subject, 
			portfolio.getId(), 
			step.getId(),
			serviceContext,
			connection);
	}

	/**
	 * Caches by context id, scoped to configId; lookup errors are logged and stored as null, which
	 * the next call treats as a miss.
	 */
	private final WorkflowContext getWorkflowContext(
		Long contextId,
		RequestContext serviceContext,
		Connection connection) {
		
		WorkflowContext workflow = workflowContextsById.get(contextId);
		
		if (workflow == null) {
			var workflowDao = new WorkflowContextDao(
				serviceContext, null);
			
			try {
				workflow = workflowDao.getById(
					contextId, configId, connection);
			
			}  catch (Exception e) {
				Log.error(e);
			}
			workflowContextsById.put(contextId, workflow);
		}
		
		return workflow;
	}
	
	/**
	 * Same caching as getWorkflowContext: errors are logged, null is stored and the next call
	 * queries again.
	 */
	private final WorkflPfStep getStep(
		Long stepId,
		RequestContext serviceContext,
		Connection connection) {
		
		WorkflPfStep step = stepsById.get(stepId);
		
		if (step == null) {
			var stepDao = new WflPfStepDao(
				serviceContext, null);
			try {
				step = stepDao.getById(
					stepId, connection);
			
			}  catch (Exception e) {
				Log.error(e);
			}
			stepsById.put(stepId, step);
		}
		
		return step;
	}

	/**
	 * Returns the cached list or loads it; an empty result throws a RestException with status 500
	 * and is not cached, so every mail needing document names fails for a portfolio without
	 * documents.
	 */
	private final List<WorkflDocument> getPortfolioDocuments(
			WorkflPortfolio portfolio,
			RequestContext serviceContext,
			Connection connection) throws RestException, ServiceException, SQLException {
		
		List<WorkflDocument> docList = documentsByPortfolioId.get(portfolio.getId());
		
		if (docList != null) {
			return docList;
		}
		
		docList = new WorkflDocumentDao(serviceContext, null).getDocuments(
				portfolio.getId(), false, connection);
		
		if (CollectionHelpers.isEmpty(docList)) {
			throw new RestException("No documents found for "
					+ "workflow portfolio " + " with ID '" + portfolio.getId() 
					+ "'.", 
					500);
		}
		
		// cache document list
		documentsByPortfolioId.put(portfolio.getId(), docList);
		
		return docList;
	}
	
	private final List<String> getDocumentNames(
			WorkflPortfolio portfolio,
			RequestContext serviceContext,
			Connection connection) throws RestException, ServiceException, SQLException {
		
		List<WorkflDocument> docList = getPortfolioDocuments(portfolio,
				serviceContext, connection);
		
		List<String> docNames = PortfolioExporter.getDocumentNames(docList);
		
		return docNames;
	}
	
	/**
	 * Copies the list and keeps only documents whose valid flag is exactly false; null counts as
	 * valid.
	 */
	private final List<String> getInvalidatedDocumentNames(
			WorkflPortfolio portfolio, 
			RequestContext serviceContext,
			Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		List<WorkflDocument> docList = getPortfolioDocuments(
			portfolio, 
			serviceContext, connection);
		
		List<WorkflDocument> invalidDocs = new LinkedList<WorkflDocument>(docList);
		
		invalidDocs.removeIf(
				document -> BooleanUtils.isNotFalse(document.getValid()));
		
		List<String> docNames = PortfolioExporter
				.getDocumentNames(invalidDocs);
		
		return docNames;
	}
	
	/**
	 * Filters the portfolio's documents for a step through PortfolioExporter.filterDocuments and
	 * caches the result per portfolio, step and both flags. Example: portfolio 12, step 7 and
	 * flags true, false give the key "12@7 (visibleOnly=true, signableOnly=false)".
	 */
	public List<String> getSignerNames(
			WorkflPortfolio portfolio, 
			Long stepId, 
			boolean includeCopyPages, 
			boolean ignoreInvisPages, 
			RequestContext serviceContext,
			Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		String cacheKey = portfolio.getId() 
				+ "@" + stepId + " (visibleOnly=" 
						+ includeCopyPages + ", signableOnly=" + ignoreInvisPages + ")";
		List<? extends PatternPart> documents = signerListCache.get(cacheKey);
		
		if (documents == null) {
			documents = PortfolioExporter
				.filterDocuments(getPortfolioDocuments(
					portfolio, 
					serviceContext, connection),
						portfolio, stepId, includeCopyPages, 
							ignoreInvisPages, serviceContext, connection);
			signerListCache.put(cacheKey, documents);
		}
		
		return PortfolioExporter
			.getDocumentNames(documents);
	}
	
	/**
	 * Same cached filtering as getSignerNames, then keeps only parts whose valid flag is exactly
	 * false.
	 */
	private final List<String> getSignableSignerNames(
		WorkflPortfolio portfolio,
		Long stepId, 
		boolean includeCopyPages, 
		boolean ignoreInvisPages, 
		RequestContext serviceContext,
		Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		String cacheKey = portfolio.getId() 
				+ "@" + stepId + " (visibleOnly=" 
						+ includeCopyPages + ", signableOnly=" + ignoreInvisPages + ")";
		
		List<? extends PatternPart> documents = signerListCache.get(cacheKey);
		
		if (documents == null) {
			documents = PortfolioExporter
				.filterDocuments(getPortfolioDocuments(
					portfolio, 
					serviceContext, 
					connection),
						portfolio, stepId, includeCopyPages, 
							ignoreInvisPages, serviceContext, connection);
			
			signerListCache.put(cacheKey, documents);
		}
		
		List<PatternPart> toSign = new LinkedList<PatternPart>(documents);
		
		toSign.removeIf(part -> BooleanUtils.isNotFalse(part.getValid()));
	
		return PortfolioExporter
			.getDocumentNames(toSign);
	}
	
	private static boolean markAlreadyInformed(
			Collection<String> storage, String email) {
		
		if (StringUtils.isEmpty(email)) {
			return false;
		}
		
		email = email.toLowerCase();
		boolean exists = storage.contains(email);
		
		if (!exists) {
			storage.add(email);
		}
		
		return exists;
	}
	
	/**
	 * The starter's SecSignID, looked up through the user-ID cache.
	 */
	private final SecSignID getInitiatorSecSignId(
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException {
		
		return getSecSignIdByUserId(
			portfolio.getStarterId(), 
			serviceContext, connection);
	}
	
	/**
	 * User-group signers resolve to the user who acted on the step according to
	 * PortfolioStatusRepository, direct user signers to their own user-ID id; otherwise, including
	 * generic groups, the signer's secSignId name is looked up, and null is returned without one.
	 */
	private final SecSignID findSignerSecSignId(
		Long portfolioId,
		WflPfStepSigner signer,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException {
		
		Long secSignerId = null;
		
		if (signer.getUserGroupId() != null) {
			
			Long stepId = signer.getStepId();
			
			var statusRepo = new PortfolioStatusRepository(
				serviceContext, null);
			
			secSignerId = statusRepo.getActingUserIdId(
				portfolioId, stepId, connection);
			
		} else if (signer.getGenericUserGroupId() == null
				&& signer.getUserIdId() != null) {
			// signer field is assigned to a user
			secSignerId = signer.getUserIdId();
		}
		
		if (secSignerId != null) {
			return getSecSignIdByUserId(
				secSignerId, serviceContext, connection);
		}
		
		if (signer.getSecSignId() != null) {
			
			return getSecSignIdByName(
				signer.getSecSignId(), 
				serviceContext, connection);
		}
		
		return null;
	}
	
	/**
	 * Cached per user-ID id; a hit also registers the lowercased user name so getSecSignIdByName
	 * can reuse it. Misses are not cached and query the DAO again.
	 */
	private final SecSignID getSecSignIdByUserId(
		Long userId,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException {
		
		SecSignID secSignId = secSignIdsById.get(userId);
		
		if (secSignId == null) {
			secSignId = new SecSignIdDao(
				serviceContext, null).findByUserIdId(
					userId, connection);
			
			if (secSignId == null) {
				return null;
			}
			
			secSignIdsById.put(userId, secSignId);
			secSignIdsByName.put(
				secSignId.getUserName().toLowerCase(), secSignId);
			
		}
		
		return secSignId;
	}
	
	/**
	 * Looks up by lowercased name within configId; a null name returns null without a query.
	 */
	private final SecSignID getSecSignIdByName(
		String name,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException {
		
		if (name == null) {
			return null;
		}
		
		SecSignID secSignId = secSignIdsByName.get(
			name.toLowerCase());
		
		if (secSignId == null) {
			secSignId = new SecSignIdDao(
				serviceContext, null).getByName(
					name, configId, false, connection);
			
			if (secSignId == null) {
				return null;
			}
			
			secSignIdsById.put(secSignId.getUserIdId(), secSignId);
			secSignIdsByName.put(
				secSignId.getUserName().toLowerCase(), secSignId);
			
		}
		
		return secSignId;
	}
	
	/**
	 * A throwing lookup marks the id as unresolvable for the instance's lifetime; a null result is
	 * not cached and is retried.
	 */
	private final UserId getUserId(
		Long userId,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException {
		
		if (unresolvableUserIds.contains(userId)) {
			// known unresolvable user ID
			return null;
		}
		
		UserId user = userIdsById.get(userId);
		
		if (user == null) {
			var dao = new DataPermissionChecker(serviceContext, null);
			
			try {
				user = dao.findUserId(
					userId, connection);
			
			} catch (Exception e) {
				Log.error(e);
				unresolvableUserIds.add(userId);
			}
			
			if (user != null) {
				
				// user ID type 4 carries a PIN
				if (user.getUserIdTypeId().intValue() == 4) {
					
					var pinDao = new PinAccountService(serviceContext, null);
					user.setPin(pinDao.getPinByUserId(user.getId(), user.getOrgId(), 
							connection));
				}
				
				userIdsById.put(userId, user);
			}
		}
		
		return user;
					
	}
	
	/**
	 * Looks up a profile in stages, stopping at the first hit: the cache, the stored profile of
	 * the user's SecSignID, Azure through the session's auth listener when the session is an OIDC
	 * resource with an Azure provider, and finally every LDAP connector of types 14 and 3. The
	 * result, even null, is stored under the lowercased name; a null name fails at toLowerCase.
	 */
	private final IdProfile getUserProfile(
		String secSignId,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException {
		
		IdProfile profile = profilesByName.get(
			secSignId.toLowerCase());
		
		if (profile == null) {
			
			SecSignID id = getSecSignIdByName(
				secSignId, serviceContext, connection);
			
			if (id != null) {
				profile = new IdProfileDao(
					serviceContext, null).getProfile(
						id, connection);
			}
			
			// Azure is asked only for an OIDC user session; lookup errors are logged and fall
			// through to the LDAP stage.
			if (null == profile && (serverSession instanceof OidcExternalUserResource)) {
				
				OidcExternalUserResource oidcUserResource = (OidcExternalUserResource)serverSession;
				if (oidcUserResource.getIdentityProv().isAzure()) {
									
					AzureGroupChecker g = (AzureGroupChecker) oidcUserResource.getAuthListener();
					
					if (null != g) {
						
						try {
							
							Log.debug("Looking for user data of '" + secSignId + "' in Azure since this user has never logged in here before and hence has no profile here.");
							
							profile = g.findProfile(secSignId);
							if (null == profile) {
								Log.warn("No user '" + secSignId + "' in Azure found. Therefore no profile data about this user is available from Azure.");
							} else {
								Log.debug("User profile data of '" + secSignId + "' have been retrieved from Azure since this user has never logged in here before and hence has no profile here.");
								
							}
						} catch (Exception e) {
							
							Log.error("Could not look up the user profile data of '" + secSignId + "' in Azure: " + e.getMessage());
							Log.error(e);
						}
					}
				}
			}
			
			if (null == profile) {
				
				// look up the user's data at the LDAP and AD connectors of the configuration
				List<LdapConnector> ldapConnectors = null;
				List<LdapConnector> adConnectors = null;
				List<LdapConnector> connectors = null;
				
				ExtLdapDirDao dao = new ExtLdapDirDao(serviceContext, null);
				
				try {
					// A failure reading connectors is logged and leaves that list out; an LDAP
					// search failure, by contrast, throws and aborts the lookup.
					ldapConnectors = dao.getConnectors(14, configId, connection);
					adConnectors = dao.getConnectors(3, configId, connection);
				}
				catch(Exception e) {
					Log.error("Could not get LDAP connectors to look up the e-mail address of the workflow user '" + secSignId + "': " + e.getMessage());
					Log.error(e);
				}
				
				connectors = new ArrayList<>();
				
				if (null != ldapConnectors)
					connectors.addAll(ldapConnectors);
				if (null != adConnectors)
					connectors.addAll(adConnectors);
				// Every connector is searched even after a match; when several entries match, the
				// last one's profile is kept.
				for (LdapConnector connector : connectors) {
					
					Log.debug("Looking for user data of '" + secSignId + "' at the LDAP server at " + connector.getLdapUrl() + " since this user has never logged in here before and hence has no profile here.");
					
					String attribName = null;
					ExtLdapDir dir = connector.getLdapDir();
					
					if (null != dir) {
						
						attribName = dir.getLogonAttribute();
					
						// The logon attribute falls back to sAMAccountName when the directory
						// entry has none or is missing.
						if (StringUtils.isEmpty(attribName))
							attribName = "sAMAccountName";
						
					} else {
						Log.error("Signature portal mailer: The ldapConnector for " + connector.getLdapUrl() + " does not have an ExtLdapDir object.");
						attribName = "sAMAccountName";
					}
					
					List<LdapUserEntry> ldapUserEntries;
					try { ldapUserEntries = connector.searchUsers(secSignId, true); }
					catch (Exception e) {
						Log.error(e);
						throw new ServiceException("Could not look up the user '" + secSignId + "' at the LDAP server: " + e.getMessage());
					}
					
					for (LdapUserEntry ent : ldapUserEntries) {
						
						profile = ent.toProfile();
						Log.info("Found user's '" + secSignId + "' data at the LDAP server: '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '" + profile.getEmailAddress() + "'.");
					}
				}
			}
		}
		
		profilesByName.put(
			secSignId.toLowerCase(), profile);
		
		return profile;
	}
	
	/**
	 * Profiles per name, with the alternative address applied to each the same way as for a direct
	 * signer: it overrides the profile's address or becomes an ExternalProfile.
	 */
	private final Map<String, IdProfile> getUserProfiles(
		Set<String> secSignIds,
		String alternativeEmailAddress,
		RequestContext serviceContext,
		Connection connection) 
	throws SQLException, ServiceException {
		
		Map<String, IdProfile> profileSet = 
			new HashMap<String, IdProfile>();
		
		if (secSignIds != null) {
			for (String secSignId : secSignIds) {
				
				IdProfile profile = getUserProfile(
					secSignId, serviceContext, 
						connection);
				
				if (!StringUtils.isEmpty(alternativeEmailAddress)) {
					if (profile == null) {
						profile = new ExternalProfile(alternativeEmailAddress);
					} else {
						profile.setEmailAddress(alternativeEmailAddress);
					}
				}
				
				profileSet.put(secSignId, profile);	
			}
		}
		
		return profileSet;
		
	}
	
	/**
	 * The profile's address wins; otherwise, when useUsernameAsEmail is set, the user name is used
	 * if SecPkiService accepts it as an address, with a DNS check when dnscheck_email_address is
	 * enabled. Example: without a profile, a name that passes the check is returned as is, while a
	 * plain login name yields null.
	 */
	private final String getEmailAddress(
			String secSignId,
			IdProfile profile) throws ServiceException {
		
		String emailAddress;
		
		emailAddress = profile != null 
			? profile.getEmailAddress() : null;
		
		if (StringUtils.isEmpty(emailAddress)) {
			if (config.isUseUsernameAsEmail() && !StringUtils.isEmpty(secSignId)) {
				Log.debug("Did not find an email address for user '" 
						+ secSignId + "' but will use the username as "
						+ "email address as it is set in the workflow config.");
				
				if (SecPkiService.isEmailAddress(
						secSignId, 
						this.config.isOptionEnabled("dnscheck_email_address"), 
						false)) {
					
					emailAddress = secSignId;
					
				} else {
					Log.debug("User name '" + secSignId + "' is not an email address. Cannot use it to inform signer.");
				}
					
			}
		}
		return emailAddress;
	}
	
	/**
	 * Prefers the initiator of the portfolio's workflow context and falls back to the portfolio's
	 * own initiator id when there is no context or it cannot be loaded.
	 */
	private final Long getInitiatorId(
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection) {
		
		if (portfolio == null) {
			return null;
		}
		
		if (portfolio.getWorkflowContextId() != null) {
			
			WorkflowContext workflow = getWorkflowContext(
				portfolio.getWorkflowContextId(),
				serviceContext, connection);
			
			if (workflow != null) {
				return workflow.getInitiatorId();
			}
		}
		
		return portfolio.getInitiatorId();
	}
	
	/**
	 * Language ids below 1, including the no-profile case, fall back to the config default, and to
	 * -1 when that is unset too.
	 */
	private final int getLanguageId(
		IdProfile profile) {
		
		int languageId = profile != null 
			? LanguageHandler.getId(profile.getLanguage()) : -1;
		
		if (languageId < 1) {
			Log.debug("Did not find any language in user profile. Use workflow configuration default value " + config.getDefaultLanguageId());
			return config.getDefaultLanguageId() != null ? config.getDefaultLanguageId().intValue() : -1;
		}
		
		return languageId;
	}
	
	/**
	 * Steps come from stepsWithNeighbors; a miss reloads all steps of the portfolio once, and a
	 * second miss returns null.
	 */
	private final List<WflPfStepSigner> getStepSigners(
		WorkflPortfolio portfolio,
		Long stepId,
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, SQLException, RestException {
		
		WorkflPfStep step = stepsWithNeighbors.get(stepId);
		
		if (step == null) {
			loadSteps(portfolio,
				serviceContext, 
				connection);
			step = stepsWithNeighbors.get(stepId);
		}
		
		if (step == null) {
			return null;
		}
		
		return step.getSigners();
	}
	
	/**
	 * Same lookup as getStepSigners, returning the previous step's signers, or null for the first
	 * step.
	 */
	private final List<WflPfStepSigner> getPreviousStepSigners(
		WorkflPortfolio portfolio,
		Long stepId,
		RequestContext serviceContext,
		Connection connection) 
	throws RestException, ServiceException, SQLException {
		
		WorkflPfStep step = stepsWithNeighbors.get(stepId);
		
		if (step == null) {
			loadSteps(
				portfolio,
				serviceContext, 
				connection);
			step = stepsWithNeighbors.get(stepId);
		}
		
		if (step == null || step.getPrevious() == null) {
			return null;
		}
		
		return step.getPrevious().getSigners();
	}
	
	/**
	 * Same lookup, returning the next step's signers, or null for the last step.
	 */
	private final List<WflPfStepSigner> getNextStepSigners(
		WorkflPortfolio portfolio,
		Long stepId,
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, SQLException, RestException {
		
		WorkflPfStep step = stepsWithNeighbors.get(stepId);
		
		if (step == null) {
			loadSteps(
				portfolio,
				serviceContext, 
				connection);
			step = stepsWithNeighbors.get(stepId);
		}
		
		if (step == null || step.getNext() == null) {
			return null;
		}
		
		return step.getNext().getSigners();
	}
	
	/**
	 * Links the portfolio's steps in the order the DAO returns them, attaches each step's signers
	 * and caches them by id; a later call replaces the cached steps. Example: steps A, B, C give A
	 * with next B, B between A and C, C with previous B and no next. No steps throws a
	 * RestException with status 500.
	 */
	private final void loadSteps(
		WorkflPortfolio portfolio,
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, SQLException, RestException {
		
		var queueDao = new WflPfStepDao(
			serviceContext, null);
		
		List<WorkflPfStep> steps = queueDao.findByPortfolioId(
			portfolio.getId(), connection);
		
		if (steps.isEmpty()) {
			throw new RestException("Could not get next workflow step. No workflow steps found in "
					+ "workflow portfolio with ID '" + portfolio.getId() + "'.",
					500);
		}
				
		var signerDao = new PortfolioStepSignerDao(
			serviceContext, null);
		
		int size = steps.size();
		
		for (int pos = 0; pos < size; pos++) {
			
			WorkflPfStep step = steps.get(pos);
				
			// The first step has no previous step; its next is the second step when there is one.
			if (pos == 0) {
			
				step.setPrevious((WorkflPfStep) null);
				
				if (size > 1) {
					step.setNext(
						steps.get(1));
				} else {
					step.setNext((WorkflPfStep) null);
				}
			
			} else if (pos >= size) {
				
				step.setPrevious(
					steps.get(pos - 1));
				step.setNext((WorkflPfStep) null);
				
			} else {
				// Later steps link back to their predecessor and forward only when a successor
				// exists.
				step.setPrevious(
					steps.get(pos - 1));
				
				if (size > pos + 1) {
					step.setNext(
						steps.get(pos + 1));
				
				} else {
					step.setNext((WorkflPfStep) null);
				}
			}
				
			List<WflPfStepSigner> signers = signerDao.getStepSigners(
				step.getId(), portfolio.getId(), connection);
			
			// Signers are copied into a new list before being attached to the step.
			step.setSigners(new ArrayList<WflPfStepSigner>(
				signers));
			
			stepsWithNeighbors.put(step.getId(), step);
		}
	}
	
	/**
	 * Variant without an explicit initiator; the starter fields are then filled from the
	 * portfolio's starter.
	 */
	public Map<String, String> buildPlaceholders(
		WorkflPortfolio portfolio, 
		Long stepId, 
		int languageId, 
		boolean starter,
		RequestContext serviceContext,
		Connection connection) 
			throws ServiceException, SQLException {
		
		return buildPlaceholders(portfolio, stepId,
				languageId, starter, null, 
				serviceContext, connection);
	}
	
	/**
	 * Builds the common placeholders: workflow name, create and start dates in long format for the
	 * language (English when unknown), the step's action names, the current time as rejection
	 * date, dashboard and support URLs, starter fields and, with a step, the note fields.
	 */
	private final Map<String, String> buildPlaceholders(
		WorkflPortfolio portfolio, 
		Long stepId, 
		int languageId, 
		boolean starter,
		SecSignID initiator,
		RequestContext serviceContext,
		Connection connection) 
	throws ServiceException, SQLException {
		
		Map<String, String> placeholders = new HashMap<String, String>();
		
		// A null step id, as for starter mails, leaves the action empty, sets no note fields and
		// points every URL at the dashboard.
		WorkflPfStep step = stepId != null ?
			getStep(stepId, serviceContext, connection) : null;
		
		// assign workflow placeholders
		placeholders.put("WORKFLOW_NAME", portfolio.getName());
        
		String localeCode = LanguageHandler.getCode(languageId);
		
		if (localeCode == null) {
			localeCode = "en";
		}
		
		DateFormat dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.LONG, DateFormat.LONG, new Locale(localeCode));
		
		if (portfolio.getCreateDate() != null) {
			placeholders.put("WORKFLOW_CREATE_DATE", 
					dateFormat.format(portfolio.getCreateDate()));
		} else {
			placeholders.put("WORKFLOW_CREATE_DATE", ""); //$NON-NLS-1$
		}
		
		if (portfolio.getStartDate() != null) {
			placeholders.put("WORKFLOW_START_DATE", 
					dateFormat.format(portfolio.getStartDate()));
		} else {
			placeholders.put("WORKFLOW_START_DATE", ""); //$NON-NLS-1$
		}
		
		if (step != null) {
			
			// Effectively final copy of the locale for the lambda below.
			String finalLocale = localeCode;
			
			// set workflow step placeholders
			WflActionOptionDao optionsDao = new WflActionOptionDao(
				RequestContext.current(), null);
			
			String options = optionsDao.getActionTypeIds(
				step.getActionOptionId(), connection)
				.stream()
				.map(optionId -> ActionTypeNames.getActionTypeName(
					optionId.intValue(), 
					finalLocale, 
					configId))
				.collect(Collectors.joining(", "));
			
			placeholders.put("WORKFLOW_ACTION", options);
		} else {
			placeholders.put("WORKFLOW_ACTION", ""); //$NON-NLS-1$
		}
		// The rejection date is the time the placeholders are built, not a stored date.
		placeholders.put("WORKFLOW_REJECTION_DATE", 
				DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG,
						new Locale(localeCode)).format(
						new Date()));
		
		// fill signature portal placeholders
		fillDashboardUrls(portfolio, step, placeholders, 
				starter, serviceContext, localeCode);
		
		// An explicit initiator is used only for starter mails; otherwise the portfolio's starter
		// is looked up.
		if (starter && initiator != null) {
			fillStarterPlaceholders(portfolio, initiator, 
				placeholders, serviceContext, connection);
		} else {
			fillStarterPlaceholders(portfolio, 
				placeholders, serviceContext, connection);
		}
		
		if (step != null) {
			fillNotePlaceholders(step, portfolio,
					placeholders,
					serviceContext, connection);
		}
		
		return placeholders;
	}

	/**
	 * With the dashboard enabled the dashboard URL ends in Creator/ for starter mails and Signer/
	 * otherwise. With a step, the signature URL opens the portfolio editor at that step and the
	 * download URL gets "/?download-portfolio"; without a step both equal the dashboard URL.
	 * Support placeholders are merged in last and can override earlier keys.
	 */
	private final void fillDashboardUrls(
		WorkflPortfolio portfolio,
		WorkflPfStep step,
		Map<String, String> placeholders,
		boolean starter,
		RequestContext serviceContext,
		String languageCode) {
		
		String currentOrigin = OrgConfigService.getBaseUrl(configId);
		String dashboardURI = currentOrigin 
			+ "/rest/signatureportal/v1/ui/Dashboard/";
		
		if (config.isDashboardEnabled()) {

			// role specific dashboard
			if (starter) {
				dashboardURI += "Creator/";
			} else {
				dashboardURI += "Signer/";
			}
		}
		
		String signatureURI;
		String portfolioURI;
		
		if (step != null) {
			signatureURI = currentOrigin 
				+ SignatureEditorPage.portfolioEditorUrl(
					portfolio, step.getId(), null);
			
			portfolioURI = PortfolioWorkflowService.portfolioUrl(
					currentOrigin, portfolio, 
						step.getId(), null);
			portfolioURI += "/?download-portfolio";
			
		} else {
			signatureURI = portfolioURI = dashboardURI;
		}
		
		placeholders.put("SIGNATURE_PORTAL_DASHBOARD_URL", dashboardURI);
		placeholders.put("SIGNATURE_PORTAL_SIGNATURE_URL", signatureURI);
		placeholders.put("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", portfolioURI);
		Map<String, String> supportFields =
			SecPkiService.getSupportPlaceholders(
				languageCode, configId, false, serviceContext);
		
		placeholders.putAll(supportFields);
	}
	
	/**
	 * WORKFLOW_NOTE is always empty. The portfolio note and the combined step note and message
	 * texts each get two line breaks appended when present, and become empty strings otherwise.
	 */
	private static void fillNotePlaceholders(
		WorkflPfStep step,
		WorkflPortfolio portfolio, 
		Map<String, String> placeholders,
		RequestContext serviceContext, 
		Connection connection) 
	throws SQLException {
		
		placeholders.put("WORKFLOW_NOTE", ""); //$NON-NLS-1$
		
		if (portfolio != null && !StringUtils.isEmpty(portfolio.getNote())) {
			placeholders.put("PORTFOLIO_NOTE", portfolio.getNote() + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			placeholders.put("PORTFOLIO_NOTE", ""); //$NON-NLS-1$
		}
		
		PortfolioMessageDao dao = new PortfolioMessageDao(
			serviceContext, null);
		
		// Message texts of the step are joined with ", " and then combined with the step note
		// through StringUtils.join.
		String messages = dao.getMessages(
			step.getPortfolioId(), step.getId(), connection)
			.stream()
			.map(WorkflPfMessage::getText)
			.collect(Collectors.joining(", "));
		
		String stepNote = step.getNote();
		String stepNotes = StringUtils.join(", ", 
			new String[] { stepNote, messages });
		
		placeholders.put("WORKFLOW_SIGNER_NOTE", 
			StringUtils.isEmpty(stepNotes) ? "" : stepNotes + "\n\n");
	}

	/**
	 * Starts the three fields empty, then fills them by signer kind in priority order: a user-ID
	 * id resolved to a SecSignID and profile, a user group's name, a generic group's name, an
	 * external's names and address, or a secSignId name with its profile. Groups set only the
	 * last-name field.
	 */
	private final void fillNeighborSignerPlaceholders(
			boolean previous,
			WflPfStepSigner signer,
			Map<String, String> placeholders,
			RequestContext serviceContext, 
			Connection connection)
					throws ServiceException, SQLException {
		
		String firstNameField;
		String lastNameField;
		String secSignIdField;
		
        if (previous) {
        	firstNameField = "WORKFLOW_PREV_SIGNER_FIRSTNAME"; //$NON-NLS-1$
	        lastNameField = "WORKFLOW_PREV_SIGNER_LASTNAME"; //$NON-NLS-1$
	        secSignIdField = "WORKFLOW_PREV_SIGNER_SECSIGNID"; //$NON-NLS-1$
        } else {
	        firstNameField = "WORKFLOW_NEXT_SIGNER_FIRSTNAME"; //$NON-NLS-1$
	        lastNameField = "WORKFLOW_NEXT_SIGNER_LASTNAME"; //$NON-NLS-1$
	        secSignIdField = "WORKFLOW_NEXT_SIGNER_SECSIGNID"; //$NON-NLS-1$
        }
		
        placeholders.put(firstNameField, ""); //$NON-NLS-1$
        placeholders.put(lastNameField, ""); //$NON-NLS-1$
        placeholders.put(secSignIdField, ""); //$NON-NLS-1$
        
		// A user-ID id without a SecSignID leaves all three fields empty, even when a secSignId
		// name is also set.
		if (signer.getUserIdId() != null) {
			
			SecSignID secSignId = getSecSignIdByUserId(
				signer.getUserIdId(), serviceContext, connection);
			
			if (secSignId != null) {
				IdProfile profile = getUserProfile(
					secSignId.getUserName(), serviceContext, connection);
				
				placeholders.put(firstNameField, 
					profile != null ? profile.getFirstName() : ""); //$NON-NLS-1$
				placeholders.put(lastNameField, 
					profile != null ? profile.getLastName() : ""); //$NON-NLS-1$
				placeholders.put(secSignIdField, 
					secSignId.getUserName());
			}
		} else if (signer.getUserGroupId() != null) {
			placeholders.put(lastNameField, 
				new UserGroupDao(serviceContext, null).getUserGroup(
					signer.getUserGroupId(), 
					config.getConfigId(), 
					connection).getName());
			
		} else if (signer.getGenericUserGroupId() != null) {
			placeholders.put(lastNameField, 
				new GenericUserGroupDao(serviceContext, null).getById(
					signer.getGenericUserGroupId(), connection).getGroupName());
			
		} else if (signer.getExternalEmail() != null
				&& signer.isExternalUser()) {
			
			placeholders.put(firstNameField, signer.getFirstName());
			placeholders.put(lastNameField, signer.getLastName());
			placeholders.put(secSignIdField, signer.getExternalEmail());
			
		} else if (signer.getSecSignId() != null) {
			
			IdProfile profile = getUserProfile(
				signer.getSecSignId(), serviceContext, connection);
			
			placeholders.put(firstNameField, 
				profile != null ? profile.getFirstName() : ""); //$NON-NLS-1$
			placeholders.put(lastNameField, 
				profile != null ? profile.getLastName() : ""); //$NON-NLS-1$
			placeholders.put(secSignIdField, 
				signer.getSecSignId());
		}
	}
	
	/**
	 * Both accessors return values fixed in the constructor.
	 */
	public Long getConfigId() {
		return configId;
	}

	public WorkflowConf getConfig() {
		return config;
	}
	
}
