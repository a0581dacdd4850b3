package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/** DAO for {@link WrkflSgnrPattern} entries.
 *
 */
public class WrkflSgnrPatternDao extends AbstractDao<WrkflSgnrPattern> {
    /** Creates a WrkflSgnrPatternDao with the given request context and DAO settings.
     *
     * @param requestContext The context of the current request.
     * @param daoSettings The DAO settings.
     */
    public WrkflSgnrPatternDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected WrkflSgnrPattern create() {
        return new WrkflSgnrPattern();
    }

    /**
     * Deletes the signer pattern with the given ID. References to it in WflPfStepSigner entries
     * are removed first; afterwards the workflow action of the pattern is deleted.
     *
     * @param signerPatternId is id to delete
     * @throws ServiceException if signerPatternId is null or removing the references fails
     * @throws SQLException if delete fails
     */
    public void deleteSignerPattern(final Long signerPatternId, final Connection connection) throws ServiceException, SQLException {
        if (signerPatternId == null) {
            throw new ServiceException("Cannot delete workflow step signer pattern. " +
                    "Signer pattern ID is null.");
        }
        //delete reference stored in WflPfStepSigner
        String[] propertiesToUpdate = new String[]{"wrkflSgnrPatternId"};
        // Only wrkflSgnrPatternId is listed for update and it is left unset on this object, so
        // matching rows get just that column cleared.
        WflPfStepSigner setReferenceNull = new WflPfStepSigner();
        setReferenceNull.setPropertiesToUpdate(propertiesToUpdate);
        WflPfStepSigner wherePatternIsUsed = new WflPfStepSigner();
        wherePatternIsUsed.setSignerPatternId(signerPatternId);
        PortfolioStepSignerDao portfolioStepSignerDao = new PortfolioStepSignerDao(requestContext, daoSettings);
        long updatedCount;
        try {
            // References are cleared before the pattern row is deleted. Only DatabaseException is
            // wrapped; SQLException propagates unchanged.
            updatedCount  = portfolioStepSignerDao.update(setReferenceNull, wherePatternIsUsed, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot remove reference in WflPfStepSigner to signer pattern with ID '"
                    + signerPatternId + "'" + ": " + e.getMessage(), e);
        }

       Log.debug("Updated " + updatedCount + " WflPfStepSigner entries in database to remove"
               + " reference to signer pattern with ID '" + signerPatternId + "'.");

        // The action id is read before the pattern row is deleted, because it lives on that row.
        WrkflSgnrPattern entry = findById(signerPatternId, connection);
        Long actionId = entry.getWorkflowActionId();

        //delete step signer pattern
        WrkflSgnrPattern whereSignerPatternId = new WrkflSgnrPattern();
        whereSignerPatternId.setId(signerPatternId);
        deleteByExample(whereSignerPatternId, connection);

        //delete action
        WorkflowActionDao actionDao = new WorkflowActionDao(RequestContext.getCurrent(), null);
        actionDao.deleteWithOptions(actionId, connection);
    }

}
