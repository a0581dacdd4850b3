package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Base of the signature portal's REST resources that address the org's workflows, workflow
 * templates and presets one by one, by the ID in their path.
 */
public abstract class AbstractSingleResource extends WorkflowAccessBase {

	/** The workflow (template) of the org with the ID, as data; 404 if there is none, 403 if it is another org's. */
	protected Map<String, Object> loadEntityDetails(Long id, RequestContext requestContext, Connection connection)
		throws SQLException, RestException {
		return toMap(getWorkflow(id, requestContext, connection));
	}
}
