package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * The upload requests of portfolio steps: the files that external participants are asked to
 * upload, each with the file once uploaded.
 */
public class UploadService extends AbstractDao<WorkflPfUpldDoc> {

    public UploadService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected WorkflPfUpldDoc create() {
        return new WorkflPfUpldDoc();
    }

    /**
     * The upload requests of the portfolio step in their order, each with its uploaded file (none
     * before the upload).
     */
    public List<UploadGroup> findUploadGroups(Long portfolioId, Long stepId, Connection connection) throws SQLException {
        WorkflPfUpldDoc pattern = new WorkflPfUpldDoc();
        pattern.setPortfolioId(portfolioId);
        pattern.setStepId(stepId);
        List<WorkflPfUpldDoc> requests = new ArrayList<>(findByExample(pattern, connection));
        requests.sort(Comparator.comparing(WorkflPfUpldDoc::getIndex, Comparator.nullsLast(Comparator.naturalOrder())));
        List<UploadGroup> groups = new ArrayList<>();
        for (WorkflPfUpldDoc request : requests) {
            List<UploadDocument> documents = new ArrayList<>();
            if (request.getDocument() != null) {
                documents.add(new UploadDocument(request.getFileName(), request.getDocument()));
            }
            groups.add(new UploadGroup(request.getName(), documents));
        }
        return groups;
    }

    /** Whether the portfolio asks for an upload that has not been made yet. */
    public boolean isUploadRequired(Long portfolioId, Connection connection) throws SQLException {
        WorkflPfUpldDoc pattern = new WorkflPfUpldDoc();
        pattern.setPortfolioId(portfolioId);
        for (WorkflPfUpldDoc request : findByExample(pattern, connection)) {
            if (request.getDocument() == null) {
                return true;
            }
        }
        return false;
    }
}
