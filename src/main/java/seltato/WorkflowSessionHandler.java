package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.SigAnnotation;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Base of the REST resources that act within a workflow of the signature portal for the user of
 * the session (signing, annotations, identity verification, portfolio locks).
 */
public abstract class WorkflowSessionHandler extends RestRequestHandler2 {

    protected WorkflowSessionHandler() {
    }

    protected WorkflowSessionHandler(SecSignWebHandler handler) {
        super(handler);
    }

    /** The number that follows the named segment of the path (5 in .../Portfolio/5), or null. */
    protected Long getPathId(String segmentName) {
        java.util.List<String> segments = params.getPathSegments();
        int index = segments.indexOf(segmentName);
        return index < 0 ? null : params.getPathParamAsLong(index + 1);
    }

    /** Whether the request comes with a session (of a user or of an external signer). */
    protected boolean hasValidSession() {
        return session != null;
    }

    protected RestException createInvalidSessionException() {
        return new RestException("The request has no valid session.", 401);
    }

    /**
     * The signer of the portfolio step that the session stands for: the external signer of an
     * external session, else the signer with the session user's ID, else with useFirstAsDefault the
     * step's first signer; 403 if there is none.
     */
    protected WflPfStepSigner getStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean useFirstAsDefault,
        RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if (session instanceof ExternHashHolder) {
            return ((ExternHashHolder) session).getSigner();
        }
        java.util.List<WflPfStepSigner> signers = new PortfolioStepSignerDao(requestContext, getDaoSettings())
            .findByStep(step.getStepId(), portfolio.getPortfolioId(), connection);
        Long userId = getAccessingUserId();
        for (WflPfStepSigner signer : signers) {
            if (userId != null && userId.equals(signer.getUserIdId())) {
                return signer;
            }
        }
        if (useFirstAsDefault && !signers.isEmpty()) {
            return signers.get(0);
        }
        throw new RestException("User '" + session.getUserName() + "' is no signer of workflow step " + step.getStepId() + ".", 403);
    }

    /** The session user as signer, with the names and e-mail address of the user's ID profile. */
    protected WflPfStepSigner getSigner(RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        return signerOf(getIdProfile(session.getUserName(), false, requestContext, connection));
    }

    static WflPfStepSigner signerOf(IdProfile profile) {
        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setSalutation(profile.getSalutation());
        signer.setFirstName(profile.getFirstName());
        signer.setLastName(profile.getLastName());
        signer.setEmail(profile.getEmailAddress());
        return signer;
    }

    /** 401 unless the request comes with a session (of a user or of an external signer). */
    protected void checkDocumentAccess(RequestContext requestContext, Connection connection) throws RestException {
        if (session == null) {
            throw new RestException("Cannot access the portfolio documents. Session is null.", 401);
        }
    }

    /**
     * 401 without a session; 403 unless the session holds the right, or (forCreator) its user
     * started the portfolio, or (forSigner, with a step of the portfolio) its user signs that step.
     */
    protected void checkPortfolioAccess(WorkflPortfolio portfolio, Long stepId, String right, boolean forSigner, boolean forCreator,
        RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if (session == null) {
            throw createInvalidSessionException();
        }
        if (session.hasPermission(right, requestContext, connection)) {
            return;
        }
        Long userId = getAccessingUserId();
        if (userId != null && forCreator && userId.equals(portfolio.getStarterUserId())) {
            return;
        }
        if (userId != null && forSigner && stepId != null) {
            for (welroren.workflow.bo.WflPfStepSigner signer : new PortfolioStepSignerDao(requestContext, getDaoSettings()).findByStep(stepId, portfolio.getId(), connection)) {
                if (userId.equals(signer.getUserIdId())) {
                    return;
                }
            }
        }
        throw new RestException("User '" + session.getUserName() + "' may not access portfolio " + portfolio.getId() + " (" + right + ").", 403);
    }

    /** The portfolio with the ID; 404 if there is none. */
    protected WorkflPortfolio loadPortfolio(Long portfolioId, RequestContext requestContext, Connection connection)
        throws SQLException, ServiceException, RestException {
        WorkflPortfolio portfolio = new PortfolioFinder(requestContext, getDaoSettings()).findPortfolio(portfolioId, connection);
        if (portfolio == null) {
            throw itemNotFoundException("Portfolio", portfolioId);
        }
        return portfolio;
    }

    /** The portfolio step with the ID; 404 if there is none. */
    protected WorkflPfStep loadStep(Long stepId, RequestContext requestContext, Connection connection)
        throws SQLException, ServiceException, RestException {
        WorkflPfStep step = new WflPfStepDao(requestContext, getDaoSettings()).findById(stepId, connection);
        if (step == null) {
            throw itemNotFoundException("WorkflowStep", stepId);
        }
        return step;
    }

    /** The org's annotation for signatures of the type, else its general one, else the defaults. */
    protected SigAnnotation loadSigAnnotation(int signTypeId, RequestContext requestContext, Connection connection)
        throws ServiceException, SQLException {
        return SignatureAnnotationService.getSignatureAnnotation(signTypeId, null, getOrgId(), requestContext, connection);
    }

    /** The portfolio with the ID: null if there is none and nullIfMissing is set, else 404. */
    protected WorkflPortfolio findPortfolio(Long portfolioId, boolean nullIfMissing, RequestContext requestContext, Connection connection)
        throws SQLException, ServiceException, RestException {
        WorkflPortfolio portfolio = new PortfolioFinder(requestContext, getDaoSettings()).findPortfolio(portfolioId, connection);
        if (portfolio == null && !nullIfMissing) {
            throw itemNotFoundException("Portfolio", portfolioId);
        }
        return portfolio;
    }

    /**
     * Locks the portfolio for the accessing user (user ID, or extern hash of an external signer),
     * or renews that user's lock; 409 if another user holds it.
     */
    protected void lockPortfolio(WorkflPortfolio portfolio, Long stepId, RequestContext requestContext, Connection connection)
        throws SQLException, ServiceException, RestException {
        Long userId = getAccessingUserId();
        if (userId == null) {
            throw new RestException("Cannot lock portfolio " + portfolio.getId() + " without a user.", 401);
        }
        if (portfolio.getLockedByUserId() != null && !portfolio.getLockedByUserId().equals(userId)) {
            throw new RestException("Portfolio " + portfolio.getId() + " is locked by another user.", 409);
        }
        portfolio.setLockedByUserId(userId);
        storePortfolio(portfolio, requestContext, connection);
        // the dashboard pages check it in when the user leaves the editors
        session.putAttribute("signaturePortalPortfolioLock", new PortfolioLock(portfolio.getId(), userId));
    }

    /** Locks the portfolio for the accessing user, who works on the step (null for none). */
    protected void lockPortfolioForStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext requestContext, Connection connection)
        throws SQLException, ServiceException, RestException {
        lockPortfolio(portfolio, step == null ? null : step.getId(), requestContext, connection);
    }

    /** Releases the accessing user's lock of the portfolio; with force also another user's lock. */
    protected void unlockPortfolio(WorkflPortfolio portfolio, Long stepId, boolean force, RequestContext requestContext, Connection connection)
        throws SQLException, ServiceException, RestException {
        Long lockedBy = portfolio.getLockedByUserId();
        if (lockedBy == null) {
            return;
        }
        if (!force && !lockedBy.equals(getAccessingUserId())) {
            throw new RestException("Portfolio " + portfolio.getId() + " is locked by another user.", 409);
        }
        unlockPortfolioRecord(portfolio, force, requestContext, connection);
    }

    /** Clears the lock of the portfolio, whoever holds it. */
    protected void unlockPortfolioRecord(WorkflPortfolio portfolio, boolean force, RequestContext requestContext, Connection connection)
        throws SQLException, ServiceException {
        Log.debug("Unlocking portfolio " + portfolio.getId() + " held by " + portfolio.getLockedByUserId() + (force ? " (forced)." : "."));
        portfolio.setLockedByUserId(null);
        portfolio.setNullFields(new String[]{"lockedByUserId"});
        storePortfolio(portfolio, requestContext, connection);
    }

    private void storePortfolio(WorkflPortfolio portfolio, RequestContext requestContext, Connection connection) throws SQLException, ServiceException {
        try {
            new PortfolioFinder(requestContext, getDaoSettings()).update(portfolio, connection);
        } catch (FieldValidationException e) {
            throw new ServiceException("Cannot store the lock of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
    }
}
