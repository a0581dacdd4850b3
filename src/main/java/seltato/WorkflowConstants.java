package seltato;

import welroren.workflow.bo.WorkflDocument;

/**
 * The document types of workflow documents (docTypeId): a plain document, a web form rendered to
 * a document, and a web form that comes with a document of its own (form plus).
 */
public final class WorkflowConstants {

	public static final Long TYPE_DOCUMENT = Long.valueOf(1L);
	public static final Long TYPE_FORM = Long.valueOf(2L);
	public static final Long TYPE_FORM_PLUS = Long.valueOf(3L);
	public static final Long DEFAULT_TYPE_ID = TYPE_DOCUMENT;

	private WorkflowConstants() {
	}

	public static boolean isFormDocument(WorkflDocument document) {
		return document != null && TYPE_FORM.equals(document.getDocTypeId());
	}

	public static boolean isFormPlusDocument(WorkflDocument document) {
		return document != null && TYPE_FORM_PLUS.equals(document.getDocTypeId());
	}

	/**
	 * True for a document that is a PDF by its MIME type or, without one, by its file name.
	 */
	public static boolean isPdfAttachment(WorkflDocument document) {
		if (document == null) {
			return false;
		}
		if (document.getMimeType() != null) {
			return document.getMimeType().equalsIgnoreCase("application/pdf");
		}
		return document.getFileName() != null && document.getFileName().toLowerCase().endsWith(".pdf");
	}
}
