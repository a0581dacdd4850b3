/*
 * Reads and writes the revision documents of a workflow portfolio, which are either regular
 * documents or protocol rows told apart by the isProtocol and isSignature flags. Lookups build an
 * example WorkflRevsnDoc and pass it to findByExample or count, so each query filters on the
 * fields set on that example. Without the loadContent flag, a select pattern from defaultDoc
 * narrows the columns; with it, a ManagedConnection first has its result limit removed. Protocols
 * are stored with isProtocol true and read back through readProtocol, which prefers the signature
 * bytes over the document bytes.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

public class WorkflowRevisionDocDao extends AbstractDao<WorkflRevsnDoc> {

	public WorkflowRevisionDocDao(RequestContext requestContext, DaoSettings pSettingsDto) {
		super(requestContext, pSettingsDto);
	}

	@Override
	protected WorkflRevsnDoc create() {
		return new WorkflRevsnDoc();
	}

	/**
	 * Returns only regular documents, not protocol or signature rows, ordered by workflowDocIndex;
	 * a null portfolio id raises ServiceException.
	 */
	@NotNull
	public List<? extends WorkflRevsnDoc> findByPortfolio(Long wflPortfolioId, boolean loadContent, boolean loadPortfolioAccess, Connection dbConn) throws ServiceException, SQLException {
		if (wflPortfolioId == null) {
			throw new ServiceException("Cannot get entries from " + WorkflRevsnDoc.class.getSimpleName() + ". Portfolio ID is null.");
		}

		WorkflRevsnDoc dto = new WorkflRevsnDoc();
		dto.setWorkflPortfolioId(wflPortfolioId);
		dto.setIsProtocol(false);
		dto.setIsSignature(false);
		dto.setOrderBy("workflowDocIndex ASC");

		// On a pooled connection the result limit is lifted before the query runs, so
		// the content columns can be fetched.
		if (loadContent) {
			if (dbConn instanceof ManagedConnection) {
				((ManagedConnection)dbConn).removeResultLimit();
			}
		}
		else {
			// Without content, the select pattern restricts the query to the columns set in
			// defaultDoc.
			dto.setSelectPattern(defaultDoc());
		}

		List<WorkflRevsnDoc> dtoList = this.findByExample(dto, dbConn);
		// Content bytes and access records are handled only inside this block, so document and
		// signature bytes are read only when both loadContent and loadPortfolioAccess are true; an
		// empty result skips the whole block.
		if (loadPortfolioAccess && !dtoList.isEmpty()) {
			// The read limit is the largest int, so each document and signature is read in full up
			// to that size.
			int maxBytes = Integer.MAX_VALUE;
			Map<Long, WorkflRevsnDoc> idDocMap = new HashMap<>();
			for (WorkflRevsnDoc doc : dtoList) {
				// Documents without a workflDocumentId get no access record, and if two documents
				// share an id, the later one replaces the earlier in the map and only it receives
				// the access.
				if (doc.getWorkflDocumentId() != null) {
					idDocMap.put(doc.getWorkflDocumentId(), doc);
				}

				if (loadContent) {
					try {
						doc.setDocumentContent(WorkflDocumentDao.readDocumentBytesUpTo(doc, maxBytes));
						doc.setSignatureContent(WorkflDocumentDao.readSignatureBytesUpTo(doc, maxBytes));
					} catch (Exception e) {
						Log.logException(e);
						throw new ServiceException(
								"Could not read the workflow revision document or signature with ID " + doc.getId() + ": " + e.getMessage()
						);
					}
				}
			}

			// If no document had an id, the access query is skipped.
			if (!idDocMap.isEmpty()) {
				WorkflPfDocAccessDao daoAccess = new WorkflPfDocAccessDao(this.requestContext, this.settings);
				WorkflPfDocAccess dtoAccess = new WorkflPfDocAccess();
				try {
					// The collected document ids form a single IN pattern, so all access records
					// come from one findByExample call.
					dtoAccess.setInPattern(
							"workflDocumentId",
							Types.VARCHAR, idDocMap.keySet()
					);
				}
				catch (DatabaseException e) {
					throw new ServiceException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " + e.getMessage(), e);
				}

				List<? extends WorkflPfDocAccess> dtoAccessList = daoAccess.findByExample(dtoAccess, dbConn);
				for (WorkflPfDocAccess access : dtoAccessList) {
					// Each access record is attached to the document with its workflDocumentId;
					// when several records belong to one document, the last one returned is kept.
					WorkflRevsnDoc doc = idDocMap.get(access.getWorkflDocumentId());
					doc.setDocAccess(access);
				}
			}
		}

		return dtoList;
	}

	/**
	 * With loadContent, the full row comes from loadById after the result limit is lifted;
	 * otherwise the same narrowed column pattern as in findByPortfolio is used.
	 */
	public WorkflRevsnDoc findOne(Long entityId, boolean loadContent, Connection dbConn) throws ServiceException, SQLException {
		if (loadContent) {
			if (dbConn instanceof ManagedConnection) {
				((ManagedConnection)dbConn).removeResultLimit();
			}

			return this.loadById(entityId, dbConn);
		}

		WorkflRevsnDoc dto = new WorkflRevsnDoc();
		dto.setId(entityId);
		dto.setSelectPattern(defaultDoc());

		List<WorkflRevsnDoc> dtos = this.findByExample(dto, dbConn);
		// Zero rows return null, more than one raises ServiceException with code 115, and exactly
		// one row is returned.
		if (dtos.isEmpty()) {
			return null;
		}
		else if (dtos.size() > 1) {
			throw new ServiceException(
					115,
					"Found " + dtos.size() + " instances of " + WorkflRevsnDoc.class.getSimpleName() + " in database for ID '" + entityId + "'. Must bve exactly 1."
			);
		}
		else {
			return dtos.get(0);
		}
	}

	// pattern of the columns to select when the content is not loaded
	private static WorkflRevsnDoc defaultDoc() {
		// Each field set below names a column to select; the document and signature content fields
		// are never set, which keeps the content bytes out of the query.
		WorkflRevsnDoc defaultValueDto = new WorkflRevsnDoc();
		defaultValueDto.setId(1L);
		defaultValueDto.setCreated(new Date());
		defaultValueDto.setSignerId(1L);
		defaultValueDto.setDocIndex(1);
		defaultValueDto.setWorkflPortfolioId(1L);
		defaultValueDto.setTransactionId("");
		defaultValueDto.setIsProtocol(true);
		defaultValueDto.setIsSignature(true);
		defaultValueDto.setTitle("");
		defaultValueDto.setIsEditable(true);
		defaultValueDto.setMimeType("");
		defaultValueDto.setSignatureName("");
		defaultValueDto.setDocumentName("");
		defaultValueDto.setDocumentSize(0L);
		defaultValueDto.setComment("");
		defaultValueDto.setSignatureSize(0L);

		return defaultValueDto;
	}

	/**
	 * Stores the complete protocol of a portfolio with no signer id and isSignature false, the
	 * same flags that getCompleteProtocol and hasCompleteProtocol search for.
	 */
	public void storeProtocol(WorkflPortfolio portfolio, HttpResponse protocol, Connection dbConn) throws ServiceException, SQLException {
		final Long PROTOCOL_PARENT_ID = null;
		// This constant is passed as the isSignature argument, so the stored row has isSignature
		// false.
		final boolean IS_PROTOCOL = false;
		this.storeProtocolRevision(portfolio, PROTOCOL_PARENT_ID, IS_PROTOCOL, protocol, dbConn);
	}

	/**
	 * Builds a non-editable protocol row from the response: the content and its length become the
	 * document, the response name serves as both document name and signature name, and
	 * wflRdoParentId is stored as signerId.
	 */
	private final void storeProtocolRevision(
			WorkflPortfolio portfolio, Long wflRdoParentId, boolean isSignature, HttpResponse protocol, Connection dbConn
	) throws ServiceException, SQLException {
		WorkflRevsnDoc dto = new WorkflRevsnDoc();
		dto.setCreated(new Date());
		dto.setDocumentContent(protocol.getContent());
		dto.setDocumentSize(protocol.getContentLength());
		dto.setDocumentName(protocol.getName());
		dto.setSignatureName(protocol.getName());
		dto.setWorkflPortfolioId(portfolio.getId());
		// The portfolio's transaction id is stored because the protocol lookups filter on
		// portfolio id and transaction id together.
		dto.setTransactionId(portfolio.getTransactionId());
		dto.setIsProtocol(true);
		dto.setIsEditable(false);
		dto.setIsSignature(isSignature);
		dto.setSignerId(wflRdoParentId);

		try {
			this.save(dto, dbConn);
		}
		catch (DatabaseException e) {
			throw new ServiceException(
					"Cannot store workflow protocol for workflow portfolio with ID '" + portfolio.getId()
							+ "' in revision table.",
					e
			);
		}
	}

	/**
	 * Finds the signature protocol of one signer, with isProtocol and isSignature true, matched on
	 * portfolio id, signer id and transaction id.
	 */
	public HttpResponse getExternalSignerProtocol(WorkflPortfolio portfolio, WflPfStepSigner signer, Connection dbConn) throws ServiceException, SQLException {
		Objects.requireNonNull(portfolio, "Cannot get external signer workflow protocol. " + WorkflPortfolio.class.getSimpleName() + " is null.");
		Objects.requireNonNull(signer, "Cannot get external signer workflow protocol. " + WflPfStepSigner.class.getSimpleName() + " is null.");

		WorkflRevsnDoc dto = new WorkflRevsnDoc();
		dto.setIsProtocol(true);
		dto.setIsSignature(true);
		dto.setWorkflPortfolioId(portfolio.getId());
		dto.setSignerId(signer.getSignerId());
		dto.setTransactionId(portfolio.getTransactionId());

		// The message is a Supplier, so the string is built only when readProtocol logs or throws.
		final Supplier<String> rdMessage = () ->
			"workflow portfolio protocol for external signer '" + signer.getSignerName() + "' "
			+ "in revision doc table for portfolio with ID '" + portfolio.getId()
			+ "' and transaction ID '" + portfolio.getTransactionId() + "'";

		return this.readProtocol(dto, dbConn, rdMessage);
	}

	/**
	 * Matches the flags written by storeProtocol: isSignature false and no signer filter.
	 */
	public HttpResponse getCompleteProtocol(WorkflPortfolio portfolio, Connection dbConn) throws ServiceException, SQLException {
		Objects.requireNonNull(portfolio, "Cannot get complete workflow protocol. " + WorkflPortfolio.class.getSimpleName() + " is null.");

		WorkflRevsnDoc dto = new WorkflRevsnDoc();
		dto.setIsProtocol(true);
		dto.setIsSignature(false);
		dto.setWorkflPortfolioId(portfolio.getId());
		dto.setTransactionId(portfolio.getTransactionId());

		final Supplier<String> rdMessage = () ->
				"complete workflow portfolio protocol in revision doc table "
				+ "for portfolio with ID '" + portfolio.getId()
				+ "' and transaction ID '" + portfolio.getTransactionId() + "'";

		return this.readProtocol(dto, dbConn, rdMessage);
	}

	/**
	 * When several rows match, a warning is logged and the first row is used; an empty result
	 * returns null without a warning.
	 */
	private final HttpResponse readProtocol(WorkflRevsnDoc dto, Connection dbConn, Supplier<String> message) throws ServiceException, SQLException {
		List<WorkflRevsnDoc> dtos = this.findByExample(dto, dbConn);
		if (CollectionHelpers.isEmpty(dtos)) {
			return null;
		}

		if (dtos.size() > 1) {
			Log.warn("Found more than 1 " + message.get());
		}

		byte[] content;
		WorkflRevsnDoc protRevsnDoc = dtos.get(0);

		// first, try signature
		try {
			// The signature bytes are tried first, with the signature name as the returned name;
			// the document bytes and document name are used only when no signature content comes
			// back.
			content = WorkflDocumentDao.readSignatureBytes(protRevsnDoc);
		} catch (Exception e) {
			throw new ServiceException("Could not read the " + message.get() + ": " + e.getMessage(), e);
		}
		String txId = protRevsnDoc.getSignatureName();

		// no signature found, then try document
		if (content == null) {
			try {
				content = WorkflDocumentDao.readDocumentBytes(protRevsnDoc);
				txId = protRevsnDoc.getDocumentName();
			} catch (Exception e) {
				throw new ServiceException("Could not read the " + message.get() + ": " + e.getMessage(), e);
			}
		}

		// A failed read of either kind raises a ServiceException with the original cause, while a
		// row with neither content returns null with a warning.
		if (content != null) {
			Log.debug("Found a " + message.get() + ".");
			// Despite its name, txId holds the name taken from the row, not a transaction id.
			return new HttpResponse(content, txId);
		}
		else {
			Log.warn("Found no " + message.get() + ".");
			return null;
		}
	}

	/**
	 * Counts rows instead of loading them, so no content is fetched; the result is true when at
	 * least one complete protocol exists for the portfolio and its transaction.
	 */
	public boolean hasCompleteProtocol(WorkflPortfolio portfolio, Connection dbConn) throws SQLException {
		Objects.requireNonNull(portfolio, "Cannot check whether complete workflow protocol exists. " + WorkflPortfolio.class.getSimpleName() + " is null.");

		WorkflRevsnDoc dto = new WorkflRevsnDoc();
		dto.setIsProtocol(true);
		dto.setIsSignature(false);
		dto.setWorkflPortfolioId(portfolio.getId());
		dto.setTransactionId(portfolio.getTransactionId());

		long dtoCount = this.count(dto, dbConn);
		return dtoCount > 0;
	}

	/**
	 * Unlike getExternalSignerProtocol, this sets no signer id, so a signature protocol of any
	 * signer of the portfolio makes the result true.
	 */
	public boolean hasExternalSignerProtocol(WorkflPortfolio portfolio, Connection dbConn) throws SQLException {
		Objects.requireNonNull(portfolio, "Cannot check whether complete workflow protocol exists. " + WorkflPortfolio.class.getSimpleName() + " is null.");

		WorkflRevsnDoc dto = new WorkflRevsnDoc();
		dto.setIsProtocol(true);
		dto.setIsSignature(true);
		dto.setWorkflPortfolioId(portfolio.getId());
		dto.setTransactionId(portfolio.getTransactionId());

		long dtoCount = this.count(dto, dbConn);
		return dtoCount > 0;
	}
}
