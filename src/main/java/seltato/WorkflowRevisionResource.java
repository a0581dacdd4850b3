/*
 * Serves workflow revision documents read-only over REST, after a document access check on every
 * GET. One path parameter returns a single revision document's map, or a download of its content
 * or signature. Two path parameters list the revision documents of the portfolio named by the
 * second parameter. Write methods are rejected.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflRevsnDoc;

public class WorkflowRevisionResource extends AbstractDocumentResource {

  @Override
  protected Set<Integer> getAllowedRequestTypes(){
    return ROLES_1345;
  }

  @Override
  protected void handleGet(final RequestContext ctx, final Connection db) throws SQLException, ServiceException, RestException {
    checkDocumentAccess(ctx, db);
    if (getPathParamCount() == 1) {
      final Long revisionId = getPathParamAsLong(0);
      // Width and tolerance are passed as null, so getDocumentInfo also receives false for its
      // width-dependent flag.
      data = buildRevisionMap(revisionId, null, null, ctx, db);
    } else if (getPathParamCount() == 2) {
      final Long portfolioId = getPathParamAsLong(1);
      data = getRevisionDetails(portfolioId, ctx, db);
    } else {
      throw wrongParameterCountException();
    }
  }

  @Override
  protected void handlePostOrPut(final RequestContext ctx, final Connection db) throws RestException {
    throw methodNotAllowedException();
  }

  @Override
  protected void handleDelete(final RequestContext ctx, final Connection db)
      throws RestException {
    throw methodNotAllowedException();
  }

  private final Map<String, Object> buildRevisionMap(Long revisionId, Number width, Float tollerance, RequestContext ctx, Connection db)
      throws SQLException, ServiceException, RestException {
    WorkflRevsnDoc revisionDoc = new WorkflowRevisionDocDao(ctx, getDaoSettings())
        .findOne(revisionId, true, db);
    if (revisionDoc == null) {
      // A missing revision document is reported as not found before any document info is built.
      throw notFound("workflow revision document", revisionId);
    }
    Map<String, Object> result = toMap((Entity) revisionDoc);

    result.putAll(getDocumentInfo(revisionDoc, width, tollerance, true, false, width != null, ctx, db));
    if (isDownloadRequest()) {     
      // download
      if (hasParameter("download-sig")) {
        final byte[] content;
        // A signature can be downloaded only if the document has a signature file id or inline
        // signature data.
        if (revisionDoc.getSignatureFileId() == null 
            && revisionDoc.getSignatureData() == null) {
          throw new RestException("Cannot download signature of revision document '"
              + revisionId + "' as it was not signed.", 400);
        }
        try {
          // The limit is Integer.MAX_VALUE, so the whole signature is read into memory.
          content = WorkflDocumentDao.readSignatureBytesUpTo(
              revisionDoc, Integer.MAX_VALUE);
        } catch (Exception e) {
          Log.error(e);
          throw new ServiceException("Could not read the workflow revision signature with ID "
              + revisionDoc.getId() + " to download it: " + e.getMessage());
        }
        result.put("download-sig", new DownloadResponse(content,
            revisionDoc.getSignatureFileName()));
      } else if (hasParameter("download")) {
        final byte[] content;
        try {
          // The whole document is read into memory as well, and any read failure becomes a
          // ServiceException after logging.
          content = WorkflDocumentDao.readDocumentBytesUpTo(
              revisionDoc, Integer.MAX_VALUE);
        } catch (Exception e) {
          Log.error(e);
          throw new ServiceException("Could not read the workflow revision document with ID "
              + revisionDoc.getId() + " to download it: " + e.getMessage());
        }
        result.put("download", new DownloadResponse(content,
            revisionDoc.getFileName()));
      
      } else {
        throw new RestException("Cannot download portfolio as this is just a single document. Use /rest/signatureportal/v1/SPPortfolio/<portfolioid>", 400);
      }
    }
    return result;
  }

  private final Map<String, Object> getRevisionDetails(final Long portfolioId, RequestContext ctx, Connection db)
      throws SQLException, ServiceException, RestException {
    // The loaded portfolio itself is discarded; only its id is passed on to findByPortfolio.
    loadPortfolio(portfolioId, ctx, db);
    WorkflowRevisionDocDao dao = new WorkflowRevisionDocDao(ctx, getDaoSettings());
    return documentListToMap(dao.findByPortfolio(portfolioId, false, false, db), ctx, db);
  }

}
