package seltato;

import welroren.workflow.bo.WrflPfStepChange;

/** DAO for {@link WrflPfStepChange} entries.
 *
 */
public class WrflPfStepChangeDao extends AbstractDao<WrflPfStepChange> {

    /** Creates a WrflPfStepChangeDao with the given request context and DAO settings.
     *
     * @param requestContext The context of the current request.
     * @param daoSettings The DAO settings.
     */
    public WrflPfStepChangeDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    /**
     * Supplies a fresh, empty WrflPfStepChange for the generic AbstractDao operations.
     */
    @Override
    protected WrflPfStepChange create() {
        return new WrflPfStepChange();
    }
}
