package seltato;

import java.util.List;

/**
 * A document that a portfolio step asks its signer to check, with the confirmations given.
 */
public class UploadGroupChecks {

	private final Long documentId;
	private final List<UploadDocChecks> checks;

	public UploadGroupChecks(Long documentId, List<UploadDocChecks> checks) {
		this.documentId = documentId;
		this.checks = checks;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public List<UploadDocChecks> getChecks() {
		return checks;
	}
}
