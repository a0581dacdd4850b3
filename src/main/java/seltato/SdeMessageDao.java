package seltato;

import welroren.mobile.portal.bo.SdeMessage;

/**
 * The {@code SdeMessageDao} encapsulates the database storage access for the
 * {@code SdeMessage} object.
 */
public class SdeMessageDao extends AbstractDao<SdeMessage> {

  public SdeMessageDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  /**
   * Returns a new SdeMessage on each call; save is inherited unchanged.
   */
  @Override
  protected SdeMessage create() {
    return new SdeMessage();
  }
}
