/*
 * Reads and writes WrkflPfSgnrRmdr rows through AbstractDao, overriding only the two-argument save
 * so that it calls the base save with false as the extra flag.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WrkflPfSgnrRmdr;

/** DAO for {@link WrkflPfSgnrRmdr} entries.
 *
 */
public class WrkflPfSgnrRmdrDao extends AbstractDao<WrkflPfSgnrRmdr> {

    public WrkflPfSgnrRmdrDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected WrkflPfSgnrRmdr create() {
        return new WrkflPfSgnrRmdr();
    }

    @Override
    public void save(Entity entity, final Connection connection) throws SQLException, ServiceException, FieldValidationException {
        super.save(entity, connection, false);
    }
}
