/*
 * Picks which dashboard template to render from the request parameters, after loading the workflow
 * configuration into the model.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

public class DashboardPage2 extends SignatureTemplateBase {
	
	public static String dashboardPath = "/rest/signatureportal/v1/ui/Dashboard";

	public DashboardPage2() {
		super();
	}
	
	@Override
	protected void prepareModel(RequestContext requestContext, Connection con) throws SQLException, ServiceException {
		loadWorkflowConf(model, requestContext, con);
	}
	
	@Override
	public StringBuilder getPageContent() {
		String domFile = "signatureportal/signatureportal_dashboard.html";
		// The first parameter found wins, checked in the order Signer, Creator, Templates, Trash,
		// Unstarted; a request with none of them gets the general dashboard.
		if(hasParam("Signer")) {
			domFile = "signatureportal/signatureportal_dashboard_signer.html";
		}else if(hasParam("Creator")) {
			domFile = "signatureportal/signatureportal_dashboard_creator.html";
		}else if(hasParam("Templates")) {
			domFile = "signatureportal/signatureportal_dashboard_templates.html";
		}else if(hasParam("Trash")) {
			domFile = "signatureportal/signatureportal_dashboard_trash.html";		
		}else if(hasParam("Unstarted")) {
			domFile = "signatureportal/signatureportal_dashboard_unstarted.html";		
		}

		return buildPage(new String[] { domFile});
	}

}
