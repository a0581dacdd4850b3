package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.ExtPersonData;

/**
 * Data access for the person data (ExtPersonData) linked to the users.
 */
public class ExtPersonDataDao extends AbstractDao<ExtPersonData> {

  public ExtPersonDataDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected ExtPersonData create() {
    return new ExtPersonData();
  }

  /** The first person data of the type of the org's account with the given name, or null. */
  public ExtPersonData getExtPersonData(String secSignId, Long orgId, long personDataTypeId, Connection connection) throws SQLException, ServiceException {
    return new SecSignIdDao(requestContext, daoSettings).findExtPersonData(secSignId, orgId, personDataTypeId, connection);
  }
}
