package seltato;

import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of files that a portfolio export or a workflow e-mail carries, with the IDs stored in
 * the download and e-mail histories.
 */
public enum ZipEntryType {
	DOCUMENT(1L, "Document"),
	ORIGINAL_DOCUMENT(2L, "Original document"),
	SIGNATURE(3L, "Signature"),
	VERIFICATION_REPORT(4L, "Verification report"),
	WORKFLOW_PROTOCOL(5L, "Workflow protocol"),
	UPLOAD_DOC(6L, "Uploaded document"),
	WEB_FORM(7L, "Web form");

	private final Long id;
	private final String label;

	ZipEntryType(Long id, String label) {
		this.id = id;
		this.label = label;
	}

	public Long getId() {
		return this.id;
	}

	/**
	 * The type with the ID, or null.
	 */
	public static ZipEntryType fromId(Long id) {
		for (ZipEntryType type : values()) {
			if (type.id.equals(id)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The types that stand for a document of the portfolio (and so carry its ID).
	 */
	public static Set<ZipEntryType> documentTypes() {
		return EnumSet.of(DOCUMENT, ORIGINAL_DOCUMENT, SIGNATURE, VERIFICATION_REPORT, UPLOAD_DOC, WEB_FORM);
	}

	/**
	 * The label of the type for the protocol; an unknown type (null) gives an empty label. The
	 * labels are the English ones for every language and organization.
	 */
	public static String getLabel(ZipEntryType type, String language, Long orgId) {
		return type == null ? "" : type.label;
	}
}
