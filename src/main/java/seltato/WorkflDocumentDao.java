package seltato;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * DAO class for Workfl document entries
 */
public class WorkflDocumentDao extends AbstractDao<WorkflDocument> {

	/**
	 * Constructor.
	 * 
	 * @param requestContext The user context object
	 * @param daoSettings The DAO settings object
	 */
	public WorkflDocumentDao( RequestContext requestContext, DaoSettings daoSettings ) {
		super( requestContext, daoSettings );
	}

	@Override
	protected WorkflDocument create() {
		return new WorkflDocument();
	}

	/**
	 * Get workflow document from database.
	 * 
	 * @param documentId Document ID to query for
	 * @param withData If true, all data like document content and signature will be read in. If false,
	 * 		the document properties will be read, only.
	 * @param connection The database connection to work with
	 * @return Instance of the found Workfl document
	 * @throws SQLException Database error
	 * @throws ServiceException Application specific error
	 */
	public WorkflDocument getDocument( Long documentId, boolean withData, Connection connection ) throws ServiceException, SQLException {
		if( documentId == null ) {
			throw new ServiceException( "Cannot get workflow document. WorkflowDocumentId is null." );
		}
		
		// With data the full row is loaded, and content is then taken from a stored file wherever
		// the row names one. A file path on the row therefore takes precedence over bytes held in
		// the row.
		if( withData ) {
			// no limit on the data to be returned
			if( connection instanceof ManagedConnection ) {
				( ( ManagedConnection ) connection ).removeResultLimit();
			}
			
			// read all data of document with ID
			WorkflDocument document = loadById( documentId, connection );

			// Document and signature are both read in full. A failure in either one aborts the
			// whole call, so no half-filled document is returned.
			try {
				document.setDocument( readDocumentBytes( document ) );
				document.setSignature( readSignatureBytes( document ) );
			}
			catch( ServiceException ex ) {
				Log.logException( ex );
				// The rethrown exception keeps the error code and the original cause. The
				// intermediate ServiceException is dropped and its message is folded into the new
				// text.
				throw new ServiceException( ex.getErrorCode(), "Could not read the workflow revision document or signature with ID "+ document.getId() + ": " + ex.getMessage(), ex.getCause() );
			}
			
			return document;
		}
		else {
			// Query by document ID and limit the fields to be read
			WorkflDocument pattern = new WorkflDocument();
			pattern.setWorkflDocumentId( documentId );
			// The field selection keeps the content columns out of the query. Only the fields set
			// in createDefaultDocument are read, so document, signature and revision bytes stay
			// null on this path.
			pattern.setFieldSelection( createDefaultDocument() );
			
			List<WorkflDocument> docs = findByPattern( pattern, connection );
			// No match returns null rather than throwing, so callers of the lightweight path must
			// check for it. More than one row for one ID fails with error code 115.
			if( docs.isEmpty() ) {
				return null;
			}
			else if( 1 < docs.size() ) {
				throw new ServiceException( 115, "Found "+ docs.size() + " instances of WorkflDocument in database for ID '"+ documentId +"'. Must bve exactly 1." );
			}
			return docs.get( 0 );
		}
	}

	/**
	 * Read in the complete document content as byte array.
	 * 
	 * @param document Document to read data from
	 * @return Document data
	 * @throws ServiceException In case of errors
 	 */
	public static byte[] readDocumentBytes( PatternPart document ) throws ServiceException {
		// Integer.MAX_VALUE serves as the marker for the whole content, and readFileOrBytes logs
		// it as a complete read.
		return readDocumentBytesUpTo( document, Integer.MAX_VALUE );
	}

	/**
	 * Read at most the specified byte count of document content as byte array.
	 *
	 * @param document Document to read data from
	 * @param upToNBytes Read up to this number of bytes
	 * @return Document data
	 * @throws ServiceException In case of errors
	 */
	public static byte[] readDocumentBytesUpTo( PatternPart document, int upToNBytes ) throws ServiceException {
		String location = document.getDocStoredFileName();
		byte[] bytes = document.getDocument();

		// The limit only applies when the content sits in a file. Bytes held on the row are
		// returned as they are, so a 500-byte in-row document read with a limit of 10 still yields
		// 500 bytes.
		return readFileOrBytes( document, location, bytes, upToNBytes );
	}

	/**
	 * Read at most the specified byte count of document revision content as byte array.
	 *
	 * @param document Document to read data from
	 * @param upToNBytes Read up to this number of bytes
	 * @return Document data
	 * @throws ServiceException In case of errors
	 */
	public static byte[] readRevisionBytesUpTo( PatternPart document, int upToNBytes ) throws ServiceException {
		// Uses the revision file name and revision bytes, with the same file-first rule as the
		// document and signature readers.
		String location = document.getRevisionStoredFileName();
		byte[] bytes = document.getRevision();
		
		return readFileOrBytes( document, location, bytes, upToNBytes );
	}

	/**
	 * Return the complete signature content as byte array.
	 *
	 * @param document Document to read signature data from
	 * @return Signature data
	 * @throws ServiceException In case of errors
	 */
	public static byte[] readSignatureBytes( PatternPart document ) throws ServiceException {
		return readSignatureBytesUpTo( document, Integer.MAX_VALUE );
	}

	/**
	 * Return at most the specified byte count of signature content as byte array.
	 * 
	 * @param document Document to read signature data from
	 * @param upToNBytes Read up to this number of bytes
	 * @return Signature data
	 * @throws ServiceException In case of errors
	 */
	public static byte[] readSignatureBytesUpTo( PatternPart document, int upToNBytes ) throws ServiceException {
		String location = document.getSigStoredFileName();
		byte[] bytes = document.getSignature();
		
		return readFileOrBytes( document, location, bytes, upToNBytes );
	}
	
	/**
	 * A non-null location always wins, and the in-memory bytes are then ignored even if present.
	 * With no location the bytes are returned unchanged, which may be null.
	 */
	private static byte[] readFileOrBytes( PatternPart document, String location, byte[] bytes, int upToNBytes ) throws ServiceException {
		if( null != location ) {
			// there's a file path given, read it as byte array
			Log.debug( "Reading the " + ( Integer.MAX_VALUE == upToNBytes ? "complete" : "first "+ upToNBytes +" bytes of the" ) +" data of workflow document with ID "+ document.getWorkflDocumentId() + " from "+ location + " into a byte array." );
			try {
				// An IOException, including one for a missing file, becomes ServiceException 4037
				// carrying the document ID and path.
				return FileReader.readBytes( location, upToNBytes );
			}
			catch( IOException ex ) {
				Log.logException( ex );
				throw new ServiceException( 4037, "Could not read the data of workflow document with ID " + document.getWorkflDocumentId() + " from " + location +": "+ ex.getMessage(), ex );
			}
		}

		// Data stored in parameters document or signature
		return bytes;
	}

	/**
	 * Update document data in workflow document.
	 * 
	 * @param workflowDocumentId ID of workflow document to update
	 * @param documentData Document content
	 * @param connection The open connection to work with
	 * @throws SQLException Database error
	 * @throws ServiceException Application specific error
	 * @throws IOException File system access error
	 */
	public void updateDocumentData( Long workflowDocumentId, byte[] documentData, Connection connection ) throws ServiceException, IOException, SQLException {
		
		if( workflowDocumentId == null ) {
			throw new ServiceException( "Cannot update document data in workflow document. Workflow document ID is null." );
		}
		
		if( documentData == null ) {
			throw new ServiceException( "Cannot update document data in workflow document. Document data is null." );
		}

		// The current row decides where the new content goes: into the existing file if a file
		// name is stored, otherwise into the document column. The storage location itself never
		// changes here.
		WorkflDocument docPattern = loadById( workflowDocumentId, connection );
		WorkflDocument idPattern = new WorkflDocument();
		idPattern.setWorkflDocumentId( workflowDocumentId );
		
		WorkflDocument docUpdate = new WorkflDocument();
		// The size always reflects the new array length, e.g. 2048 for a 2048-byte array,
		// whichever storage is used.
		docUpdate.setDocumentSize( new Long( documentData.length ) );
		String docFilePath = docPattern.getDocStoredFileName();
		// The file is written before the row is updated, so a failing or rolled-back update leaves
		// the file holding the new bytes while the row keeps its old size.
		if( null != docFilePath ) {
			// Write the bytes into the file
			BinaryFileWriter.writeBytes( docFilePath, documentData );
			
			// Set document column to null in DB
			docUpdate.setNullColumns( new String[]{ "document" } );
		}
		else {
			// Store document data in database
			docUpdate.setDocument( documentData );

			// Set file name column to null in DB
			docUpdate.setNullColumns( new String[]{ "docStoredFileName" } );
		}
		
		long updateCount;
		try {
			// Only DatabaseException is wrapped here; SQLException passes through to the caller.
			updateCount = updateByPattern( docUpdate, idPattern, connection );
		}
		catch( DatabaseException ex ) {
			throw new ServiceException( "Cannot update the document in workflow document: "+ ex.getMessage(), ex );
		}
		
		// Exactly one row must change; any other count is reported as an error, even though the
		// file may already have been written.
		if( 1 != updateCount ) {
			throw new ServiceException( "Could not update the document in workflow document "+ docPattern.getWorkflDocumentId() +". Updated "+ updateCount +" rows instead of 1." );
		}
	}
 
	/**
	 * Update signature data in workflow document.
	 * 
	 * @param workflowDocumentId ID of workflow document to update
	 * @param signatureData Signature content
	 * @param connection The open connection to work with
	 * @throws SQLException Database error
	 * @throws ServiceException Application specific error
	 * @throws IOException File system access error
	 */
	public void updateSignatureData( Long workflowDocumentId, byte[] signatureData, Connection connection ) throws ServiceException, IOException, SQLException {
		
		if( workflowDocumentId == null ) {
			throw new ServiceException( "Cannot update signature data in workflow document. Workflow document ID is null." );
		}
		
		if( signatureData == null ) {
			throw new ServiceException( "Cannot update signature data in workflow document. Signature data is null." );
		}

		// Same storage rule as updateDocumentData: an existing signature file is overwritten,
		// otherwise the bytes go into the signature column.
		WorkflDocument documentPattern = loadById( workflowDocumentId, connection );
		String signatureFilePath = documentPattern.getSigStoredFileName();
		WorkflDocument idPattern = new WorkflDocument();
		idPattern.setWorkflDocumentId( documentPattern.getId() );
		
		WorkflDocument sigUpdate = new WorkflDocument();
		sigUpdate.setSignatureSize( new Long( signatureData.length ) );
		if( null != signatureFilePath ) {
			// Write the bytes into the file
			BinaryFileWriter.writeBytes( signatureFilePath, signatureData );
			
			// Set signature column to null in DB
			sigUpdate.setNullColumns( new String[]{ "signature" } );
		}
		else {
			// Store signature data in database
			sigUpdate.setSignature( signatureData );
			
			// Set file name column to null in DB
			sigUpdate.setNullColumns( new String[]{ "sigStoredFileName" } );
		}
		
		long updateCount;
		try {
			updateCount = updateByPattern( sigUpdate, idPattern, connection );
		}
		catch( DatabaseException ex ) {
			throw new ServiceException( "Cannot update the signature in workflow document: "+ ex.getMessage(), ex );
		}
		
		if( 1 != updateCount ) {
			throw new ServiceException( "Could not update the signature in workflow document "+ documentPattern.getWorkflDocumentId() +". Updated "+ updateCount +" rows instead of 1." );
		}
	}
	
	/**
	 * Delete all documents and depending entries for a certain workflow portfolio
	 * 
	 * @param portfolioId The workflow portfolio ID to delete entries for
	 * @param connection The transaction-safe connection to work with
	 * @throws ServiceException Application specific error
	 * @throws SQLException Database access error
	 */
	public void deleteByPortfolio( Long portfolioId, Connection connection ) throws ServiceException, SQLException {
		
		// Nothing in this method commits or rolls back. If a later delete fails, undoing the
		// earlier ones is left to the caller's transaction.
		if( portfolioId == null ) {
			throw new ServiceException( "Cannot delete entries from WorkflDocument. Portfolio ID is null." );
		}

		WorkflDocumentDao documentDao = new WorkflDocumentDao( requestContext, daoSettings );
		WflPfDocSigAnnotDao annotDao = new WflPfDocSigAnnotDao( requestContext, daoSettings );
		WorkflPfDocAccessDao accessDao = new WorkflPfDocAccessDao( requestContext, daoSettings );
		WorkflPfDocCheckDao checkDao = new WorkflPfDocCheckDao( requestContext, daoSettings );
		WorkflPfDocChLogDao changeLogDao = new WorkflPfDocChLogDao( requestContext, daoSettings );
		
		// Get ids of documents to be deleted
		WorkflDocument idPattern = new WorkflDocument();
		idPattern.setPortfolioId( portfolioId );
		List<WorkflDocument> docIdEntries = documentDao.findByPattern( idPattern, connection );
		// With no documents the dependent deletes are skipped. The document delete below still
		// runs and then affects no rows.
		if( ! docIdEntries.isEmpty() ) {
			// Delete dependent entries
			List<Long> docIds = collectIds( docIdEntries );

			// Delete signature annotations
			long affected;
			// Dependents go before the documents themselves: signature annotations, then access
			// entries, then change log and checks.
			try {
				WflPfDocSigAnnot annotPattern = new WflPfDocSigAnnot();
				annotPattern.setInCondition( "workflDocumentId", 12, docIds );
				affected = annotDao.deleteByPattern( annotPattern, connection );
			}
			catch( DatabaseException ex ) {
				throw new ServiceException( "Cannot delete WorkflPfDocSigAnno entries: "+ ex.getMessage(), ex );
			}
			Log.debug( "Deleted "+ affected + " entries from WorkflPfDocSigAnno for portfolio ID "+ portfolioId +" for document ids " + docIds );
			
			// Delete access entries in WorkflPfDocAccess 
			try {
				WorkflPfDocAccess accessPattern = new WorkflPfDocAccess();
				accessPattern.setInCondition( "workflDocumentId", 12, docIds );
				affected = accessDao.deleteByPattern( accessPattern, connection );
			}
			catch( DatabaseException ex ) {
				throw new ServiceException( "Cannot delete WorkflPfDocAccess entries: "+ ex.getMessage(), ex );
			}
			Log.debug( "Deleted "+ affected + " entries from WorkflPfDocAccess for portfolio ID "+ portfolioId +" for document ids " + docIds );

			// Delete check entries (WorkflPfDocChLog and WorkflPfDocCheck is one logical batch)
			long changeLogAffected;
			long checkAffected;
			try {
				// Do explicitly only delete suitable entries in WorkflPfDocChLog, thus not 
				// using one pattern to define all available criteria as deletion parameters
				WorkflPfDocCheck checkPattern = new WorkflPfDocCheck();
				// The exclude pattern selects only workflPfDocCheckId, so the subquery built from
				// checkPattern returns check IDs and nothing else. The value 0 only marks the
				// field as selected.
				WorkflPfDocCheck excludePattern = new WorkflPfDocCheck();
				excludePattern.setWorkflPfDocCheckId( new Long( 0 ) );
				checkPattern.setFieldSelection( excludePattern );
				checkPattern.setInCondition( "workflDocumentId", 12, docIds );
				// The explicit table name lets the check pattern be embedded as a subquery in the
				// change log delete.
				checkPattern.setTableName( "WorkflPfDocCheck" );
				WorkflPfDocChLog changeLogPattern = new WorkflPfDocChLog();
				// Change log rows are found through the check IDs of the subquery. They must be
				// deleted while the check rows still exist; deleting the checks first would leave
				// the subquery matching nothing.
				changeLogPattern.setInSubquery( "workflPfDocCheckId", 12, checkPattern );
				
				// Delete change log first, then the check
				changeLogAffected = changeLogDao.deleteByPattern( changeLogPattern, connection );
				checkAffected = checkDao.deleteByPattern( checkPattern, connection );
			}
			catch( DatabaseException ex ) {
				throw new ServiceException( "Cannot delete WorkflPfDocCheck and WorkflPfDocChLog entries: "+ ex.getMessage(), ex );
			}
			Log.debug( "Deleted "+ changeLogAffected + " entries from WorkflPfDocChLog for portfolio ID "+ portfolioId +" for document ids " + docIds );
			Log.debug( "Deleted "+ checkAffected + " entries from WorkflPfDocCheck for portfolio ID "+ portfolioId +" for document ids " + docIds );
		}

		// Delete workflow document entries
		idPattern = new WorkflDocument();
		idPattern.setPortfolioId( portfolioId );
		// Documents are deleted last, once no annotation, access, check or change log row refers
		// to them.
		long affected = deleteByPattern( idPattern, connection );
		Log.debug( "Deleted "+ affected + " entries from WorkflDocument for portfolio ID '"+ portfolioId +"'." );
	}
	
	/**
	 * Get set of documents belonging to a workflow portfolio.
	 *
	 * @param portfolioId The workflow portfolio ID to get entry for
	 * @param readData If set to true, read in the document and signature byte arrays. The file will be
	 *        converted into a byte array, complete. If documents are in files, the document can be big.
	 * @param connection The connection to work with 
	 * @return List of document records
	 * @throws ServiceException In case of missing portfolio ID or read errors
	 * @throws SQLException Database error
	 */
	@NotNull
	public List<WorkflDocument> getDocuments( Long portfolioId, boolean readData, Connection connection ) throws ServiceException, SQLException {
		// Always loads the access entries too; call loadDocuments directly to skip them.
		return loadDocuments( portfolioId, readData, true, connection );
	}

	/**
	 * Get set of documents belonging to a workflow portfolio.
	 * 
	 * @param portfolioId The workflow portfolio ID to get entry for
	 * @param readData If set to true, read in the document and signature byte arrays. The file will be
	 *        converted into a byte array, complete. If documents are in files, the document can be big.
	 * @param readAccess If to read the access entries for the workflow documents.
	 * 
	 * @param connection The connection to work with 
	 * @return List of document records
	 * @throws ServiceException In case of missing portfolio ID or read errors
	 * @throws SQLException Database error
	 */
	@NotNull
	public List<WorkflDocument> loadDocuments( Long portfolioId, boolean readData, boolean readAccess, Connection connection ) throws ServiceException, SQLException {
		
		if( portfolioId == null ) {
			throw new ServiceException( "Cannot get entries from WorkflDocument. Portfolio ID is null." );
		}

		// QBE pattern to get all documents for the portfolio
		WorkflDocument qbePattern = new WorkflDocument();
		qbePattern.setPortfolioId( portfolioId );
		// The returned list keeps this workflowDocIndex order.
		qbePattern.setOrderBy( "workflowDocIndex ASC" );
		
		// Set pattern to limit query results depending on demand
		if( readData ) {
			// no limit on the data to be returned
			if( connection instanceof ManagedConnection ) {
				( ( ManagedConnection ) connection ).removeResultLimit();
			}
		}
		else {
			// Limit values to minimum
			qbePattern.setFieldSelection( createDefaultDocument() );
		}

		// Query for all docs (honoring workflowDocIndex ASC)
		List<WorkflDocument> docs = findByPattern( qbePattern, connection );
		
		if( readAccess ) {
			loadAccessEntries( docs, connection );
		}
		
		if( readData && ! docs.isEmpty() ) {
			// read all data of doc with ID
			for( WorkflDocument doc : docs ) {
				try {
					// Document, signature and revision are each read in full. One failing read
					// aborts the whole list.
					int upToNBytes = Integer.MAX_VALUE;
					doc.setDocument( readDocumentBytesUpTo( doc, upToNBytes ) );
					doc.setSignature( readSignatureBytesUpTo( doc, upToNBytes ) );
					doc.setRevision( readRevisionBytesUpTo( doc, upToNBytes ) );
				}
				catch( ServiceException ex ) {
					Log.logException( ex );
					throw new ServiceException( ex.getErrorCode(), "Could not read the workflow document or signature with ID "+ doc.getId() + " for portfolio with ID "+ portfolioId +" : " + ex.getMessage(), ex.getCause() );
				}
			}
		}
		
		return docs;
	}
	
	/**
	 * Get set of documents belonging to a set of workflow portfolios.
	 * 
	 * @param portfolioIds Set of workflow portfolio IDs to return docs for
	 * @param readData If set to true, read in the document and signature byte arrays. The file will be
	 *        converted into a byte array, complete. If documents are in files, the document can be big.
	 * @param connection The connection to work with 
	 * @return Map of Ids of workflow portfolios as keys and lists of document records found for the portfolio
	 * as values
	 * @throws ServiceException In case of missing portfolio IDs or read errors
	 * @throws SQLException Database error
	 */
	public Map<Long, List<WorkflDocument>> getDocumentsByPortfolios( Collection<Long> portfolioIds, boolean readData, Connection connection ) throws ServiceException, SQLException {
		
		if( CollectionHelpers.isEmpty( portfolioIds ) ) {
			throw new ServiceException( "Cannot get entries from WorkflDocument. Portfolio ID set is null or empty." );
		}

		// QBE pattern to get all documents for the set of portfolios
		WorkflDocument qbePattern = new WorkflDocument();
		qbePattern.setOrderBy( "workflowDocIndex ASC" );

		try {
			qbePattern.setInCondition( "PortfolioId", 12, portfolioIds );
		}
		catch( DatabaseException ex ) {
			throw new ServiceException( "Cannot set QBE IN pattern for workflow step pattern: "+ ex.getMessage(), ex );
		}
		
		// Set pattern to limit query results depending on demand
		if( readData ) {
			// no limit on the data to be returned
			if( connection instanceof ManagedConnection ) {
				( ( ManagedConnection ) connection ).removeResultLimit();
			}
		}
		else {
			// Limit values to minimum
			qbePattern.setFieldSelection( createDefaultDocument() );
		}

		// Query for all documents IDs for the portfolios in the specified sort order
		List<WorkflDocument> docs = findByPattern( qbePattern, connection );
		// Portfolios without documents get no key in the map. Each list keeps the workflowDocIndex
		// order of the query, while the map itself is unordered.
		Map<Long, List<WorkflDocument>> docsPerPortfolio = new HashMap<>();
		for( WorkflDocument doc : docs ) {
			if( readData ) {
				try {
					int upToNBytes = Integer.MAX_VALUE;
					doc.setDocument( readDocumentBytesUpTo( doc, upToNBytes ) );
					doc.setSignature( readSignatureBytesUpTo( doc, upToNBytes ) );
					doc.setRevision( readRevisionBytesUpTo( doc, upToNBytes ) );
				}
				catch( ServiceException ex ) {
					Log.logException( ex );
					throw new ServiceException( ex.getErrorCode(), "Could not read the workflow document or signature with ID "+ doc.getId() + " for portfolio with ID "+ doc.getPortfolioId() +" : " + ex.getMessage(), ex.getCause() );
				}
			}
			
			docsPerPortfolio.computeIfAbsent( doc.getPortfolioId(), k -> new ArrayList<>() ).add( doc );
		}
		
		return docsPerPortfolio;
	}

	/**
	 * Attaches one access entry per document. A document can have access rows for several steps,
	 * and since setDocAccess is called for each of them, the last row returned wins.
	 */
	private final void loadAccessEntries( List<WorkflDocument> docs, Connection connection ) throws ServiceException, SQLException {
		// Load the associated step read/write evaluation
		if( ! CollectionHelpers.isEmpty( docs ) ) {
			Map<Long, WorkflDocument> docsById = new HashMap<>();
			for( WorkflDocument doc : docs ) {
				docsById.put( doc.getId(), doc );
			}

			WorkflPfDocAccessDao accessDao = new WorkflPfDocAccessDao( requestContext, daoSettings );
			WorkflPfDocAccess accessPattern = new WorkflPfDocAccess();
			try {
				accessPattern.setInCondition( "workflDocumentId", 12, docsById.keySet() );
			}
			catch( DatabaseException ex ) {
				throw new ServiceException( "Cannot set QBE IN pattern for workflow portfolio document access pattern: " + ex.getMessage(), ex );
			}

			List<WorkflPfDocAccess> docAccessEntries = accessDao.findByPattern( accessPattern, connection );

			for( WorkflPfDocAccess access : docAccessEntries ) {
				WorkflDocument doc = docsById.get( access.getWorkflDocumentId()  );
				if( null != doc ) {
					doc.setDocAccess( access );
				}
			}
		}
	}

	/**
	 * Get IDs of all workflow documents belonging to a workflow portfolio.
	 *
	 * @param portfolioId The workflow portfolio ID to get entry for
	 * @param connection The connection to work with
	 * @return Set of document IDs
	 * @throws ServiceException In case of missing portfolio ID
	 * @throws SQLException Database error
	 */
	public Set<Long> getDocumentIds( Long portfolioId, Connection connection ) throws ServiceException, SQLException {
		if( portfolioId == null ) {
			throw new ServiceException( "Cannot get workflow document ids from WorkflDocument. Portfolio ID is null." );
		}

		WorkflDocument qbePattern = new WorkflDocument();
		qbePattern.setPortfolioId( portfolioId );

		// Set it to define which fields to query only.
		WorkflDocument selection = new WorkflDocument();
		// The 1L only marks workflDocumentId as the single field to read; it is not a filter
		// value.
		selection.setWorkflDocumentId( 1L );
		qbePattern.setFieldSelection( selection );

		return collectIdSet( findByPattern( qbePattern, connection ) );
	}

	/**
	 * Count number of available workflow documents in a workflow portfolio.
	 * 
	 * @param portfolioId The workflow portfolio ID to count the number of entries for
	 * @param connection The connection to work with 
	 * @return Number of workflow documents belonging to the workflow portfolio
	 * @throws ServiceException In case of missing portfolio ID 
	 * @throws SQLException Database error
	 */
	public long countDocuments( Long portfolioId, Connection connection ) throws ServiceException, SQLException {
		if( portfolioId == null ) {
			throw new ServiceException( "Cannot get number of from WorkflDocument in WorkflowPortfolio. Portfolio ID is null." );
		}
		
		WorkflDocument pattern = new WorkflDocument();
		// Marks the ID as the only selected field. The portfolio ID on queryPattern is the actual
		// filter.
		pattern.setWorkflDocumentId( 1L );
		WorkflDocument queryPattern = new WorkflDocument();
		queryPattern.setPortfolioId( portfolioId );
		queryPattern.setFieldSelection( pattern );
		
		return countByPattern( queryPattern, connection );
	}
	
	// Selection pattern naming the fields to read when document data is not needed
	private static WorkflDocument createDefaultDocument() {
		Date currentDate = new Date();

		// Only whether a field is set matters here: each non-null value adds that column to the
		// selection, and the dates and flags are markers too. The document, signature and revision
		// byte fields are left unset, which keeps the content out of lightweight reads.
		WorkflDocument emptyDoc = new WorkflDocument();
		emptyDoc.setWorkflDocumentId( new Long( 1 ) );
		emptyDoc.setCreatorId( new Long( 1 ) );
		emptyDoc.setWorkflowDocIndex( new Integer( 1 ) );
		emptyDoc.setPortfolioId( new Long( 1 ) );
		emptyDoc.setProgStepId( new Long( 1 ) );
		emptyDoc.setDocTypeId( new Long( 1 ) );
		emptyDoc.setDocumentName( "" );
		emptyDoc.setMimeType( "" );
		emptyDoc.setDescription( "" );
		emptyDoc.setFileName( "" );
		emptyDoc.setDocStoredFileName( "" );
		emptyDoc.setDocumentSize( new Long( 1 ) );
		emptyDoc.setSigStoredFileName( "" );
		emptyDoc.setRevStoredFileName( "" );
		emptyDoc.setSignatureSize( new Long( 1 ) );
		emptyDoc.setMimeType( "" );
		emptyDoc.setActive( Boolean.TRUE );
		emptyDoc.setCreationDate( currentDate );
		emptyDoc.setModificationDate( currentDate );
		emptyDoc.setVersion( new Long( 1 ) );
		emptyDoc.setDeleted( Boolean.TRUE );
		emptyDoc.setSignatureDate( currentDate );
		
		return emptyDoc;
	}

	/**
	 * Get unique list of document names of a workflow portfolio together with their ID.
	 * 
	 * @param portfolioId The portfolio ID
	 * @param connection The open DB connection to work with
	 * @return Map of document names as keys and document IDs as values
	 * @throws ServiceException Application specific error
	 * @throws SQLException Database error
	 */
	public Map<String, Long> getDocumentNameMap( Long portfolioId, Connection connection ) throws ServiceException, SQLException {
		// Read in the basic documents
		List<WorkflDocument> docs = loadDocuments( portfolioId, false, false, connection );
		// An empty portfolio gives null, not an empty map. For duplicate names the first ID wins,
		// which is the lowest workflowDocIndex because loadDocuments sorts by it; later duplicates
		// are only logged.
		if( ! docs.isEmpty() ) {
			return docs.stream()
					.collect( Collectors.toMap( WorkflDocument::getDocumentName, WorkflDocument::getId, ( first, second ) -> {
						Log.warn( "Duplicate document name in portfolio with ID '"+ portfolioId +"' found: " + first );
						return first;
					} ) );
		}
		return null;
	}

	@Override
	public void saveEntry( Entity entry, Connection connection ) throws DatabaseException, ServiceException, SQLException, FieldValidationException {
		super.saveEntry( entry, connection );
	}

	public void updateDocumentPortfolio( Long documentId, Long newWorflPortfolioId, Connection connection ) throws DatabaseException, ServiceException, SQLException, FieldValidationException {
		WorkflDocument idPattern = new WorkflDocument();
		idPattern.setWorkflDocumentId( documentId );
		
		// Update properties from pattern
		WorkflDocument documentProps = new WorkflDocument();
		documentProps.setPortfolioId( newWorflPortfolioId );
		updateByPattern( documentProps, idPattern, connection );
	}

	public List<WorkflDocument> findByStepId( Long progStepId, Connection connection ) throws SQLException {
		WorkflDocument pattern = new WorkflDocument();
		// Only documents of the default type are returned, not every document of the step.
		pattern.setDocTypeId( WorkflowConstants.DEFAULT_TYPE_ID );
		pattern.setProgStepId( progStepId );
		return findByPattern( pattern, connection );
	}

	public static long sumDocumentSizes( List<? extends PatternPart> workflowDocuments ) {
		// A null list sums to 0. Each document adds only one size: the signature's if the
		// signature is signed data, otherwise the document's.
		long totalSize = 0;
		if( workflowDocuments != null ) {
			for( PatternPart doc : workflowDocuments ) {
				String filePath = doc.getDocStoredFileName();
				String signaturePath = doc.getSigStoredFileName();
				byte[] docBytes = null;
				// The first 10 bytes of the signature file are read only for the signed-data
				// check. If the read fails, it is logged and docBytes stays null for the check
				// below.
				if( null != signaturePath ) {
					// At least try to get the bytes for content type check
					try {
						docBytes = FileReader.readBytes( signaturePath, 10 );
					} catch( IOException e ) {
						Log.logException(e);
						Log.error( "Could not read the workflow document with ID "+ doc.getWorkflDocumentId() + " from " +
								signaturePath + " to recognize its file type and to sum up its size: "+ e.getMessage() );
					}
				}
				else {
					docBytes = doc.getSignature();
				}
				// Each branch takes the file length first, then the in-memory array, then the
				// stored size column.
				if( StringUtils.isSignedData( docBytes ) ) {
					// Signed document
					if( null != signaturePath ) {
						File sigFile = new File( signaturePath );
						// File.length() returns 0 for a missing file, so a missing signature file
						// adds nothing.
						totalSize += sigFile.length();
					}
					else if( null != doc.getSignature() ) {
						// The signature byte array is a property of the document itself
						totalSize += doc.getSignature().length;
					} else if(doc.getSignatureSize() != null) {
						totalSize += doc.getSignatureSize().intValue();
					}
				}
				else {
					// Plain document
					if( null != filePath ) {
						File docFile = new File( filePath );
						totalSize += docFile.length();
					}
					else if( null != doc.getDocument() ) {
						// The document byte array is a property of the document itself
						totalSize += doc.getDocument().length;
					} else if(doc.getDocumentSize() != null) {
						totalSize += doc.getDocumentSize().intValue();
					}
				}
			}
		}
		return totalSize;
	}

	public void signDocuments( List<WorkflDocument> documents, HttpResponse response, boolean forceSigning, boolean updateDb, Connection dbCon ) {
		// Signature bytes are preferred, and document bytes are used only when no signature is
		// held in memory. Anything that is not signed data is left untouched.
		for( WorkflDocument document : documents ) {
			boolean isSignature = false;
			byte[] bytes = null;
			if( document.getSignature() != null ) {
				bytes = document.getSignature();
				isSignature = true;
			} else {
				bytes = document.getDocument();
			}
			
			if( StringUtils.isSignedData( bytes ) ) {
				try {
					SignedDocument signedDoc = new SignedDocument( bytes );
					
					// With updateDb the new signature is always merged and written back to where
					// the bytes came from, either signature or document.
					if( updateDb ) {
						// Add the newly received signature to the signature object (if file is already signed, it 
						// takes over the annotations
						signedDoc.addSignature( response.getData() );
						// Updates the document (file or DB entry) with the merged version of signature
						bytes = signedDoc.getEncoded();
						
						if( isSignature ) {
							// Update signature
							updateSignatureData( document.getId(), bytes, dbCon );
							document.setSignature( bytes );
						}
						else {
							// Update document
							updateDocumentData( document.getId(), bytes, dbCon );
							document.setDocument( bytes );
						}
					} else {
						// Without updateDb, a signature is written only when forcing is requested,
						// it has no actual references yet, and it allows at least one reference.
						if( forceSigning && isSignature && signedDoc.getActualReferences() < 1 && signedDoc.getMaxReferences() > 0 ) {
							// Force this signature
							signedDoc.addSignature( response.getData() );
							// Updates the document (file or DB entry) with the merged version of signature
							bytes = signedDoc.getEncoded();
							
							// Update signature
							updateSignatureData( document.getId(), bytes, dbCon );
							document.setSignature( bytes );
						}
					}
				}
				catch( Exception ex ) {
					// A failure for one document is logged and the loop moves on. The remaining
					// documents are still processed, and the caller gets no error.
					Log.logException( ex );
				}
			}
		}
	}

	/**
	 * New upload record, not yet signed and marked required. The file name doubles as the
	 * description.
	 */
	public static WorkflDocument buildDocumentRecord( HttpResponse uploadResponse ) {
		WorkflDocument document = new WorkflDocument();
		document.setDocument( uploadResponse.getData() );
		document.setDocumentSize( Long.valueOf( uploadResponse.getDataLength() ) );
		document.setFileName( uploadResponse.getFileName() );
		document.setDescription( uploadResponse.getFileName() );
		document.setRequired( Boolean.TRUE ); // required
		document.setSigned( Boolean.FALSE );
		
		return document;
	}

	/**
	 * Same as buildDocumentRecord but marked signed. The signed data is kept in the document
	 * field, not the signature field.
	 */
	public static WorkflDocument buildSignedDocumentRecord( HttpResponse response ) {
		WorkflDocument signedDocument = new WorkflDocument();

		signedDocument.setDocument( response.getData() );
		signedDocument.setDocumentSize( response.getDataLength() );
		signedDocument.setFileName( response.getFileName() );
		signedDocument.setDescription( response.getFileName() );
		signedDocument.setRequired( Boolean.TRUE ); // required
		signedDocument.setSigned( Boolean.TRUE );

		return signedDocument;
	}


	/** The document with that id, or null. The DAO holds no cache, so every load reads the row. */
	public WorkflDocument load(Long documentId, boolean useCache, Connection connection) throws SQLException, ServiceException {
		return findById(documentId, connection);
	}

	/** The documents of the form instance. */
	public List<WorkflDocument> getFormDocuments( Long formInstanceId, Connection connection ) throws SQLException {
		WorkflDocument pattern = new WorkflDocument();
		pattern.setFormInstanceId( formInstanceId );
		return findByExample( pattern, connection );
	}

	/** Links the document to the form instance. */
	public void setFormInstance( Long documentId, Long formInstanceId, Connection connection ) throws ServiceException, SQLException {
		WorkflDocument values = new WorkflDocument();
		values.setFormInstanceId( formInstanceId );
		WorkflDocument match = new WorkflDocument();
		match.setWorkflDocumentId( documentId );
		try {
			if( update( values, match, connection ) != 1L ) {
				throw new ServiceException( "Cannot link form instance " + formInstanceId + " to workflow document " + documentId + ": no such document." );
			}
		}
		catch( DatabaseException e ) {
			throw new ServiceException( "Cannot link form instance " + formInstanceId + " to workflow document " + documentId + ": " + e.getMessage(), e );
		}
	}

	/** The first bytes of the template document, from its storage file where it has one, else from its content. */
	public static byte[] readFirstBytes( WorkflDocTmplt template, int upToNBytes ) throws IOException {
		if( template.getStoragePath() != null ) {
			return FileReader.readBytes( template.getStoragePath(), upToNBytes );
		}
		byte[] content = template.getContent();
		return content == null ? null : Arrays.copyOf( content, Math.min( upToNBytes, content.length ) );
	}
}
