package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.archive.bo.ArchDocument;

/**
 * The documents of archived portfolios.
 */
public class ArchiveDocService extends AbstractDao<ArchDocument> {

    public ArchiveDocService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected ArchDocument create() {
        return new ArchDocument();
    }

    /**
     * The documents of the archived portfolio in the order they were archived.
     *
     * @param withContent keep the document bytes, else they are dropped from the result
     * @param withReports keep the verification reports, else they are dropped from the result
     */
    public List<ArchDocument> findDocuments(Long archPortfolioId, boolean withContent, boolean withReports,
            Connection connection) throws SQLException {
        ArchDocument pattern = new ArchDocument();
        pattern.setArchPortfolioId(archPortfolioId);
        List<ArchDocument> documents = new ArrayList<>(findByExample(pattern, connection));
        documents.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        for (ArchDocument document : documents) {
            if (!withContent) {
                document.setDocument(null);
            }
            if (!withReports) {
                document.setValidationRepDoc(null);
            }
        }
        return documents;
    }
}
