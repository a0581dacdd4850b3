package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * The definitions of the signature portal's forms. A form is defined where a template document
 * carries it: its form ID and its definition, a JSON object with "title" and "fields" (each with
 * "name", "label" and optionally "type", "date" for dates).
 */
public class FormService {

	private final WorkflowDocTmpltService templates;

	public FormService(RequestContext requestContext, DaoSettings daoSettings) {
		templates = new WorkflowDocTmpltService(requestContext, daoSettings);
	}

	/** The definition of the form, or null where no template document defines it. */
	public String getDefinition(Long formId, Connection connection) throws SQLException {
		WorkflDocTmplt example = new WorkflDocTmplt();
		example.setFormId(formId);
		List<WorkflDocTmplt> found = templates.findByExample(example, connection);
		for (WorkflDocTmplt template : found) {
			if (template.getFormDefinition() != null) {
				return template.getFormDefinition();
			}
		}
		return null;
	}
}
