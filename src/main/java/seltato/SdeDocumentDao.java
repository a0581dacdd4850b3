package seltato;

import welroren.mobile.portal.bo.SdeDocument;

/**
 * The {@code SdeDocumentDao} encapsulates the database storage access for the
 * {@code SdeDocument} object.
 */
public class SdeDocumentDao extends AbstractDao<SdeDocument> {

  public SdeDocumentDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  /**
   * Returns a new SdeDocument on each call; save is inherited unchanged.
   */
  @Override
  protected SdeDocument create() {
    return new SdeDocument();
  }
}
