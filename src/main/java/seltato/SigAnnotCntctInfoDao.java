/*
 * Database access for SigAnnotCntctInfo entities: all operations come from AbstractDao, built from
 * the request context and DAO settings, and create returns a new empty instance.
 */
package seltato;

import welroren.bo.SigAnnotCntctInfo;

/**
 * Signature annotation contact info database access.
 */
public class SigAnnotCntctInfoDao extends AbstractDao<SigAnnotCntctInfo> {

  /**
   * {@inheritDoc}
   */
  public SigAnnotCntctInfoDao(final RequestContext ctx, final DaoSettings settings) {
    super(ctx, settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SigAnnotCntctInfo create() {
    return new SigAnnotCntctInfo();
  }
}
