/*
 * Prepares the workflow template editor. It resolves the breadcrumb context, checks edit rights
 * for an existing template or create/update rights for a new one, and adds licence and permission
 * flags before the parent model is prepared.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;

public class WorkflowTemplatePage extends SignatureTemplateBase {
	
	public WorkflowTemplatePage() {
		super();
	}

	@Override
	protected void prepareModel(RequestContext requestContext, Connection con) throws SQLException, ServiceException,RestException {
		if(hasParam("Context")) {
			String contextId = getParameter("Context");
			String context = contextId;
			// A numeric Context value is looked up and replaced by the context's name. A
			// non-numeric value, or an id with no matching context, is used as given.
			if(StringUtils.isNumeric(contextId)) {				 
				WorkflowContext ctx = getContextById(Long.parseLong(contextId), requestContext, con);
				if(ctx != null) {
					context = ctx.getName();
				}
			}
			model.put("contextwf", context);			
		} else {
			model.put("contextwf", null);
		}
		
		String id = getStringParam("tid");
		
		// A tid means an existing template is edited. A non-numeric tid makes Long.valueOf throw
		// NumberFormatException.
		if(id != null) { 			
			Long templateId = Long.valueOf(id);
			checkDataAccessRight(templateId, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", true, false, true, requestContext, con);
			Workflow template = getWorkflow(templateId, requestContext, con);
			
			//If template is in a context -> set context for breadcrumb
			if(template.getContextId() != null) {
				WorkflowContext context = getContextById(template.getContextId(), requestContext, con);
				//only attach context
				if(context != null) {
					model.put("contextwf", context.getName());
				}
				
			}
		} else {
			// For a new template, either the create right or the update right is enough.
			checkAnyDataAccess(new String[]{"welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate","welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate"}, requestContext, con);
		}
		
		model.put("formeditorenabled",  requestContext.getLicence().isFormEditorEnabled());
		model.put("formplusenabled",  requestContext.getLicence().isFormPlusEnabled());
		
		model.put("sigpos_get_result_enabled",  session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult", requestContext, con));
		// Both template permissions are required for this flag to be true.
		model.put("sigpos_get_template_enabled",  session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", requestContext, con) && session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", requestContext, con));
		
		super.prepareModel(requestContext, con);
	}

	@Override
	public StringBuilder getPageContent() {
		return buildPage(new String[] {"signatureportal/signatureportal_template.html"});
	}

}
