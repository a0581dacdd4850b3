package seltato;

import java.util.List;

import welroren.workflow.bo.WorkflDocument;

/**
 * One document to be signed or sealed, with the annotations (visible signature positions) that go
 * with its signature; the portfolio and step IDs are null for documents outside a workflow.
 */
public class DocumentSignRequest {

    private final Long portfolioId;
    private final Long stepId;
    private final WorkflDocument document;
    private List annotations;

    public DocumentSignRequest(Long portfolioId, Long stepId, WorkflDocument document) {
        this.portfolioId = portfolioId;
        this.stepId = stepId;
        this.document = document;
    }

    public WorkflDocument getDocument() {
        return document;
    }

    public List getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List annotations) {
        this.annotations = annotations;
    }
}
