package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.portal.bo.DocHashSig;

/**
 * Data accessor for the documents and their hash signatures.
 */
public class DocHashSigDao extends AbstractDao<DocHashSig> {

  public DocHashSigDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected DocHashSig create() {
    return new DocHashSig();
  }

  /**
   * Gets the DocHashSig entry of the specified document from the database.
   * Returns {@code null} if no entry is found or the query fails, and throws
   * {@link DatabaseException} if more than one entry is found for the document.
   *
   * @param documentId   The ID of the document to get signature for.
   * @param con          The database connection to use.
   *
   * @return The {@code DocHashSig} entry of the document, or {@code null}.
   *
   * @throws DatabaseException  If the result contains more than one signature for a document.
   */
  public DocHashSig findByDocumentId(long documentId, Connection con) throws DatabaseException {

    // Probe for a query by example; only the document ID is set on it.
    DocHashSig dhs = new DocHashSig();
    dhs.setDocumentId(documentId);

    // SQLException is logged and turned into null, so callers cannot tell a failed query from a
    // missing entry.
    try {
      List results = findByExample(dhs, con);
      if (results.isEmpty()) return null;
      if (results.size() != 1) throw new DatabaseException("More than one DocHashSig entry found for a single document id.");
      return (DocHashSig)results.get(0);
    } catch (SQLException e) {
      Log.error(e, "Cannot get DocHashEntry for document with id '" + documentId + "'.");
      return null;
    }
  }

  /**
   * Uses the inherited two-argument save. Any exception, including runtime ones, becomes a
   * ServiceException whose cause is only logged, not attached.
   */
  public void saveSignature(DocHashSig signature, Connection connection) throws ServiceException {
    try {
      super.save(signature, connection);
    } catch (Exception e) {
      Log.error(e, "Cannot save DocHashSig entry in database.");
      throw new ServiceException("Cannot save DocHashSig entry in database.");
    }
  }
}
