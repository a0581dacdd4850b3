package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioExporter {

/**
 * Filters a list of documents of a given portfolio (usually a selection was made by the user).
 * The filter may exclude unsignable or invisible documents in the workflow portfolio or workflow portfolio step.
 * 
 * @param patternParts Can be <code>null</code> or empty
 * @param portfolio
 * @param stepId
 * @param visibleOnly
 * @param signableOnly
 * @param context
 * @param con
 * @return A filtered list of PatternPart where non-visible (depending on <code>visibleOnly</code>) and/or
 * 		non-signable (depending on <code>signableOnly</code>) documents are excluded.
 * @throws SQLException
 * @throws ServiceException
 * @see #filterDocuments(List, WorkflPortfolio, Long, boolean, boolean, boolean, RequestContext, Connection)
 */
public static List<? extends PatternPart> filterDocuments(List<? extends PatternPart> patternParts, WorkflPortfolio portfolio,
		Long stepId, boolean visibleOnly, boolean signableOnly, RequestContext context, Connection con) throws SQLException, ServiceException {
	return filterDocuments(patternParts, portfolio, stepId, visibleOnly, signableOnly, true, context, con);
}

/**
 * Filters a list of documents of a given portfolio (usually a selection was made by the user).
 * The filter may exclude unsignable or invisible documents in the workflow portfolio or workflow portfolio step.
 * 
 * @param patternParts Can be <code>null</code> or empty
 * @param portfolio
 * @param stepId
 * @param visibleOnly
 * @param signableOnly
 * @param skipMobileSignatures
 * @param context
 * @param con
 * @return A filtered list of PatternPart where non-visible (depending on <code>visibleOnly</code>) and/or
 *         non-signable (depending on <code>signableOnly</code>) documents are excluded.
 * @throws SQLException
 * @throws ServiceException
 */
public static List<? extends PatternPart> filterDocuments(List<? extends PatternPart> patternParts, WorkflPortfolio portfolio,
		Long stepId, boolean visibleOnly, boolean signableOnly, boolean skipMobileSignatures, RequestContext context, Connection con)
		throws SQLException, ServiceException {

	if (patternParts == null || patternParts.isEmpty()) {
		return Collections.<PatternPart> emptyList();
	}
	Log.debug("Filter " + patternParts.size() + " documents in portfolio with ID " + portfolio.getId() +
			" and workflow portfolio step with ID " + stepId +
			" for visibleOnly=" + visibleOnly + " and signableOnly=" + signableOnly);

	// With both flags off, the same list instance is returned, including any null elements. The
	// filtered path drops nulls.
	if (!visibleOnly && !signableOnly) {
		// filtering is not requested
		return patternParts;
	}

	WorkflDocPatternDao patternService = new WorkflDocPatternDao(context, null);
	Map<Long, WorkflDocPattern> patternCache = new HashMap<Long, WorkflDocPattern>();
	boolean stepRestricted = false;
	// Pattern restrictions are checked only when mobile signatures are skipped and a step is
	// given. The default overload passes true, so there the step signers decide.
	if(skipMobileSignatures && stepId != null) {
		stepRestricted = isStepRestricted(portfolio, stepId, context, con);
	}

	List<PatternPart> results = new ArrayList<PatternPart>();
	for (PatternPart docPart : patternParts) {
		if (docPart == null) {
			continue;
		}

		Log.debug("Check document '" + docPart.getName() + "' in portfolio with ID " + portfolio.getId() +
				" and workflow portfolio step with ID " + stepId);

		// Check the pattern
		if (stepRestricted && docPart.getPatternId() != null) {
			WorkflDocPattern pat = patternCache.get(docPart.getPatternId());
			if (pat == null) {
				pat = patternService.findById(docPart.getPatternId(), con);
				// The cache key is the loaded pattern's ID, and findPattern must return a pattern
				// for every referenced ID. A null result fails on pat.getId().
				patternCache.put(pat.getId(), pat);
			}

			if (stepRestricted) {
				// Check visibility/access to the given workflow step (of the pattern)
				if ((signableOnly && !pat.isSignable()) || (visibleOnly && !pat.isVisible())) {
					continue;
				}
			}
		}

		if (signableOnly && !docPart.isSignable()) {
			continue;
		}

		WorkflPfDocAccess docAccess = docPart.getAccess(stepId);
		if (docAccess != null) {
			// An access entry counts only if it belongs to this very document. For visibleOnly, a
			// signable entry also counts as visible. For signableOnly, the entry must be signable.
			if (docAccess.getDocId() != null && docAccess.getDocId().equals(docPart.getDocId())) {
				// the access entry refers to this document
				if (((visibleOnly && (!docAccess.isVisible() && !docAccess.isSignable())) || (signableOnly && !docAccess.isSignable()))) {
					continue;
				}
			}
		}
		results.add(docPart);
	}
	return results;
}

/**
 * Filter document IDs of a given portfolio (usually a selection was made by the user). The
 * filter can exclude unsignable and invisible documents in the workflow portfolio/workflow
 * portfolio step.
 * 
 * @param portfolio
 * @param stepId 
 * @param docIds Document IDs
 * @param visibleOnly
 * @param signableOnly
 * @param restSession Without a session or with an ExternHashHolder session the pattern restrictions are always applied
 * @param context
 * @param con
 * @return A list of document IDs of PatternPart where non-visible (depending on
 *         <code>visibleOnly</code>) and/or non-signable (depending on <code>signableOnly</code>)
 *         documents are excluded.
 * @throws SQLException
 * @throws RestException
 * @throws ServiceException
 * @see #filterDocuments(List, WorkflPortfolio, Long, boolean, boolean, boolean, RequestContext, Connection)
 */
public static List<Long> filterDocumentIds(WorkflPortfolio portfolio, Long stepId, List<Long> docIds, boolean visibleOnly,
		boolean signableOnly, AbstractServerSession restSession, RequestContext context, Connection con) throws SQLException,
		RestException, ServiceException {
	if (docIds == null) {
		return Collections.<Long> emptyList();
	}

	Log.debug("Filter " + docIds.size() + " documents in portfolio with ID " + portfolio.getId() +
			" and workflow portfolio step with ID " + stepId +
			" for visibleOnly=" + visibleOnly + " and signableOnly=" + signableOnly);

	if (!visibleOnly && !signableOnly) {
		// filtering is not requested
		return docIds;
	}

	// External sessions (or no session) are always restricted to the pattern settings
	boolean stepRestricted = isStepRestricted(portfolio, stepId, context, con);
	// Without a session, or with an ExternHashHolder session, pattern restrictions always apply,
	// even if the step has no signers.
	if(restSession == null || restSession instanceof ExternHashHolder) {
		stepRestricted = true;
	}
	
	WorkflDocPatternDao patternService = new WorkflDocPatternDao(context, null);
	Map<Long, WorkflDocPattern> patternCache = new HashMap<Long, WorkflDocPattern>();

	WorkflDocumentDao documentDao = new WorkflDocumentDao(context, null);
	// Loaded without visibility filtering, so hidden documents can still be looked up and then
	// filtered by the rules below. An empty docIds list still reaches this load and gets the 500
	// if the portfolio has no documents.
	List<? extends PatternPart> patternParts = documentDao.getDocuments(portfolio.getId(), false, con);
	if (CollectionHelpers.isEmpty(patternParts)) {
		throw new RestException("The portfolio with the ID '" + portfolio.getId() + "' dows not have any documents.",
				500);
	}

	// create map dokument-id -> document
	Map<Long, PatternPart> portfolioDocuments = patternParts.stream().collect(
			Collectors.toMap(part -> ((Entity) part).getId(), Function.identity()));

	List<Long> results = new ArrayList<Long>();
	for (Long docId : docIds) {
		// Every requested ID must belong to this portfolio. One foreign ID rejects the whole
		// request with 403 instead of being filtered out.
		if (!portfolioDocuments.containsKey(docId)) {
			throw new RestException("Filtered a document with ID '" + docId +
					"' which does not belong to the portfolio with ID '" + portfolio.getId() + "'.",
					403);
		}

		PatternPart docPart = portfolioDocuments.get(docId);

		Log.debug("Check document '" + docPart.getName() + "' (docId " + docId + ") in portfolio with ID " + portfolio.getId() +
				" and workflow portfolio step with ID " + stepId);

		// Check the pattern
		if (stepRestricted && docPart.getPatternId() != null) {
			WorkflDocPattern pat = patternCache.get(docPart.getPatternId());
			if (pat == null) {
				pat = patternService.findById(docPart.getPatternId(), con);
				patternCache.put(pat.getId(), pat);
			}

			if (stepRestricted) {
				// Check visibility/access to the given workflow step (of the pattern)
				if ((signableOnly && !pat.isSignable()) || (visibleOnly && !pat.isVisible())) {
					continue;
				}
			}
		}

		if (signableOnly && !docPart.isSignable()) {
			continue;
		}

		WorkflPfDocAccess docAccess = docPart.getAccess(stepId);
		if (docAccess != null) {
			if (docAccess.getDocId() != null && docAccess.getDocId().equals(docPart.getDocId())) {
				// the access entry refers to this document
				if (((visibleOnly && (!docAccess.isVisible() && !docAccess.isSignable())) || (signableOnly && !docAccess.isSignable()))) {
					continue;
				}
			}
		}
		results.add(docPart.getDocId());
	}
	return results;
}

/**
 * Filters the given documents once for the step of each of the <code>signers</code> that matches <code>signerToSkip</code>.
 * 
 * @param portfolio
 * @param patternParts
 * @param signerToSkip
 * @param signers
 * @param visibleOnly Only return documents which are visible for the signing steps
 * @param signableOnly
 * @param context
 * @param con
 * @return The filtered list of patternParts, or <code>patternParts</code> itself if no signer is given.
 * @throws SQLException
 * @throws ServiceException
 */
public static List<? extends PatternPart> filterDocumentsBySigners(WorkflPortfolio portfolio, List<? extends PatternPart> patternParts, WflPfStepSigner signerToSkip,
		List<WflPfStepSigner> signers, boolean visibleOnly, boolean signableOnly, RequestContext context, Connection con) throws SQLException, ServiceException {

	if (signerToSkip == null || signers == null || signers.isEmpty()) {
		return patternParts;
	}

	// Each matching signer's step filters the result of the previous one, so a document survives
	// only if it passes every matching step. If no signer matches, an unfiltered copy is returned.
	List<PatternPart> res = new ArrayList<PatternPart>(patternParts);
	
	for (WflPfStepSigner signer : signers) {
		if (signerToSkip.matches(signer)) {
			List<? extends PatternPart> signerParts = filterDocuments(res, portfolio, signer.getStepId(), visibleOnly, signableOnly, context, con);
			// filterDocuments returns ArrayLists here because the flags are never both off when a
			// signer matches.
			res = (List<PatternPart>) signerParts;
		}
	}
	return res;
}

/**
 * Returns IDs of all documents in the given <code>portfolio</code> which are visible with respect to the given <code>signer</code>.
 * 
 * @param portfolio
 * @param signer
 * @param context
 * @param con
 * @return A set of IDs of documents which are visible in the given <code>portfolio</code> for the given <code>signer</code>
 * @throws SQLException
 * @throws ServiceException
 */
public static Set<Long> getSignableDocumentIds(WorkflPortfolio portfolio, WflPfStepSigner signer, RequestContext context, Connection con) throws SQLException, ServiceException {
	List<WflPfStepSigner> allSigners = new PortfolioStepSignerDao(context, null).findSigners(portfolio.getId(), con);
	List<? extends PatternPart> patternParts = new WorkflDocumentDao(context, null).getDocuments(portfolio.getId(), true, con);
	// Filters by visibility only (visibleOnly true, signableOnly false), as the Javadoc says,
	// despite the method name.
	patternParts = filterDocumentsBySigners(portfolio, patternParts, signer, allSigners, true, false, context, con);
	Set<Long> result = new HashSet<>();
	if (patternParts != null) {
		for (PatternPart patternPart : patternParts) {
			if (patternPart != null) {
				result.add(patternPart.getDocId());
			}
		}
	}
	return result;
}

/**
 * Documents in the workflow portfolio step of a portfolio are restricted if at least one signer 
 * is defined for this step.
 * 
 * @param portfolio
 * @param stepId
 * @param context
 * @param con
 * @return <code>true</code> if the portfolio is restricted for the given workflow step.
 * @throws ServiceException
 * @throws SQLException
 */
private static boolean isStepRestricted(WorkflPortfolio portfolio, Long stepId, RequestContext context, Connection con)
		throws ServiceException, SQLException {

	// A step counts as restricted as soon as one signer is defined for it in this portfolio.
	return new PortfolioStepSignerDao(context, null).hasStepSigner(stepId, portfolio.getId(), con);
}

/**
 * @param patternParts
 * @return The list contains the displayName if existing or else the documentName for the given list items.
 */
public static List<String> getDocumentNames(List<? extends PatternPart> patternParts) {
	if (patternParts == null) {
		return null;
	}
	List<String> names = new ArrayList<String>(patternParts.size());
	for (PatternPart part : patternParts) {
		if (part != null) {
			if (StringUtils.isEmpty(part.getDisplayName())) {
				names.add(part.getName());
			}
			else {
				names.add(part.getDisplayName());
			}
		}
	}
	return names;
}

/**
 * @param userIdId
 * @param context
 * @param con
 * @return A human readable String of the given userId, consisting of the space separated list of non-empty values of title, first name and last name
 *         or of the given userId if all of title, first name and last name are empty.
 * @throws SQLException
 * @throws RestException
 * @throws ServiceException
 */
public static String getUserDisplayName(Long userIdId, RequestContext context, Connection con) throws SQLException, RestException, ServiceException {
	if (userIdId == null) {
		return "(userIdId is null)";
	}
	StringBuilder userName = new StringBuilder();

	UserId userId = new DataPermissionChecker(context, null).findUserId(userIdId, con);
	if (userId == null) {
		throw new RestException("No userId found for ID '" + userIdId + "'.", 500);
	}
	// Type 4 shows the PIN account's display name. A missing PIN is created and stored on the
	// UserId as a side effect of building a name.
	if (userId.getUserIdTypeId().intValue() == 4) {
		if (userId.getPin() == null) {
			userId.setPin(new PinAccountService(context, null).createPin(userId.getId(), userId.getOrgId(), con));
		}
		userName.append(userId.getPin().getDisplayName());
	}
	else if (userId.getUserIdTypeId().intValue() == 17) {
		// Type 17 builds the name from the ID profile. It falls back to the SecSign user name if
		// the profile has no name parts, and to the UserId's string form if no SecSignID exists.
		SecSignID secSignId = new SecSignIdDao(context, null).findByUserId(userIdId, con);
		if (secSignId != null) {
			IdProfile idProfile = new IdProfileDao(context, null).findProfile(userIdId, con);
			if (StringUtils.isNotEmpty(idProfile.getTitle())) {
				userName.append(idProfile.getTitle());
			}
			if (StringUtils.isNotEmpty(idProfile.getFirstName())) {
				if (userName.length() > 0) {
					userName.append(" ");
				}
				userName.append(idProfile.getFirstName());
			}
			if (StringUtils.isNotEmpty(idProfile.getLastName())) {
				if (userName.length() > 0) {
					userName.append(" ");
				}
				userName.append(idProfile.getLastName());
			}
			if (userName.length() < 1) {
				userName.append(secSignId.getUserName());
			}
		}
		else {
			userName.append(userId);
		}
	}
	else {
		// Joins title, first and last name with single spaces and skips empty parts. For example,
		// an empty title with "Anna" and "Berg" gives "Anna Berg".
		Person person = new PersonDao(context, null).findPerson(userId.getPersonId(), con);
		userId.setPerson(person);

		if (StringUtils.isNotEmpty(person.getTitle())) {
			userName.append(person.getTitle());
		}

		if (StringUtils.isNotEmpty(person.getFirstName())) {
			if (userName.length() > 0) {
				userName.append(" ");
			}
			userName.append(person.getFirstName());
		}

		if (StringUtils.isNotEmpty(person.getLastName())) {
			if (userName.length() > 0) {
				userName.append(" ");
			}
			userName.append(person.getLastName());
		}

		if (userName.length() < 1) {
			userName.append(userId);
		}
	}
	return userName.toString();
}

/**
 * @param workflStepSigner
 * @param context
 * @param con
 * @return A human readable String of the given workflStepSigner, consisting of the space separated list of non-empty values of title, first name and last name,
 *         else the signer's e-mail address if not empty, else the result of the workflStepSigner's toString method.
 */
public static String getSignerDisplayName(WorkflStepSigner workflStepSigner, RequestContext context, Connection con) {
	if (workflStepSigner == null) {
		return "(workflStepSigner is null)";
	}
	StringBuilder signerName = new StringBuilder();

	if (StringUtils.isNotEmpty(workflStepSigner.getTitle())) {
		signerName.append(workflStepSigner.getTitle());
	}
	if (StringUtils.isNotEmpty(workflStepSigner.getFirstName())) {
		if (signerName.length() > 0) {
			signerName.append(" ");
		}
		signerName.append(workflStepSigner.getFirstName());
	}
	if (StringUtils.isNotEmpty(workflStepSigner.getLastName())) {
		if (signerName.length() > 0) {
			signerName.append(" ");
		}
		signerName.append(workflStepSigner.getLastName());
	}
	// The e-mail is used only when no name part exists, so the separator check inside never adds a
	// space.
	if (signerName.length() < 1 && StringUtils.isNotEmpty(workflStepSigner.getEmail())) {
		if (signerName.length() > 0) {
			signerName.append(" ");
		}
		signerName.append(workflStepSigner.getEmail());
	}
	if (signerName.length() < 1) {
		signerName.append(workflStepSigner);
	}
	return signerName.toString();
}

public static String escapeFileName(String docName) throws ServiceException {
	if (docName == null) {
		throw new ServiceException("Cannot escape characters in document name. Document name is null.");
	}
	// Replaces each listed character, including space, with "_" and keeps dots and letters. For
	// example, "a b/c?.pdf" becomes "a_b_c_.pdf".
	return docName.replaceAll("[/#%§&{}\\\\<>*?$!'\":+`´\\^|=@ ]", "_");
}

public static String escapePathSeparators(String docName) throws ServiceException {
	if (docName == null) {
		throw new ServiceException("Cannot escape path separators in document name. Document name is null.");
	}
	// Only "/" and "\" are replaced. Other characters stay, so entry names never contain directory
	// parts.
	return docName.replaceAll("[/\\\\]", "_");
}

/**
 * Returns a ZIP file of all documents of a workflow portfolio with ID workflPortfolioId.
 * If only one entry is collected, then this entry is returned instead of the ZIP-file,
 * if the <code>sendIfOnly</code> flag is <strong><code>true</code></strong>.
 * Unsafe file name characters are replaced.
 * 
 * @param workflPortfolioId
 * @param workflPortfolioStepId Can be <code>null</code>.
 * @param workflowSigner
 * @param reports It maps documents IDs to their generated reports. Can be <code>null</code>.
 * @param addOnlyVisibleDocuments
 * @param addDocuments
 * @param addSignatures
 * @param addReports
 * @param addWorkflowProtocol 
 * @param sendIfOnly 
 * @param addedDocuments 
 * @param context
 * @param con
 * @return A HttpResponse instance with a byte array and the filename of the ZIP file.
 * @throws RestException If the portfolio has no documents or if nothing is requested.
 * @see #createPortfolioZipWithOptions(Long, Long, WflPfStepSigner, Map, boolean, boolean, boolean, boolean, boolean, boolean, boolean, Set, RequestContext, Connection)
 */
public static HttpResponse createPortfolioZip(Long workflPortfolioId, Long workflPortfolioStepId, WflPfStepSigner workflowSigner, Map<Long, HttpResponse> reports,
		boolean addOnlyVisibleDocuments, boolean addDocuments, boolean addSignatures, boolean addReports, boolean addWorkflowProtocol, boolean sendIfOnly,
		Set<DocumentEntryKey<Long, String, ZipEntryType>> addedDocuments, RequestContext context, Connection con) throws RestException {
	return createPortfolioZipWithOptions(workflPortfolioId, workflPortfolioStepId, workflowSigner, reports, addOnlyVisibleDocuments, addDocuments, addSignatures, addReports, addWorkflowProtocol, sendIfOnly, true, addedDocuments, context, con);
}

/**
 * The portfolio's documents, signatures, verification reports and protocol, as the flags ask, for a
 * mail attachment (see createPortfolioZip). The mail's placeholders take no part in it.
 */
public static HttpResponse exportAttachment(Long workflPortfolioId, Long workflPortfolioStepId, WflPfStepSigner workflowSigner, Map<String, String> placeholders,
		boolean addOnlyVisibleDocuments, boolean addDocuments, boolean addSignatures, boolean addReports, boolean addWorkflowProtocol, boolean sendIfOnly,
		Set<DocumentEntryKey<Long, String, ZipEntryType>> addedDocuments, RequestContext context, Connection con) throws RestException {
	return createPortfolioZip(workflPortfolioId, workflPortfolioStepId, workflowSigner, null, addOnlyVisibleDocuments, addDocuments, addSignatures,
			addReports, addWorkflowProtocol, sendIfOnly, addedDocuments, context, con);
}

/**
 * Reads the documents (or their revisions) of the portfolio and creates the ZIP file from them.
 * 
 * @param workflPortfolioId
 * @param workflPortfolioStepId
 * @param workflowSigner
 * @param reports
 * @param addOnlyVisibleDocuments
 * @param addDocuments
 * @param addSignatures
 * @param addReports
 * @param addWorkflowProtocol
 * @param sendIfOnly
 * @param replaceUnsafeFilenameChars
 * @param addedDocumentsToZip
 * @param context
 * @param con
 * @return A HttpResponse instance of the ZIP file or of the only entry.
 * @throws RestException
 */
public static HttpResponse createPortfolioZipWithOptions(Long workflPortfolioId, Long workflPortfolioStepId, WflPfStepSigner workflowSigner, Map<Long, HttpResponse> reports,
		boolean addOnlyVisibleDocuments, boolean addDocuments, boolean addSignatures, boolean addReports, boolean addWorkflowProtocol, boolean sendIfOnly,
		boolean replaceUnsafeFilenameChars, Set<DocumentEntryKey<Long, String, ZipEntryType>> addedDocumentsToZip, RequestContext context, Connection con)
		throws RestException {
	try {
		Log.debug("Create zip from portfolio with ID '" + workflPortfolioId + "' with settings: filterDocumentsOnVisibility=" + addOnlyVisibleDocuments +
				", addDocumentsToZip=" + addDocuments + ", addSignaturesToZip=" + addSignatures + ", addVerificationReport=" + addReports +
				", addWorkflowProtocol=" + addWorkflowProtocol + ", sendDocDirectlyIfOnlyOneDoc=" + sendIfOnly +
				", replaceUnsafeFilenameChars=" + replaceUnsafeFilenameChars);
		WorkflowRevisionDocDao revisionDocDao = new WorkflowRevisionDocDao(context, null);
		WorkflDocumentDao docDao = new WorkflDocumentDao(context, null);

		// Revisions and documents are always read with visibility filtering on, whatever
		// addOnlyVisibleDocuments says. The flag only controls the step filtering in
		// buildZipFromDocuments.
		boolean filterDocumentsOnVisibility = true;
		List<? extends PatternPart> allRevDocuments = revisionDocDao.findByPortfolio(workflPortfolioId, filterDocumentsOnVisibility, true, con);
		List<? extends PatternPart> allDocuments = docDao.getDocuments(workflPortfolioId, filterDocumentsOnVisibility, con);

		List<? extends PatternPart> patternParts;
		if (CollectionHelpers.isEmpty(allDocuments)) {
			throw new RestException("Cannot create zip from portfolio with ID '" + workflPortfolioId + "'. The portfolio does not have any workflow documents.");
		}
		else if (allRevDocuments.isEmpty()) {
			// no revisions exist, take the current documents
			patternParts = allDocuments;
		}
		else {
			// copy the pattern references of the current documents to their revisions
			Map<Long, Long> patternIdMap = new HashMap<Long, Long>();
			for (PatternPart docPart : allDocuments) {
				if (docPart != null && docPart.getPatternId() != null) {
					patternIdMap.put(docPart.getDocId(), docPart.getPatternId());
				}
			}
			for (PatternPart revDoc : allRevDocuments) {
				if (revDoc == null) {
					continue;
				}
				Long patternId = patternIdMap.get(revDoc.getDocId());
				if (patternId != null) {
					revDoc.setPatternId(patternId);
				}
			}
			patternParts = allRevDocuments;
		}
		// The map is created here so generated reports get cached and added. With a null map
		// passed directly to buildZipFromDocuments, generated reports are neither cached nor
		// written to the ZIP.
		if (reports == null) {
			reports = new HashMap<Long, HttpResponse>();
		}
		return buildZipFromDocuments(workflPortfolioId, workflPortfolioStepId, workflowSigner, patternParts, reports, addOnlyVisibleDocuments,
				addDocuments, addSignatures, addReports, addWorkflowProtocol, sendIfOnly, replaceUnsafeFilenameChars, addedDocumentsToZip, context, con);
	}
	catch (ServiceException | SQLException e) {
		Log.error(e);
		throw new RestException("Cannot create zip from the portfolio with ID '" + workflPortfolioId + "'", e);
	}
}

/**
 * This method creates a zip file with the given workflDocuments. In contrast to
 * {@link #createPortfolioZipWithOptions(Long, Long, WflPfStepSigner, Map, boolean, boolean, boolean, boolean, boolean, boolean, boolean, Set, RequestContext, Connection)},
 * this one does NOT read the documents from the database.
 * 
 * @param workflPortfolioId
 * @param workflPortfolioStepId
 * @param workflDocuments
 * @param replaceUnsafeFilenameChars
 * @param addedDocuments 
 * @param context
 * @param con
 * @return A created HttpResponse instance for a ZIP file of the visible and signable <code>workflDocuments</code>
 * @throws RestException
 */
public static HttpResponse createZipFromDocuments(Long workflPortfolioId, Long workflPortfolioStepId, List<? extends PatternPart> workflDocuments,
		boolean replaceUnsafeFilenameChars, Set<DocumentEntryKey<Long, String, ZipEntryType>> addedDocuments, RequestContext context, Connection con)
		throws RestException {
	try {
		WorkflPortfolio workflowPortfolio = getWorkflPortfolio(workflPortfolioId, context, con);
		List<? extends PatternPart> documents = filterDocuments(workflDocuments, workflowPortfolio, workflPortfolioStepId, true, true, context, con);
		// it is possible that a workflow step does not contain any signable docs
		// in this case still return the zip file.

		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteOutputStream);

		Set<String> usedZipEntryNames = new HashSet<String>();
		Integer zipSubFolderIndex = null;

		for (PatternPart docPart : documents) {
			if (docPart == null) {
				continue;
			}
			String docName = StringUtils.isEmpty(docPart.getDisplayName()) ? docPart.getName() : docPart.getDisplayName();
			// The index returned for one entry is passed to the next document. Every following
			// entry keeps the last collision suffix until an entry needs none, which resets it to
			// null.
			if (docPart.getDocBytes() != null) {
				zipSubFolderIndex = addUniqueZipEntry(zipOutputStream, docName, docPart.getDocBytes(), zipSubFolderIndex, usedZipEntryNames,
						replaceUnsafeFilenameChars);
				// These entries are recorded with type SIGNATURE even though docBytes are written.
				addedDocuments.add(new DocumentEntryKey<>(((Entity) docPart).getId(), docName, ZipEntryType.SIGNATURE));
			}
		}
		zipOutputStream.flush();
		zipOutputStream.finish();
		zipOutputStream.close();
		byte[] bytes = byteOutputStream.toByteArray();
		byteOutputStream.close();

		String fileName;
		WorkflowConf workflowConfiguration = new WorkflowConfLoader(context, null).load(workflowPortfolio.getWorkflowConfId(), con);
		if (workflowConfiguration.isPortfolioNameAsZipName()) {
			fileName = escapeFileName(workflowPortfolio.getName() + ".zip");
		}
		else {
			fileName = "signatureportal-portfolio-" + workflPortfolioId + ".zip";
		}
		return new HttpResponse(bytes, fileName);
	}
	catch (Exception e) {
		Log.error(e);
		throw new RestException("Cannot create zip from workflow document list of the portfolio with ID '" +
				workflPortfolioId + "'", e);
	}
}

public static HttpResponse buildZipFromDocuments(Long workflPortfolioId, Long workflPortfolioStepId, WflPfStepSigner workflowSigner,
		List<? extends PatternPart> patternParts, Map<Long, HttpResponse> reports, boolean filterDocumentsOnVisibility, boolean addDocuments,
		boolean addSignatures, boolean addReports, boolean addWorkflowProtocol, boolean sendIfOnly, boolean replaceUnsafeFileNameCharacters,
        Set<DocumentEntryKey<Long, String, ZipEntryType>> addedDocuments, RequestContext context, Connection con) throws RestException {
	if (CollectionHelpers.isEmpty(patternParts)) {
		throw new RestException("Cannot create zip from portfolio with ID '" + workflPortfolioId
				+ "'. The portfolio does not have any workflow documents.");
	}

	// At least one content flag must be set. Otherwise collectZipEntries could only add upload
	// documents.
	if (!addReports && !addWorkflowProtocol && !addDocuments && !addSignatures) {
		// Guarding against programming errors.
		throw new RestException("Cannot create zip from portfolio with ID '" + workflPortfolioId + "'. No documents and reports are requested.");
	}

	try {
		WorkflPortfolio workflowPortfolio = getWorkflPortfolio(workflPortfolioId, context, con);
		WorkflowConf workflowConfiguration = new WorkflowConfLoader(context, null).load(workflowPortfolio.getWorkflowConfId(), con);
		WorkflProtConf workflProtConf = new WorkflProtConfService(context, null).load(workflowPortfolio.getWorkflowConfId(), con);

		List<? extends PatternPart> documents;
		if (filterDocumentsOnVisibility) {
			// remove all non visible documents
			documents = filterDocuments(patternParts, workflowPortfolio, workflPortfolioStepId, true, false, context, con);
		}
		else {
			documents = patternParts;
		}

		// collect all entries first
		Map<ZipEntryData, Long> zipEntryDataInfo = collectZipEntries(documents, workflowPortfolio, workflowSigner, workflPortfolioStepId, addDocuments, addSignatures,
				addReports, addWorkflowProtocol, filterDocumentsOnVisibility, reports, workflowConfiguration, workflProtConf, context, con);

		// This can still happen with flags set, for example when no document has bytes and no
		// protocol or upload exists.
		if (zipEntryDataInfo.isEmpty()) {
			// guarding against programming errors
			throw new RestException("Cannot create zip from portfolio with ID '" + workflPortfolioId + "'. No documents and reports are requested.");
		}

		// A single collected entry is returned unzipped under its collected name. That name does
		// not pass through escapeFileName or escapePathSeparators.
		if (zipEntryDataInfo.size() == 1 && sendIfOnly) {
			// send document directly instead of creating a zip ...
			ZipEntryData data = zipEntryDataInfo.keySet().iterator().next();
			addedDocuments.add(new DocumentEntryKey<>(zipEntryDataInfo.get(data), data.getName(), data.getType()));
			return new HttpResponse(data.getBytes(), data.getName());
		}

		// otherwise create the zip
		Log.info("Create zipped portfolio with " + zipEntryDataInfo.size() + " documents.");
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteOutputStream);

		Set<String> usedZipEntryNames = new HashSet<String>();
		// Maps a document ID to the suffix index produced for one of its entries. Later entries of
		// the same document reuse it, so a document's report, original and signature end up with
		// the same "(n)" suffix. Protocol and upload entries have a null ID and never share an
		// index.
		Map<Long, Integer> indizes = new HashMap<>();

		for (Map.Entry<ZipEntryData, Long> entry : zipEntryDataInfo.entrySet()) {
			Object subFolderIndex = null;
			if (entry.getValue() != null && indizes.get(entry.getValue()) != null) {
				subFolderIndex = indizes.get(entry.getValue());
			}
			Integer index = addUniqueZipEntry(zipOutputStream, entry.getKey().getName(), entry.getKey().getBytes(), subFolderIndex, usedZipEntryNames,
					replaceUnsafeFileNameCharacters);
			addedDocuments.add(new DocumentEntryKey<>(entry.getValue(), entry.getKey().getName(), entry.getKey().getType()));
			// An entry that needed no new index returns null, and that null also overwrites a
			// stored index. The next entry of the same document then starts without a suffix.
			if (entry.getValue() != null && !Objects.equals(indizes.get(entry.getValue()), index)) {
				indizes.put(entry.getValue(), index);
			}
		}
		zipOutputStream.flush();
		// finish() writes the ZIP central directory. The bytes must be taken only after it, or the
		// archive is incomplete.
		zipOutputStream.finish();
		zipOutputStream.close();
		byte[] bytes = byteOutputStream.toByteArray();
		byteOutputStream.close();

		String fileName;
		if (workflowConfiguration.isPortfolioNameAsZipName()) {
			fileName = escapeFileName(workflowPortfolio.getName() + ".zip");
		}
		else {
			fileName = "signatureportal-portfolio-" + workflPortfolioId + ".zip";
		}
		return new HttpResponse(bytes, fileName);
	}
	catch (Exception e) {
		Log.error(e);
		throw new RestException("Cannot create zip from workflow document list of the portfolio with ID '" + workflPortfolioId + "'", e);
	}
}

private static Map<ZipEntryData, Long> collectZipEntries(List<? extends PatternPart> docParts, WorkflPortfolio workflowPortfolio, WflPfStepSigner workflowSigner, Long workflPortfolioStepId, boolean addDocuments, boolean addSignatures, boolean addReports, boolean addWorkflowProtocol, boolean onlyVisibleDocuments, Map<Long, HttpResponse> reports, WorkflowConf workflowConfiguration, WorkflProtConf workflProtConf, RequestContext context, Connection con) throws RestException, ServiceException, SQLException {

	// ZipEntryData does not override equals or hashCode, so every put adds a new key by identity
	// and nothing is ever replaced. HashMap iteration order is not collection order, so the order
	// of entries in the ZIP, and which entry of a document gets a suffix first, can vary.
	Map<ZipEntryData, Long> zipEntriesList = new HashMap<PortfolioExporter.ZipEntryData, Long>();

	for (PatternPart docPart : docParts) {
		if (docPart == null) {
			continue;
		}
		if (addReports) {
			if (reports != null && reports.containsKey(docPart.getDocId())) {
				zipEntriesList.put(new ZipEntryData(reports.get(docPart.getDocId()).getContent(), reports.get(docPart.getDocId()).getFileName(), ZipEntryType.VERIFICATION_REPORT), docPart.getDocId());
			}
			else {
				// Each generated report is stored in the caller's map under the docId. A later
				// export with the same map reuses it instead of generating it again. A null
				// response or null content adds no entry.
				HttpResponse response = WorkflowProtocolBuilder.signatureReport(docPart.getSignatureBytes(), docPart, workflowConfiguration, workflProtConf, con);
				if (reports != null && response != null) {
					reports.put(docPart.getDocId(), response);
					if (response.getContent() != null) {
						zipEntriesList.put(new ZipEntryData(response.getContent(), response.getFileName(), ZipEntryType.VERIFICATION_REPORT), docPart.getDocId());
					}
				}
			}
		}

		if (addDocuments) {
			// The original bytes are preferred and named by display name. Without them the current
			// document bytes are used under the technical name.
			byte[] signedDocBytes = docPart.getOriginalBytes();
			String signedDocName = docPart.getDisplayName();
			if (signedDocBytes == null) {
				signedDocBytes = docPart.getDocBytes();
				signedDocName = docPart.getName();
			}
			if (signedDocBytes != null) {
				zipEntriesList.put(new ZipEntryData(signedDocBytes, signedDocName, ZipEntryType.ORIGINAL_DOCUMENT), docPart.getDocId());
			}
		}

		if (addSignatures) {
			byte[] sigBytes = docPart.getSignatureBytes();
			String sigName = docPart.getSignatureName();
			// Without signature bytes the document itself is exported as a DOCUMENT entry in place
			// of a signature.
			if (sigBytes == null) {
				zipEntriesList.put(new ZipEntryData(docPart.getDocBytes(), docPart.getName(), ZipEntryType.DOCUMENT), docPart.getDocId());
			}
			else {
				zipEntriesList.put(new ZipEntryData(sigBytes, sigName, ZipEntryType.SIGNATURE), docPart.getDocId());
				// add the signed document as a separate entry as well
				if (StringUtils.hasBytes(sigBytes) && !StringUtils.hasContent(sigBytes, null)) {
					String docName = StringUtils.isEmpty(docPart.getDisplayName()) ? docPart.getName() : docPart.getDisplayName();
					zipEntriesList.put(new ZipEntryData(docPart.getDocBytes(), docName, ZipEntryType.DOCUMENT), docPart.getDocId());
				}
			}
		}
	}

	if (addWorkflowProtocol) {
		// With visibility filtering only the signer's own protocol is exported, and it needs a
		// signer. Without a signer no protocol is added and only a debug line is logged. Without
		// filtering the complete protocol is exported.
		if (onlyVisibleDocuments) {
			if (workflowSigner != null) {
				HttpResponse signerProtocol = WorkflowProtocolBuilder.generateSignerProtocol(workflowPortfolio, workflowSigner, workflowConfiguration,
						workflProtConf, true, context, con);
				zipEntriesList.put(new ZipEntryData(signerProtocol.getContent(), signerProtocol.getFileName(), ZipEntryType.WORKFLOW_PROTOCOL), null);
			}
			else {
				Log.debug("A protocol shall be generated but no workflow step signer is provided. Cannot create a protocol.");
			}
		}
		else {
			HttpResponse completeProtocol = WorkflowProtocolBuilder.generateCompleteProtocol(workflowPortfolio, workflowConfiguration, workflProtConf, true, context, con);
			zipEntriesList.put(new ZipEntryData(completeProtocol.getContent(), completeProtocol.getFileName(), ZipEntryType.WORKFLOW_PROTOCOL), null);
		}
	}

	// Upload groups are added for the step regardless of addDocuments, addSignatures and the
	// visibility filter.
	List<UploadGroup> uploadGroups = new UploadService(context, null).findUploadGroups(workflowPortfolio.getId(), workflPortfolioStepId, con);
	if (CollectionHelpers.isNotEmpty(uploadGroups)) {
		for (UploadGroup group: uploadGroups) {
			for (UploadDocument docPart : group.getDocuments()) {
				if (group.getDocuments() == null) {
					continue;
				}

				HttpResponse uploadResponse = docPart.getResponse();
				zipEntriesList.put(new ZipEntryData(uploadResponse.getContent(), uploadResponse.getFileName(), ZipEntryType.UPLOAD_DOC), null);
			}

		}
	}

	return zipEntriesList;
}

/**
 * Creates a ZIP of all documents and verification reports of an archived portfolio.
 * 
 * @param archPortfolio the archived portfolio
 * @param replaceUnsafeFilenameChars if unsafe characters in the filename should be replaced
 * @param context
 * @param con
 * @return a HttpResponse for the created ZIP file
 * @throws RestException
 */
public static HttpResponse createArchivedPortfolioZip(ArchPortfolio archPortfolio, boolean replaceUnsafeFilenameChars, RequestContext context, Connection con) 
		throws RestException {
	try {
		List<ArchDocument> archDocuments = new ArchiveDocService(context, null).findDocuments(archPortfolio.getId(), true, true, con);

		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteOutputStream);

		Set<String> usedZipEntryNames = new HashSet<String>();

		// add documents and possible verification reports (documents can have none) to the ZIP
		for (ArchDocument archDocument : archDocuments) {
			byte[] docBytes = archDocument.getDocument();
			byte[] verificationReportBytes = archDocument.getValidationRepDoc();

			String docFileName = archDocument.getDocumentName();
			addUniqueZipEntry(zipOutputStream, docFileName, docBytes, null, usedZipEntryNames, replaceUnsafeFilenameChars);

			if (verificationReportBytes != null) {
				// A report is named after the document's base name, so two documents with the same
				// base name get report names made unique by the "_(n)" suffix.
				String verifFileName = FileNameUtils.getBaseName(archDocument.getDocumentName()) + "-verification-report.pdf";
				addUniqueZipEntry(zipOutputStream, verifFileName, verificationReportBytes, null, usedZipEntryNames, replaceUnsafeFilenameChars);
			}
		}

		zipOutputStream.flush();
		zipOutputStream.finish();
		zipOutputStream.close();
		byte[] bytes = byteOutputStream.toByteArray();
		byteOutputStream.close();

		String fileName = "archived-portfolio-" + archPortfolio.getId() + ".zip";
		return new HttpResponse(bytes, fileName);
	} 
	catch(Exception e) {
		Log.error(e);
		throw new RestException("Cannot create ZIP for the archived portfolio with ID '" + archPortfolio.getId() + "'", e);
	}
}

/**
 * Create a ZIP file for a {@link SealedDocuments} instance.
 * 
 * @param sealedDocuments The sealed documents are added to the created ZIP file.
 * @param replaceUnsafeFileNameCharacters Replace unsafe characters with underscore in the document file names.
 * @return A HttpResponse instance of the ZIP file for the given SealedDocuments instance.
 * @throws RestException
 */
public static HttpResponse createSealedDocumentsZip(SealedDocuments sealedDocuments, boolean replaceUnsafeFileNameCharacters) throws RestException {
	try {
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteOutputStream);
		List<SignedDocument> docs = sealedDocuments.getDocuments();

		Set<String> usedZipEntryNames = new HashSet<String>();
		for (SignedDocument doc : docs) {
			// The fixed index "sealed" marks every entry. For example, "contract.pdf" becomes base
			// "contract" + "_(sealed)" + extension, or " (sealed)" when replacement is off.
			addUniqueZipEntry(zipOutputStream, doc.getName(), doc.getBytes(), "sealed", usedZipEntryNames, replaceUnsafeFileNameCharacters);
		}
		zipOutputStream.flush();
		zipOutputStream.finish();
		zipOutputStream.close();

		byte[] bytes = byteOutputStream.toByteArray();
		byteOutputStream.close();

		return new HttpResponse(bytes, "sealed-documents.zip");
	}
	catch (ServiceException | IOException e) {
		Log.error(e);
		String fileNamesAsString = sealedDocuments.getDocuments().stream()
				.map(SignedDocument::getName)
				.collect(Collectors.joining(", "));
		throw new RestException("Error while sealing multiple documents " + fileNamesAsString,
				500,
				e);
	}
}

/**
 * Add an entry with an unique name to the zipOutputStream.
 * 
 * @param zipOutputStream
 * @param entryName The entry name; it is escaped here.
 * @param bytes
 * @param subFolderIndex
 * @param usedZipEntryNames 
 * @param replaceUnsafeFileNameCharacters 
 * @return The index used to generate a unique entry name, or <code>null</code> if none was needed.
 * @throws IOException
 * @throws ServiceException
 * @see ZipOutputStream#putNextEntry(ZipEntry)
 */
private static Integer addUniqueZipEntry(ZipOutputStream zipOutputStream, String entryName, byte[] bytes, Object subFolderIndex,
        Collection<String> usedZipEntryNames, boolean replaceUnsafeFileNameCharacters) throws IOException, ServiceException {
	// Names are always escaped before the uniqueness check, so the names in usedZipEntryNames are
	// the names actually written. Even without full replacement, slashes and backslashes are
	// replaced so that no entry opens a subdirectory.
	if (replaceUnsafeFileNameCharacters) {
		entryName = escapeFileName(entryName);
	}
	else {
		entryName = escapePathSeparators(entryName);
	}
	// A caller-supplied index is added before the collision check. For example, "report.pdf" with
	// index 2 and replacement on becomes base "report" + "_(2)" + extension. With replacement off
	// it becomes "report (2)" + extension.
	if (subFolderIndex != null) {
		String entryExt = FileNameUtils.getExtension(entryName);
		String entryBaseName = FileNameUtils.getBaseName(entryName);
		entryName = entryBaseName + (replaceUnsafeFileNameCharacters ? "_" : " ") + "(" + subFolderIndex + ")" + entryExt;
	}
	Integer generatedSubFolderIndex = null;
	// On a collision the first free "_(n)" suffix is chosen, counting from 1. If "a.pdf" and
	// "a_(1).pdf" are taken, "a_(2).pdf" is written and 2 is returned. A suffix added from
	// subFolderIndex can still collide and gain a second suffix.
	if (usedZipEntryNames.contains(entryName)) {
		String entryExt = FileNameUtils.getExtension(entryName);
		String entryBaseName = FileNameUtils.getBaseName(entryName);
		int currentSubFolderIndex = 1;

		entryName = entryBaseName + "_(" + currentSubFolderIndex + ")" + entryExt;
		while (usedZipEntryNames.contains(entryName)) {
			currentSubFolderIndex++;
			entryName = entryBaseName + "_(" + currentSubFolderIndex + ")" + entryExt;
		}
		generatedSubFolderIndex = currentSubFolderIndex;
	}
	ZipEntry zipEntry = new ZipEntry(entryName);
	zipOutputStream.putNextEntry(zipEntry);
	zipOutputStream.write(bytes);
	zipOutputStream.flush();
	zipOutputStream.closeEntry();
	// The name is recorded only after the entry was written. If the write fails, the name is not
	// reserved.
	usedZipEntryNames.add(entryName);
	return generatedSubFolderIndex;
}

/**
 * Gets the workflow portfolio with the given ID. 
 * 
 * @param workflPortfolioId
 * @param context
 * @param con
 * @return The workflow portfolio with the given workflPortfolioId.
 * @throws RestException if the workflPortfolioId is <code>null</code>, if loading the portfolio fails
 * 			(the related exception is added as cause) or if no workflow portfolio is found.
 */
private static WorkflPortfolio getWorkflPortfolio(Long workflPortfolioId, RequestContext context, Connection con) throws RestException {
	// A null ID is a client error (400). A finder exception or a missing portfolio becomes a
	// RestException without a status code, with the finder's exception kept as cause.
	if (workflPortfolioId == null) {
		throw new RestException("Cannot get workflow portfolio. Workflow portfolio ID is null.", 400);
	}
	PortfolioFinder portfolioFinder = new PortfolioFinder(context, null);
	WorkflPortfolio workflowPortfolio;
	try {
		workflowPortfolio = portfolioFinder.findPortfolio(workflPortfolioId, con);
	}
	catch (Exception e) {
		throw new RestException("Workflow portfolio with ID '" + workflPortfolioId + "' not found: " + e.getMessage(), e);
	}
	if (workflowPortfolio == null) {
		throw new RestException("Workflow portfolio with ID '" + workflPortfolioId + "' not found.");
	}
	return workflowPortfolio;
}

// ---------------------- signature verification--------------

/**
 * Verification of a given signature taking into account workflow configuration and long term validation entries.
 * 
 * @param sink Receives the augmented signature; if <code>null</code>, the augmented signature is put into the result map.
 * @param signedDoc Document belonging to the signature. Can be <code>null</code>.
 * @param signature
 * @param ocspResponses
 * @param generateReports
 * @param workflowConfiguration
 * @param orgId The org ID used for reading the verification settings.
 * @param ltaOrgId The org ID to use for long term validation.
 * @param language
 * @param con
 * @return A map with the verification results, or with an "error" entry if no signature is given.
 * @throws ServiceException
 */
public static Map<String, Object> verifySignature(AugmentedSignatureSink sink, HttpResponse signedDoc, HttpResponse signature, byte[][] ocspResponses,
		boolean generateReports, WorkflowConf workflowConfiguration, Long orgId, Long ltaOrgId, String language, Connection con) throws ServiceException {

	Map<String, Object> result = new HashMap<String, Object>();

	Log.info("Verify given signature: " + (signature == null ? "null" : signature.getFileName()));
	// An empty or missing signature returns only an "error" entry and never calls the verification
	// service.
	if (signature == null || signature.getLength() < 1) {
		result.put("error", ButtonTexts.getText(language, 56900001));
		return result;
	}
	result.put("sigfilename", signature.getFileName());

	// check existing sig
	DocumentSig docSig = new DocumentSig();
	docSig.setSignatureFileName(signature.getFileName());
	docSig.setSignature(signature.getContent());
	if (ocspResponses != null) {
		docSig.setOcspResponses(ocspResponses);
	}
	if (signedDoc != null) {
		docSig.setDocument(signedDoc.getContent());
	}

	int signatureFutureAgeTolerance = workflowConfiguration.getSignatureFutureAgeTolerance();

	ReqVerifySignature verifyRequest = new ReqVerifySignature();
	verifyRequest.setDocumentSig(new DocumentSig[] { docSig });
	verifyRequest.setEnableSignatureEvidencePreservation(true);
	verifyRequest.setEnforceAlgSuitability(false);
	verifyRequest.setGenerateVerifyReportsPDF(generateReports);
	verifyRequest.setGenerateOverallVerifyReportPDF(generateReports);
	verifyRequest.setVerifyReportLanguage(language);
	verifyRequest.setRequireNonRepudiationFlag(false);
	verifyRequest.setVerifyAll(true);
	// A tolerance of zero or below leaves the request's own default in place.
	if (signatureFutureAgeTolerance > 0) {
		verifyRequest.setSignatureFutureAgeTolerance(signatureFutureAgeTolerance);
	}

	// perform the verification call
	RequestContext context = RequestContext.getCurrent();
	SignatureService sigService = new SignatureService(context, null);
	try {
		boolean ignorePartnerSetting = false;
		WorkflowSettingsDao workflowSettingsDao = new WorkflowSettingsDao(context, null);
		// Qualified certificate and private key in a qualified device are required together from
		// one organization setting. Settings are read for orgId, while long term validation uses
		// ltaOrgId.
		boolean requireQualifiedCertificate = Boolean.parseBoolean(workflowSettingsDao.getSettingValue("verifyacceptqualsigonly", orgId, con));
		verifyRequest.setRequireQualifiedCert(requireQualifiedCertificate);
		verifyRequest.setRequirePrivKeyInQualifiedSignatureCreationDevice(requireQualifiedCertificate);
		boolean requireTrustedCA = Boolean.parseBoolean(workflowSettingsDao.getSettingValue("untrustedissuercerterror", orgId, con));
		verifyRequest.setRequireTrustedCA(requireTrustedCA);
		boolean requireKnownCA = Boolean.parseBoolean(workflowSettingsDao.getSettingValue("unknownissuercerterror", orgId, con));
		verifyRequest.setRequireKnownCA(requireKnownCA);
		ResVerifySignature verifyResult = sigService.verify(verifyRequest, ltaOrgId, ignorePartnerSetting, con);

		int statusCode = verifyResult.getStatusCode();

		Log.info("Signature verification result: SecPKIStatus=" + statusCode);
		// Only status 2005 adds entries here. Other non-zero codes are logged and the results are
		// still evaluated, with "ltaentryexists" false for every signer.
		if (statusCode != 0) {
			if (statusCode == 2005) {
				result.put("sigexists", false);
				if (StringUtils.hasBytes(docSig.getSignature())) {
					result.put("error", ButtonTexts.getText(language, 50004036));
				} else {
					result.put("error", ButtonTexts.getText(language, 50004028));
				}
			}
		}

		DocumentSigCheckResult[] checkResult = verifyResult.getDocumentSigCheckResult();
		if (checkResult == null || checkResult.length < 1) {
			// This RestException is caught below and, like every failure in this block, becomes an
			// "error" entry instead of leaving the method.
			throw new RestException("Verified signature but did not get any results for signature verification.", 500);
		}

		byte[] augmentedSignature = checkResult[0].getAugmentedSignature();

		if (null == augmentedSignature) {
			Log.warn("No augmented signature available. Hence the signature may not be in long term validation format.");
		}
		else {
			Log.verbose("Replacing the signature of " + signature.getContent().length + " bytes with the augmented signature of " + augmentedSignature.length + " bytes.");
			// The augmented signature goes either to the sink or into the map under
			// "augmentedSig", never both.
			if (null != sink) {
				sink.accept(augmentedSignature);
			}
			else {
				result.put("augmentedSig", augmentedSignature);
			}
		}

		// All aggregates stay false when no certificate results exist. Otherwise they start true
		// and each non-null signer can only clear them. Null results neither count nor change
		// them.
		boolean allSignaturesValid = false, allSignaturesUseQualifiedCertificates = false, allSignaturesAreSeals = false, allSignaturesAreLtvEnabled = false, allSignaturesAreEidasTrustedList = false;

		List<Map<String, Object>> signerList = new ArrayList<Map<String, Object>>();
		CertificateCheckResult[] signerCertCheckResults = checkResult[0].getSignerCertCheckResults();
		if (signerCertCheckResults != null) {
			allSignaturesValid = true;
			allSignaturesUseQualifiedCertificates = true;
			allSignaturesAreSeals = true;
			allSignaturesAreLtvEnabled = true;
			allSignaturesAreEidasTrustedList = true;
			for (int i = 0; i < signerCertCheckResults.length; i++) {
				Map<String, Object> signerMap = new HashMap<String, Object>();
				CertificateCheckResult certCheckResult = signerCertCheckResults[i];

				if (certCheckResult != null) {
					signerMap.put("issignature", true);

					signerMap.put("sigexists", true);

					signerMap.put("signer", certCheckResult.getSignersName());
					signerMap.put("signingtime", certCheckResult.getSigningTime());

					signerMap.put("pageindex", certCheckResult.getPageIndex());
					signerMap.put("signaturerect", certCheckResult.getSignatureRect());

					signerMap.put("signingtimebasedontimestamp", certCheckResult.isSigningTimeBasedOnTimestamp());
					signerMap.put("signaturecontainstimestamp", certCheckResult.isSignatureContainsTimestamp());

					signerMap.put("isqualifiedcert", certCheckResult.isQualified());
					signerMap.put("privkeyinqualifiedsignaturecreationdevice", certCheckResult.isPrivKeyInQualifiedSignatureCreationDevice());
					allSignaturesUseQualifiedCertificates = allSignaturesUseQualifiedCertificates && BooleanUtils.isTrue(certCheckResult.isQualified());

					boolean isQualifiedSignature = BooleanUtils.isTrue(certCheckResult.isQualified()) && certCheckResult.isPrivKeyInQualifiedSignatureCreationDevice();
					signerMap.put("isqualifiedsig", isQualifiedSignature);
					// This flag tracks whether every signer has a qualified signature and is
					// reported as "allsigsqual". "allsigsvalid" is taken from the overall check
					// result instead.
					allSignaturesValid = allSignaturesValid && isQualifiedSignature;

					signerMap.put("isseal", certCheckResult.isSeal());
					allSignaturesAreSeals = allSignaturesAreSeals && certCheckResult.isSeal();

					signerMap.put("timestamponly", certCheckResult.isTimestampOnly());

					signerMap.put("eidastrustedlistused", certCheckResult.isEidasTrustedListUsed());
					allSignaturesAreEidasTrustedList = allSignaturesAreEidasTrustedList && certCheckResult.isEidasTrustedListUsed();

					signerMap.put("ocsprespfromsigused", certCheckResult.isOcspRespFromSigUsed());
					signerMap.put("certchainfoundinsig", certCheckResult.isCertChainFoundInSig());
					boolean isLtvEnabled = certCheckResult.isOcspRespFromSigUsed() && certCheckResult.isCertChainFoundInSig();
					signerMap.put("isltvenabled", isLtvEnabled);
					allSignaturesAreLtvEnabled = allSignaturesAreLtvEnabled && isLtvEnabled;

					signerMap.put("referstoalldocversions", certCheckResult.isRefersToAllDocVersions());
					signerMap.put("visiblecontentchanged", certCheckResult.isVisibleContentChanged());
					signerMap.put("pdfdocumentversion", certCheckResult.getPdfDocumentVersion());

					signerMap.put("dochashmatchessig", certCheckResult.isDocumentHashMatchesSignature());

					signerMap.put("sigcertstatus", certCheckResult.getCertStatus());
					signerMap.put("sigcertcheckerrormsg", certCheckResult.getCertStatusErrorMsg());
					signerMap.put("localizedsigcerterrorcheckmsg", getCertStatusMessage(certCheckResult.getCertStatus(), language));
					signerMap.put("sigcertcheckmsg", certCheckResult.getCertStatusCheckMsg());

					// True only when the service returned status 0.
					signerMap.put("ltaentryexists", statusCode == 0);
					signerMap.put("ltaorgid", ltaOrgId);

					byte[] signerCertificate = certCheckResult.getCertificate();
					if (signerCertificate != null) {
						CertificateParser issuerCertificate = new CertificateParser(signerCertificate);
						if (issuerCertificate.getIssuer() == null) {
							signerMap.put("issuer", null);
							signerMap.put("issuerorg", null);
						}
						else {
							if (issuerCertificate.getIssuer().getOrganization() == null) {
								signerMap.put("issuer", issuerCertificate.getIssuer().formatDisplay(true));
								signerMap.put("issuerorg", null);
							}
							else {
								signerMap.put("issuer", issuerCertificate.getIssuer().formatDisplay(true));
								signerMap.put("issuerorg", issuerCertificate.getIssuer().getOrganization());
							}
						}
					}
					else {
						signerMap.put("issuer", certCheckResult.getIssuer());
						signerMap.put("issuerorg", null);
					}

					if (generateReports) {
						byte[] verificationReportPdf = certCheckResult.getVerificationReportPdf();
						signerMap.put("report", verificationReportPdf);
						// The index i counts over all certificate results, null ones included, so
						// report names can skip numbers.
						signerMap.put("reportname", signature.getFileName() + "-" + i + "-verification-report.pdf");
						signerMap.put("reportsize", verificationReportPdf.length);
					}
					signerList.add(signerMap);
				}
			}
		}
		if (generateReports) {
			result.put("verificationreport", checkResult[0].getOverAllVverificationReportPdf());
		}
		result.put("sigcheckresult", checkResult[0].isValid());
		result.put("allsigsvalid", checkResult[0].isValid());
		result.put("allsigsqual", allSignaturesValid);
		result.put("allsigsusequalcert", allSignaturesUseQualifiedCertificates);
		result.put("allsigsseal", allSignaturesAreSeals);
		result.put("allsigsltvenabled", allSignaturesAreLtvEnabled);
		result.put("allsigcertsineidastrustedlist", allSignaturesAreEidasTrustedList);
		result.put("numberofsigs", signerList.size());
		// Defaults to 0 and is replaced by the container's own count whenever signature bytes
		// exist.
		result.put("numberofsimplesigs", 0);
		if (StringUtils.hasBytes(docSig.getSignature())) {
			SignedDocument sigContainer = new SignedDocument(docSig.getSignature());
			result.put("numberofsimplesigs", sigContainer.getSignatureCount());
		}
		result.put("signerslist", signerList);
	} catch (Exception e) {
		Log.error(e, "Could not verify signature: " + e.getMessage());
		String certVerifyException = ButtonTexts.getText(language, 13000099, new String[] { ButtonTexts.getText(language, 24020003) });
		result.put("error", certVerifyException);
		// for these status codes the signature check result is reported as failed
		if (e instanceof ServiceException) {
			int errorCode = ((ServiceException) e).getErrorCode();
			if (errorCode == 4043
					|| errorCode == 4047
					|| errorCode == 301) {
				result.put("sigcheckresult", false);
			}
		}
	}
	return result;
}

/**
 * Resolves the localized signature certificate check messages.
 * 
 * @param errorCode The signature certificate check error code
 * @param language for the localized messages.
 * @return A localized String value for the given <code>errorCode</code>, or <code>null</code> for other codes.
 */
private static String getCertStatusMessage(int errorCode, String language) {
	// Only these four certificate status codes have a localized message. Any other code gives
	// null.
	switch (errorCode) {
		case 304:
			return ButtonTexts.getText(language, 50004029);
		case 311:
			return ButtonTexts.getText(language, 50004034);
		case 316:
			return ButtonTexts.getText(language, 50004033);
		case 325:
			return ButtonTexts.getText(language, 60005012);
		default:
			return null;
	}
}

/**
 * Data class for holding a ZIP files' entry metadata.
 */
static class ZipEntryData {
	private final byte[] bytes;
	private final String name;
	private final ZipEntryType type;

	public ZipEntryData(byte[] bytes, String name, ZipEntryType type) {
		this.bytes = bytes;
		this.name = name;
		this.type = type;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getName() {
		return name;
	}

	public ZipEntryType getType() {
		return type;
	}
}
}
