/*
 * Shows the signature validator page, but only to users with the verification right.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

public class SignatureValidatorPage extends SignatureEditorBase {

	public SignatureValidatorPage() {
		super();
	}

	@Override
	protected void prepareModel(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException {
		// The check runs before the parent model is prepared, so a denied user gets nothing
		// loaded.
		checkDataAccess("welroren.secsignid.rest.signatureportal.v1.Signature.Verification", requestContext, con);
		super.prepareModel(requestContext, con);
		
	}

	@Override
	public StringBuilder getPageContent() {
		return buildPage(new String[] {"signatureportal/signatureportal_signaturevalidator.html"});
	}
	
}
