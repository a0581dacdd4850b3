package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*
 * Public signature validator page. Opens a session of type 10 if there is
 * no session of that type yet.
 */
public class PublicSignatureValidatorPage extends SignaturePublicPage {

	public PublicSignatureValidatorPage() {
		super();
	}

	@Override
	protected void prepareModel(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException {
		// The licence check comes before any session handling, so an unlicensed request is refused
		// with 403 and leaves the session untouched.
		if (requestContext.getLicence().isSignatureValidatorAllowed() == false) {
			throw new RestException("Signature Validator Public is not allowed. Licence option is missing. Inform the administrator.",
					403);
		}	
		// A session of another type is ended and replaced only while it has no identity. An
		// identified session of the wrong type is refused with 400.
		if ((null != session) && (10 != session.getSessionType())) {
			if (session.hasIdentity()) {
				throw new RestException("Could not process public signature request. Session is of wrong type.", 400);
			}
			session.endSession();
			session = null;
		}
		if (null == session) {
			// Opening a type 10 session here is what the casts to SignatureValidatorSession and
			// ExternHashHolder below rely on.
			session = serviceContext.createSession(null, null, 10, true);
		}
		SignatureValidatorSession extSession = (SignatureValidatorSession) session;
		
		loadWorkflowConf(model, requestContext, con);
		
		model.put("externalsession", Boolean.TRUE);
		model.put("externalhash", ((ExternHashHolder) session).getHash());
		model.put("externalsessionsecret", null);
		model.put("encrexternalsessionsecret", null);
		model.put("workflowactiontypeid", 1);
		
		model.put("currentpage", "Verify");
		// The "Verify" subtask is added only once per session, so reloading the page does not
		// duplicate it.
		if(extSession.getSubtask("Verify") == null) {
			extSession.addSubtask(new SubtaskState("Verify"));
		}
	}
	
	@Override
	protected List<String> getTemplates(String actionName) {
		List<String> templates =  new ArrayList<String>();
		
		//Add the common html content template
		templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");
		templates.add("signatureportal/signatureportal_signaturevalidator.html");
		
		return templates;
	}
	
}
