package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the signature portal's pages: a GET fills the model (prepareModel), which becomes the
 * response data and so the values of the page's placeholders; the page is its template files
 * (buildPage) from www/secsignid on the class path.
 */
public abstract class SignatureTemplateBase extends WorkflowAccessBase {

	/** The values of the page, handed on as the response data. */
	protected Map<String, Object> model = new HashMap<>();

	protected SignatureTemplateBase() {
	}

	/** The page's template. */
	public abstract StringBuilder getPageContent();

	/** Puts the page's values into the model; pages add theirs before they call this one. */
	protected void prepareModel(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1;
	}

	@Override
	protected void handleGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
		prepareModel(requestContext, connection);
		data.putAll(model);
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection connection) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getIndexPage() {
		return getPageContent();
	}

	protected boolean hasParam(String name) {
		return hasParameter(name);
	}

	/** The template files one after the other; a file that is missing is logged and left out. */
	protected StringBuilder buildPage(String[] files) {
		StringBuilder page = new StringBuilder();
		for (String file : files) {
			try {
				HttpResponse template = RequestContext.getInstance().getJarResources().getResource("www/secsignid/" + file);
				if (template == null) {
					Log.error("Missing page template " + file);
				} else {
					page.append(new String(template.getBody(), StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				Log.error(e, "Cannot read page template " + file);
			}
		}
		return page;
	}
}
