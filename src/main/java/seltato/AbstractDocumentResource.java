package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the REST resources that give the documents of a workflow portfolio (document
 * information, lists of documents and their download).
 */
public abstract class AbstractDocumentResource extends WorkflowAccessBase {

	/** 401 unless the request comes with a session (of a user or of an external signer). */
	protected void checkDocumentAccess(RequestContext requestContext, Connection connection) throws RestException {
		if (session == null) {
			throw sessionError("Cannot access the portfolio documents. Session is null.");
		}
	}

	/** Whether the request asks for a download: a parameter whose name starts with "download". */
	protected boolean isDownloadRequest() {
		for (String name : getRequestParams().getParameterMap(null).keySet()) {
			if (name.startsWith("download")) {
				return true;
			}
		}
		return false;
	}

	/** The information of each document, by the document's ID, in list order. */
	protected Map<String, Object> documentListToMap(List<? extends PatternPart> documents, RequestContext requestContext, Connection connection)
		throws RestException, SQLException, ServiceException {
		Map<String, Object> result = new LinkedHashMap<>();
		for (PatternPart document : documents) {
			result.put(String.valueOf(document.getId()), getDocumentInfo(document, requestContext, connection));
		}
		return result;
	}

	/** The documents are given as data only; there is no HTML page. */
	@Override
	public StringBuilder getIndexPage() {
		return null;
	}
}
