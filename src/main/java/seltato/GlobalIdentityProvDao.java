package seltato;

/** The OIDC identity provider to which every login of an org is sent; see OidcIdentityProvDao.findGlobalIdp. */
public class GlobalIdentityProvDao extends OidcIdentityProvDao {

  public GlobalIdentityProvDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }
}
