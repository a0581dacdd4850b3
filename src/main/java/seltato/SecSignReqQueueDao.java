package seltato;

import welroren.mobile.bo.SecSignReqQueueE;

/**
 * Data access for the SecSign ID requests queued for the fallback servers.
 */
public class SecSignReqQueueDao extends AbstractDao<SecSignReqQueueE> {

  public SecSignReqQueueDao(RequestContext requestContext, DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected SecSignReqQueueE create() {
    return new SecSignReqQueueE();
  }
}
