package seltato;

import welroren.user.bo.UserContingent;

/**
 * Data access for UserContingent rows.
 */
public class UserContingentDao extends AbstractDao<UserContingent> {

  public UserContingentDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected UserContingent create() {
    return new UserContingent();
  }
}
