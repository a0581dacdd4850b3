package seltato;

import welroren.bo.SigAnnotType;

/**
 * Signature annotation type database access.
 */
public class SigAnnotTypeDao extends AbstractDao<SigAnnotType> {

  /**
   * Checks, whether the given signature annotation type is 6 or 1006.
   *
   * @param type the type code.
   * @return true, iff the type is 6 or 1006.
   */
  public static boolean isValidType(final Integer type) {
    // Null is rejected here, so the comparison below never unboxes null.
    if (type == null)
      return false;
    // Integer against an int literal unboxes, so this compares values and not references.
    return type == 6 || type == 1006;
  }

  /**
   * C'tor
   *
   * @param ctx      request context.
   * @param settings DAO settings.
   */
  public SigAnnotTypeDao(final RequestContext ctx, final DaoSettings settings) {
    super(ctx, settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SigAnnotType create() {
    return new SigAnnotType();
  }

}
