/*
 * Database access for SecPKIServer entities, inheriting all operations from AbstractDao, with
 * create returning a new empty instance.
 */
package seltato;

import welroren.bo.SecPKIServer;

public class SecPKIServerDao extends AbstractDao<SecPKIServer> {

  public SecPKIServerDao(final RequestContext ctx, final DaoSettings settings) {
    super(ctx, settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SecPKIServer create() {
    return new SecPKIServer();
  }
}
