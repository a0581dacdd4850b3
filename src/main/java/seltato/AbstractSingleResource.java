package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowStep;

/**
 * Base of the signature portal's REST resources that address the org's workflows, workflow
 * templates and presets one by one, by the ID in their path.
 */
public abstract class AbstractSingleResource extends WorkflowAccessBase {

	/** The workflow (template) of the org with the ID, as data; 404 if there is none, 403 if it is another org's. */
	protected Map<String, Object> loadEntityDetails(Long id, RequestContext requestContext, Connection connection)
		throws SQLException, RestException {
		return toMap(getWorkflow(id, requestContext, connection));
	}

	/** Status of a portfolio that is prepared but not started, and of one that runs. */
	protected static final int STATUS_PREPARED = 1;
	protected static final int STATUS_STARTED = 2;

	/** The notices of the checks run on this request's portfolio; the portfolio details carry them. */
	private final List<String> notices = new ArrayList<>();

	protected void addNotices(List<String> found) {
		notices.addAll(found);
	}

	/** The template as data; with its steps and their signers unless a summary is asked for. */
	protected Map<String, Object> workflowToMap(Workflow workflow, boolean summary, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException {
		Map<String, Object> map = toMap(workflow);
		if (!summary) {
			WorkflowStepSignerDao signerDao = new WorkflowStepSignerDao(requestContext, getDaoSettings());
			List<Map<String, Object>> steps = new ArrayList<>();
			for (WorkflowStep step : new WorkflowStepDao(requestContext, getDaoSettings()).findByWorkflowId(workflow.getId(), connection)) {
				Map<String, Object> stepMap = toMap(step);
				List<Map<String, Object>> signers = new ArrayList<>();
				for (Entity signer : signerDao.findBySigner(step, connection)) {
					signers.add(toMap(signer));
				}
				stepMap.put("signers", signers);
				steps.add(stepMap);
			}
			map.put("steps", steps);
		}
		return map;
	}

	/** The portfolio with its documents and steps (each with its signers), and the notices of this request. */
	protected Map<String, Object> getPortfolioDetails(Long portfolioId, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		WorkflPortfolio portfolio = fetchPortfolio(portfolioId, false, requestContext, connection);
		Map<String, Object> map = toMap(portfolio);
		List<Map<String, Object>> documents = new ArrayList<>();
		for (WorkflDocument document : new WorkflDocumentDao(requestContext, getDaoSettings()).getDocuments(portfolioId, false, connection)) {
			documents.add(toMap(document));
		}
		map.put("documents", documents);
		PortfolioStepSignerDao signerDao = new PortfolioStepSignerDao(requestContext, getDaoSettings());
		List<Map<String, Object>> steps = new ArrayList<>();
		for (WorkflPfStep step : new WflPfStepDao(requestContext, getDaoSettings()).findByPortfolioId(portfolioId, connection)) {
			Map<String, Object> stepMap = toMap(step);
			List<Map<String, Object>> signers = new ArrayList<>();
			for (WflPfStepSigner signer : signerDao.findByStep(step.getId(), portfolioId, connection)) {
				signers.add(toMap(signer));
			}
			stepMap.put("signers", signers);
			steps.add(stepMap);
		}
		map.put("steps", steps);
		if (!notices.isEmpty()) {
			map.put("notices", new ArrayList<>(notices));
		}
		return map;
	}

	/** Stores a new portfolio of the org, prepared and not started, with the given name, preset and context. */
	protected WorkflPortfolio createPortfolio(String name, Long presetId, Long contextId, String starterName, Long orgId,
		RequestContext requestContext, Connection connection) throws SQLException, ServiceException {
		WorkflPortfolio portfolio = new WorkflPortfolio();
		portfolio.setName(name);
		portfolio.setPresetId(presetId);
		portfolio.setContextId(contextId);
		portfolio.setStarterName(starterName);
		portfolio.setStarterUserId(getAccessingUserId());
		portfolio.setOrgId(orgId);
		portfolio.setMandatorId(orgId);
		portfolio.setStatusId(STATUS_PREPARED);
		try {
			new PortfolioFinder(requestContext, getDaoSettings()).insert(portfolio, connection);
		} catch (FieldValidationException e) {
			throw new ServiceException("Cannot create the portfolio '" + name + "': " + e.getMessage(), e);
		}
		return portfolio;
	}

	/** The name of an ad hoc portfolio: "Workflow" with the portfolio ID, or with the time where none is known yet. */
	protected String createAdhocWorkflowName(Long portfolioId, RequestContext requestContext, Connection connection) {
		return "Workflow " + (portfolioId != null ? portfolioId.toString() : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	/**
	 * Stores the uploaded files as documents of the portfolio, which is created (named after the
	 * template, or ad hoc) when none is given. A file's document pattern is the one that
	 * "documentPatterns" gives for its file name ("filename", "docpatternid"), else the given one.
	 * The answer names the portfolio under "portfolioid" and the new documents under "documentids".
	 */
	protected Map<String, Object> uploadPortfolioDocuments(Long templateId, Long portfolioId, Long presetId, Long contextId, Long docPatternId,
		List<HttpResponse> files, List<Map<String, Object>> documentPatterns, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		if (portfolioId == null) {
			String name = templateId != null ? getWorkflow(templateId, requestContext, connection).getName() : createAdhocWorkflowName(null, requestContext, connection);
			portfolioId = createPortfolio(name, presetId, contextId, session.getUserName(), getOrgId(), requestContext, connection).getId();
		} else {
			fetchPortfolio(portfolioId, false, requestContext, connection);
		}
		scanUploadsForViruses(files, requestContext, connection);
		WorkflDocumentDao documentDao = new WorkflDocumentDao(requestContext, getDaoSettings());
		List<Long> documentIds = new ArrayList<>();
		for (HttpResponse file : files) {
			WorkflDocument document = WorkflDocumentDao.buildDocumentRecord(file);
			document.setPortfolioId(portfolioId);
			document.setOriginalFileName(file.getFileName());
			document.setCreatorId(getAccessingUserId());
			document.setDocType(WorkflowConstants.TYPE_DOCUMENT);
			document.setDocPatternId(docPatternId);
			if (documentPatterns != null) {
				for (Map<String, Object> pattern : documentPatterns) {
					Long patternId = MapUtils.getLong(pattern, "docpatternid");
					if (patternId != null && file.getFileName() != null && file.getFileName().equals(MapUtils.getString(pattern, "filename", "name"))) {
						document.setDocPatternId(patternId);
					}
				}
			}
			try {
				documentDao.insert(document, connection);
			} catch (FieldValidationException e) {
				throw new RestException("Cannot store the document '" + file.getFileName() + "': " + e.getMessage(), 400);
			}
			documentIds.add(document.getId());
		}
		Map<String, Object> result = new HashMap<>();
		result.put("portfolioid", portfolioId);
		result.put("documentids", documentIds);
		return result;
	}

	/** The user IDs of the request's user entries ("id" or "useridid"); entries without one are skipped. */
	protected List<Long> getUserIds(List<Map<String, Object>> users) {
		List<Long> ids = new ArrayList<>();
		if (users != null) {
			for (Map<String, Object> user : users) {
				Long id = MapUtils.getLong(user, "id", "useridid");
				if (id != null) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/** The request's observer entries that name an observer ("name"). */
	protected List<Map<String, Object>> getObserverMaps(List<Map<String, Object>> observers) {
		List<Map<String, Object>> result = new ArrayList<>();
		if (observers != null) {
			for (Map<String, Object> observer : observers) {
				if (MapUtils.getString(observer, "name") != null) {
					result.add(observer);
				}
			}
		}
		return result;
	}

	/** An observer by name: the user group of that name for user type "group", else the user with that SecSign ID. */
	protected WorkflowObserver createObserver(String name, String userType, RequestContext requestContext, Connection connection)
		throws SQLException, RestException {
		WorkflowObserver observer = new WorkflowObserver();
		if ("group".equalsIgnoreCase(userType)) {
			Long groupId = findUserGroupId(name, true, requestContext, connection);
			if (groupId == null) {
				throw new RestException("Could not find a user group with name '" + name + "'.", 400);
			}
			observer.setUserGroupId(groupId);
		} else {
			observer.setUserIdId(getSecSignId(name, requestContext, connection).getUserIdId());
		}
		return observer;
	}

	/** One manager per user ID, each made by the factory and given the user. */
	protected List<WorkflowManager> createManagers(List<Long> userIds, Supplier<WorkflowManager> factory, RequestContext requestContext, Connection connection) {
		List<WorkflowManager> managers = new ArrayList<>();
		for (Long userId : userIds) {
			WorkflowManager manager = factory.get();
			manager.setUserIdId(userId);
			managers.add(manager);
		}
		return managers;
	}

	/** Makes the users managers of the portfolio; with replace the portfolio's other managers go. */
	protected void setManagers(Long portfolioId, List<Long> userIds, boolean replace, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		PortfolioManagerWriter writer = new PortfolioManagerWriter(requestContext, getDaoSettings());
		WorkflPfManager example = new WorkflPfManager();
		example.setPortfolioId(portfolioId);
		if (replace) {
			writer.deleteByExample(example, connection);
		}
		for (Long userId : userIds) {
			WorkflPfManager manager = new WorkflPfManager();
			manager.setPortfolioId(portfolioId);
			manager.setUserIdId(userId);
			insertEntity(writer, manager, connection);
		}
	}

	/** Makes the users observers of the portfolio; with replace the portfolio's other observers go. */
	protected void setObservers(Long portfolioId, List<Long> userIds, boolean replace, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		PortfolioObserverWriter writer = new PortfolioObserverWriter(requestContext, getDaoSettings());
		WorkflPfObserver example = new WorkflPfObserver();
		example.setPortfolioId(portfolioId);
		if (replace) {
			writer.deleteByExample(example, connection);
		}
		for (Long userId : userIds) {
			WorkflPfObserver observer = new WorkflPfObserver();
			observer.setPortfolioId(portfolioId);
			observer.setUserIdId(userId);
			insertEntity(writer, observer, connection);
		}
	}

	/**
	 * Stores the request's closures (who gets what at the end: "emailaddress", "subject",
	 * "adddocuments", "addprotocol", "addsignatures", "addverificationreport", "forperson"); with
	 * replace the portfolio's other closures go.
	 */
	protected void setClosures(Long portfolioId, List<Map<String, Object>> closures, boolean replace, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		WorkflPfClosureDao closureDao = new WorkflPfClosureDao(requestContext, getDaoSettings());
		if (replace) {
			closureDao.deleteByPortfolio(portfolioId, connection);
		}
		if (closures == null) {
			return;
		}
		for (Map<String, Object> entry : closures) {
			WorkflPfClosure closure = new WorkflPfClosure();
			closure.setPortfolioId(portfolioId);
			closure.setEmailAddress(MapUtils.getString(entry, "emailaddress", "email"));
			closure.setSubject(MapUtils.getString(entry, "subject"));
			closure.setAddDocuments(MapUtils.isTrue(entry, "adddocuments"));
			closure.setAddProtocol(MapUtils.isTrue(entry, "addprotocol"));
			closure.setAddSignatures(MapUtils.isTrue(entry, "addsignatures"));
			closure.setAddVerificationReport(MapUtils.isTrue(entry, "addverificationreport"));
			closure.setForPerson(MapUtils.isTrue(entry, "forperson"));
			closure.setDeleted(Boolean.FALSE);
			insertEntity(closureDao, closure, connection);
		}
	}

	/** Stores the request's metadata entries ("key" or "name", "value") as properties of the portfolio. */
	protected void saveMetadata(List<Map<String, Object>> metadata, Long portfolioId, Long orgId, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException {
		if (metadata == null) {
			return;
		}
		PortfolioPropertyDao propertyDao = new PortfolioPropertyDao(requestContext, getDaoSettings());
		for (Map<String, Object> entry : metadata) {
			String key = MapUtils.getString(entry, "key", "name");
			if (StringUtils.hasText(key)) {
				propertyDao.setProperty(portfolioId, key, MapUtils.getString(entry, "value"), orgId, connection);
			}
		}
	}

	/** The action option of a request step entry ("actionoptionid"), or null. */
	protected Long getActionOptionId(Map<String, Object> step) {
		return MapUtils.getLong(step, "actionoptionid", "actionoption");
	}

	/** The approver type of a request step entry ("approvertypeid"), or null. */
	protected Long getApproverTypeId(Map<String, Object> step) {
		return MapUtils.getLong(step, "approvertypeid", "approvertype");
	}

	/**
	 * Stores the ad hoc portfolio's steps in request order, each with its signers ("signers":
	 * "signer_type", "name", "email", "firstname", "lastname", "title"; users by SecSign ID in
	 * "name"). External signers get a session key.
	 */
	protected void createAdhocSteps(Long portfolioId, List<Map<String, Object>> steps, List<Map<String, Object>> forms, Map<String, Object> request,
		RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		if (steps == null || steps.isEmpty()) {
			throw new RestException("Cannot create an ad hoc workflow without steps.", 400);
		}
		WflPfStepDao stepDao = new WflPfStepDao(requestContext, getDaoSettings());
		PortfolioStepSignerDao signerDao = new PortfolioStepSignerDao(requestContext, getDaoSettings());
		int index = 0;
		for (Map<String, Object> stepMap : steps) {
			WorkflPfStep step = new WorkflPfStep();
			step.setPortfolioId(portfolioId);
			step.setWorkflowIndex(index++);
			step.setNote(MapUtils.getString(stepMap, "note"));
			step.setWelcomeNote(MapUtils.getString(stepMap, "welcomenote"));
			step.setUploadNote(MapUtils.getString(stepMap, "uploadnote"));
			step.setActionOptionId(getActionOptionId(stepMap));
			step.setApproverTypeId(getApproverTypeId(stepMap));
			step.setCompleted(Boolean.FALSE);
			insertEntity(stepDao, step, connection);
			for (Map<String, Object> signerMap : MapUtils.getMapList(stepMap, "signers")) {
				WflPfStepSigner signer = new WflPfStepSigner();
				int type = SignerType.parseType(MapUtils.getString(signerMap, "signer_type", "type"));
				String name = MapUtils.getString(signerMap, "name");
				signer.setSignerType(type);
				signer.setSignerName(name);
				signer.setEmail(MapUtils.getString(signerMap, "email"));
				signer.setFirstName(MapUtils.getString(signerMap, "firstname"));
				signer.setLastName(MapUtils.getString(signerMap, "lastname"));
				signer.setTitle(MapUtils.getString(signerMap, "title"));
				signer.setPortfolioId(portfolioId);
				signer.setPortfolioStepId(step.getId());
				signer.setActive(Boolean.TRUE);
				signer.setNeedsInvitation(Boolean.TRUE);
				signer.setPlaceholder(type == 4);
				signer.setExternal(type == 3);
				if (type == 3) {
					signer.setSessionKey(ExternSession.create());
				} else if (type == 1) {
					SecSignID id = getSecSignId(name, requestContext, connection);
					signer.setUserIdId(id.getUserIdId());
					signer.setSecSignIdName(name);
				} else if (type == 2) {
					signer.setUserGroupId(findUserGroupId(name, true, requestContext, connection));
				}
				insertEntity(signerDao, signer, connection);
			}
		}
	}

	/**
	 * Pairs the request's step entries with the portfolio's stored steps by position and stores
	 * each entry's signature positions, document access and settings.
	 */
	protected void applyAdhocStepSettings(Long portfolioId, List<Map<String, Object>> steps, List<Map<String, Object>> forms, Map<String, Object> request,
		boolean binaryDataCheckRequired, boolean adhoc, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		List<WorkflPfStep> pfSteps = new WflPfStepDao(requestContext, getDaoSettings()).findByPortfolioId(portfolioId, connection);
		Map<String, Long> docIds = new WorkflDocumentDao(requestContext, getDaoSettings()).getDocumentNameMap(portfolioId, connection);
		WorkflPortfolio portfolio = fetchPortfolio(portfolioId, false, requestContext, connection);
		for (int i = 0; steps != null && i < steps.size() && i < pfSteps.size(); i++) {
			createSignatureAnnotations(pfSteps.get(i), portfolioId, steps.get(i), docIds, null, false, requestContext, connection);
			createDocAccess(pfSteps.get(i), portfolioId, steps.get(i), docIds, requestContext, connection);
			saveStepSettings(pfSteps.get(i), portfolio, steps.get(i), docIds, forms, request, binaryDataCheckRequired, adhoc, true, false, requestContext, connection);
		}
	}

	/** The document that a request entry names: by "documentid", by a template document ID mapped to its copy, or by "docname". */
	private static Long resolveDocumentId(Map<String, Object> entry, Map<String, Long> docIds, Map<Long, Long> templateDocIds) {
		Long id = MapUtils.getLong(entry, "documentid", "workflowdocumentid");
		Long templateDocId = MapUtils.getLong(entry, "templatedocumentid");
		if (id == null && templateDocId != null && templateDocIds != null) {
			id = templateDocIds.get(templateDocId);
		}
		if (id == null && docIds != null) {
			id = docIds.get(MapUtils.getString(entry, "docname"));
		}
		return id;
	}

	/**
	 * Stores the signature positions of a request step entry ("signaturepositions": document,
	 * "top", "left", "width", "height", "page", "required", "comment", "signerindex") for the
	 * portfolio step. A position on an unknown document fails with 400.
	 */
	protected List<WflPfDocSigAnnot> createSignatureAnnotations(WorkflPfStep step, Long portfolioId, Map<String, Object> stepMap, Map<String, Long> docIds,
		Map<Long, Long> templateDocIds, boolean managed, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		List<WflPfDocSigAnnot> annotations = new ArrayList<>();
		WflPfDocSigAnnotDao dao = new WflPfDocSigAnnotDao(requestContext, getDaoSettings());
		for (Map<String, Object> position : MapUtils.getMapList(stepMap, "signaturepositions")) {
			Long documentId = resolveDocumentId(position, docIds, templateDocIds);
			if (documentId == null) {
				throw new RestException("The signature position names no document of the portfolio: " + position, 400);
			}
			Map<String, Object> annotation = new LinkedHashMap<>();
			for (String key : new String[] { "top", "left", "width", "height", "page", "sigtype" }) {
				annotation.put(key, position.get(key));
			}
			WflPfDocSigAnnot entry = new WflPfDocSigAnnot();
			entry.setPortfolioId(portfolioId);
			entry.setPortfolioStepId(step.getId());
			entry.setDocumentId(documentId);
			entry.setRequired(MapUtils.isTrue(position, "required"));
			entry.setComment(MapUtils.getString(position, "comment"));
			entry.setSignerIndex(MapUtils.getString(position, "signerindex"));
			entry.setAnnotationXml(XmlSerializer.toXml(annotation, false));
			insertEntity(dao, entry, connection);
			annotations.add(entry);
		}
		return annotations;
	}

	/**
	 * Stores the document access of a request step entry ("documentaccess": document, "visible",
	 * "signable") for the portfolio step; the answer maps each document ID to its entry.
	 */
	protected Map<Long, WorkflPfDocAccess> createDocAccess(WorkflPfStep step, Long portfolioId, Map<String, Object> stepMap, Map<String, Long> docIds,
		RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		Map<Long, WorkflPfDocAccess> accessMap = new HashMap<>();
		WorkflPfDocAccessDao dao = new WorkflPfDocAccessDao(requestContext, getDaoSettings());
		for (Map<String, Object> entry : MapUtils.getMapList(stepMap, "documentaccess")) {
			Long documentId = resolveDocumentId(entry, docIds, null);
			if (documentId == null) {
				throw new RestException("The document access names no document of the portfolio: " + entry, 400);
			}
			WorkflPfDocAccess access = new WorkflPfDocAccess();
			access.setPortfolioId(portfolioId);
			access.setPortfolioStepId(step.getId());
			access.setDocumentId(documentId);
			access.setVisible(MapUtils.getBooleanOrNull(entry, "visible"));
			access.setSignable(MapUtils.getBooleanOrNull(entry, "signable"));
			insertEntity(dao, access, connection);
			accessMap.put(documentId, access);
		}
		return accessMap;
	}

	/**
	 * Stores a request step entry's settings on the portfolio step: its notes, and on each of its
	 * signers "informsigneratend" and "senddocuments" where given.
	 */
	protected void saveStepSettings(WorkflPfStep step, WorkflPortfolio portfolio, Map<String, Object> stepMap, Map<String, Long> docIds,
		List<Map<String, Object>> forms, Map<String, Object> request, boolean binaryDataCheckRequired, boolean adhoc, boolean fromRequest, boolean managed,
		RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		WorkflPfStep values = new WorkflPfStep();
		boolean changed = false;
		if (stepMap.get("welcomenote") != null) {
			values.setWelcomeNote(MapUtils.getString(stepMap, "welcomenote"));
			changed = true;
		}
		if (stepMap.get("uploadnote") != null) {
			values.setUploadNote(MapUtils.getString(stepMap, "uploadnote"));
			changed = true;
		}
		WorkflPfStep match = new WorkflPfStep();
		match.setId(step.getId());
		Boolean inform = MapUtils.getBooleanOrNull(stepMap, "informsigneratend");
		Boolean send = MapUtils.getBooleanOrNull(stepMap, "senddocuments");
		try {
			if (changed) {
				new WflPfStepDao(requestContext, getDaoSettings()).update(values, match, connection);
			}
			if (inform != null || send != null) {
				WflPfStepSigner signerValues = new WflPfStepSigner();
				signerValues.setInformSignerAtEnd(inform);
				signerValues.setSendDocuments(send);
				WflPfStepSigner signerMatch = new WflPfStepSigner();
				signerMatch.setPortfolioStepId(step.getId());
				new PortfolioStepSignerDao(requestContext, getDaoSettings()).update(signerValues, signerMatch, connection);
			}
		} catch (DatabaseException e) {
			throw serverErrorWithCauseException("Cannot store the settings of portfolio step " + step.getId(), e);
		}
	}

	/** The SecSign ID that a placeholder entry assigns ("username", "secsignid"), or null. */
	protected String getPlaceholderUserName(Map<String, Object> placeholder) {
		return MapUtils.getString(placeholder, "username", "secsignid");
	}

	/** The address that a placeholder entry assigns ("card", "email"), or null. */
	protected String getPlaceholderCard(Map<String, Object> placeholder) {
		return MapUtils.getString(placeholder, "card", "email");
	}

	/** The placeholder signer of the step with the name, or null. */
	private WflPfStepSigner findPlaceholderSigner(WorkflPfStep step, String placeholderName, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException {
		for (WflPfStepSigner signer : new PortfolioStepSignerDao(requestContext, getDaoSettings()).findByStep(step.getId(), step.getPortfolioId(), connection)) {
			if (new SignerType(signer).isPlaceholder() && placeholderName != null && placeholderName.equals(signer.getSignerName())) {
				return signer;
			}
		}
		return null;
	}

	/**
	 * A placeholder entry must name a placeholder of the step ("placeholder_name") and give a
	 * signer: a user by SecSign ID, or an external signer with a name and an address.
	 */
	protected void validatePlaceholder(WorkflPfStep step, Map<String, Object> placeholder, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		String name = MapUtils.getString(placeholder, "placeholder_name");
		if (findPlaceholderSigner(step, name, requestContext, connection) == null) {
			throw new RestException("The step with ID '" + step.getId() + "' has no placeholder '" + name + "'.", 400);
		}
		int type = SignerType.parseType(MapUtils.getString(placeholder, "signer_type"));
		if (type == 3) {
			if (!StringUtils.hasText(MapUtils.getString(placeholder, "name")) || !StringUtils.hasText(getPlaceholderCard(placeholder))) {
				throw new RestException("The external signer for placeholder '" + name + "' needs a name and an e-mail address.", 400);
			}
		} else if (type == 1 && !StringUtils.hasText(getPlaceholderUserName(placeholder))) {
			throw new RestException("The user for placeholder '" + name + "' needs a SecSign ID.", 400);
		} else if (type != 1 && type != 3) {
			throw new RestException("A placeholder takes a user or an external signer, not '" + placeholder.get("signer_type") + "'.", 400);
		}
	}

	/** Adds the assigned signer to the step, in place of the placeholder that it names. */
	protected void assignPlaceholder(WorkflPfStep step, Long portfolioId, PlaceholderAssignment assignment, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		WflPfStepSigner placeholder = findPlaceholderSigner(step, assignment.getPlaceholderName(), requestContext, connection);
		if (placeholder == null) {
			throw new RestException("The step with ID '" + step.getId() + "' has no placeholder '" + assignment.getPlaceholderName() + "'.", 400);
		}
		int type = SignerType.parseType(assignment.getSignerType());
		WflPfStepSigner signer = new WflPfStepSigner();
		signer.setPortfolioId(portfolioId);
		signer.setPortfolioStepId(step.getId());
		signer.setPlaceholderId(placeholder.getId());
		signer.setSignerType(type);
		signer.setTitle(assignment.getTitle());
		signer.setFirstName(assignment.getFirstName());
		signer.setLastName(assignment.getLastName());
		signer.setActive(Boolean.TRUE);
		signer.setNeedsInvitation(Boolean.TRUE);
		if (type == 3) {
			signer.setExternal(Boolean.TRUE);
			signer.setSignerName(assignment.getName());
			signer.setEmail(assignment.getCard());
			signer.setSessionKey(ExternSession.create());
		} else {
			signer.setSignerName(assignment.getUserName());
			signer.setSecSignIdName(assignment.getUserName());
			signer.setUserIdId(getSecSignId(assignment.getUserName(), requestContext, connection).getUserIdId());
		}
		insertEntity(new PortfolioStepSignerDao(requestContext, getDaoSettings()), signer, connection);
	}

	/**
	 * Fills the form instances of the portfolio's form documents with the request's
	 * "filledForms" (form ID → field values) and renders them into the documents again. The
	 * flags name the caller's path and change nothing here.
	 */
	protected void applyFilledForms(WorkflPortfolio portfolio, boolean adhoc, boolean managed, boolean fromTemplate, boolean binaryDataCheckRequired,
		Map<String, Object> filledForms, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		if (filledForms == null || filledForms.isEmpty()) {
			return;
		}
		FormInstanceDao formDao = new FormInstanceDao(requestContext, getDaoSettings());
		WorkflDocumentDao documentDao = new WorkflDocumentDao(requestContext, getDaoSettings());
		FormService formService = new FormService(requestContext, getDaoSettings());
		for (WorkflDocument document : documentDao.getDocuments(portfolio.getId(), false, connection)) {
			if (document.getFormInstanceId() == null) {
				continue;
			}
			welroren.forms.bo.FormInstance instance = formDao.findById(document.getFormInstanceId(), connection);
			Map<String, Object> values = instance == null ? null : MapUtils.getMap(filledForms, String.valueOf(instance.getFormId()));
			if (values == null) {
				continue;
			}
			formDao.setValues(instance, values, connection);
			try {
				documentDao.updateDocumentData(document.getId(), FormInstanceDao.toPdf(formDao.render(instance, this, serviceContext.getLocale(), formService, null, connection)).toByteArray(), connection);
			} catch (java.io.IOException | java.text.ParseException | PdfException e) {
				throw serverErrorWithCauseException("Cannot render form instance " + instance.getId(), e);
			}
		}
	}

	/** Sets the status of the portfolio; activatePortfolio stores it. */
	protected void setPortfolioStatus(WorkflPortfolio portfolio, int status) {
		portfolio.setStatusId(status);
	}

	/** An automatic seal position on the document, sized as the seal annotation of the org where it gives no size. */
	protected Map<String, Object> createAutoSealAnnotation(Map<String, Object> position, SigAnnotation template, RequestContext requestContext,
		Connection connection, WorkflDocument document) {
		Map<String, Object> annotation = new LinkedHashMap<>(position);
		annotation.put("documentid", document.getId());
		if (template != null) {
			annotation.putIfAbsent("width", template.getWidth());
			annotation.putIfAbsent("height", template.getHeight());
			annotation.put("signtypeid", template.getSignTypeId());
		}
		annotation.values().removeIf(java.util.Objects::isNull);
		return annotation;
	}

	/** The portfolio is ready: its current step is its first one, and its status is stored. */
	protected void activatePortfolio(WorkflPortfolio portfolio, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		List<WorkflPfStep> steps = new WflPfStepDao(requestContext, getDaoSettings()).findByPortfolioId(portfolio.getId(), connection);
		WorkflPortfolio values = new WorkflPortfolio();
		values.setCurrentStepId(steps.isEmpty() ? null : steps.get(0).getId());
		values.setStatusId(portfolio.getStatusId());
		values.setDateModified(new Date());
		WorkflPortfolio match = new WorkflPortfolio();
		match.setId(portfolio.getId());
		try {
			new PortfolioFinder(requestContext, getDaoSettings()).update(values, match, connection);
		} catch (DatabaseException e) {
			throw serverErrorWithCauseException("Cannot activate portfolio " + portfolio.getId(), e);
		}
		portfolio.setCurrentStepId(values.getCurrentStepId());
	}

	/**
	 * Starts the prepared portfolio: links the form documents that the request's "forms" entries
	 * name ("workflowdocumentid", "forminstanceid"), and marks it started now.
	 */
	protected void startPortfolio(Long portfolioId, List<Map<String, Object>> forms, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		WorkflDocumentDao documentDao = new WorkflDocumentDao(requestContext, getDaoSettings());
		for (Map<String, Object> form : forms) {
			Long documentId = MapUtils.getLong(form, "workflowdocumentid");
			Long instanceId = MapUtils.getLong(form, "forminstanceid");
			if (documentId != null && instanceId != null) {
				documentDao.setFormInstance(documentId, instanceId, connection);
			}
		}
		WorkflPortfolio values = new WorkflPortfolio();
		values.setStatusId(STATUS_STARTED);
		values.setDateStarted(new Date());
		WorkflPortfolio match = new WorkflPortfolio();
		match.setId(portfolioId);
		try {
			new PortfolioFinder(requestContext, getDaoSettings()).update(values, match, connection);
		} catch (DatabaseException e) {
			throw serverErrorWithCauseException("Cannot start portfolio " + portfolioId, e);
		}
	}

	/** Invites the signer now, whatever step it signs in. */
	protected void inviteParallel(WflPfStepSigner signer, Long portfolioId, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		WorkflPortfolio portfolio = fetchPortfolio(portfolioId, false, requestContext, connection);
		new WorkflowMailer(getWorkflowConf(getOrgId(), requestContext, connection), session).informSigner(signer, portfolio, requestContext, connection);
	}

	/** Invites the signer only when it signs in the portfolio's current step. */
	protected void inviteSingle(WflPfStepSigner signer, Long portfolioId, RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException {
		WorkflPortfolio portfolio = fetchPortfolio(portfolioId, false, requestContext, connection);
		if (portfolio.getCurrentStepId() != null && portfolio.getCurrentStepId().equals(signer.getPortfolioStepId())) {
			new WorkflowMailer(getWorkflowConf(getOrgId(), requestContext, connection), session).informSigner(signer, portfolio, requestContext, connection);
		}
	}

	private void insertEntity(AbstractDao<?> dao, Entity entity, Connection connection) throws SQLException, ServiceException, RestException {
		try {
			dao.insert(entity, connection);
		} catch (FieldValidationException e) {
			throw new RestException("Cannot store " + entity.getClass().getSimpleName() + ": " + e.getMessage(), 400);
		}
	}
}
