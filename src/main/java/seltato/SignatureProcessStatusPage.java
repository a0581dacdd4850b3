/*
 * Shows the status of one signature process. After the base model setup it checks portfolio access
 * and resolves the process from the "SignatureProcess" parameter through the session. It puts the
 * process's portfolio and id into the model, and request flags can mark a failable process as
 * failed or cancelled.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

public class SignatureProcessStatusPage extends SignatureEditorBase {

    @Override
    protected void prepareModel(RequestContext rc, Connection con) throws SQLException, ServiceException,
            RestException {
        super.prepareModel(rc, con);

        if (!hasPortfolioAccess()) {
            throw createAccessException();
        }

        final String processid = getStringParam("SignatureProcess");
        final SignatureProcess proc = SignatureProcessFactory.forRequest(session, processid);

        model.put("portfolioid", proc.getPortfolioId());
        model.put("sigprocessid", processid);

        // FailSigProcess wins over CancelSigProcess; processes that are not failable ignore both.
        if (proc instanceof FailableSignatureProcess) {
            if (hasParam("FailSigProcess")) {
                ((FailableSignatureProcess) proc).setStatus(ProcessStatus.NOK_ERROR);
            } else if (hasParam("CancelSigProcess")) {
                ((FailableSignatureProcess) proc).setStatus(ProcessStatus.CANCELLED);
            }
        }
    }


    @Override
    public StringBuilder templateHtml() {
        return buildPage(new String[]{"signatureportal/signatureportal_signatureprocess_status.html"});
    }

}
